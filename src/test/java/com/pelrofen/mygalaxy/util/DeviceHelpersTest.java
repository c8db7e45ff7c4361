/*
 * Checks DeviceUtils' device, account, date and version rules, and BadgeCounter's broadcast. It
 * sets Robolectric's shadows of Build, TelephonyManager and AccountManager and reads back what the
 * helpers return. Build fields changed through ShadowBuild carry into later assertions in the same
 * test, so the order of steps matters.
 */
package com.pelrofen.mygalaxy.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.pelrofen.mygalaxy.AppTest;
import com.pelrofen.mygalaxy.activity.RoadblockActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;

/** DeviceUtils' rules and BadgeCounter's update. */
public class DeviceHelpersTest extends AppTest {

    @Test
    public void modelDeviceIdDateAndOsVersion() {
        Application app = RuntimeEnvironment.getApplication();
        // A real model is returned as is. The products "sdk_x86" and "robolectric" both switch it
        // to "GT-I9505", whatever the model.
        ShadowBuild.setModel("SM-X100");
        assertEquals("SM-X100", DeviceUtils.getDeviceModel());
        ShadowBuild.setProduct("sdk_x86");
        assertEquals("GT-I9505", DeviceUtils.getDeviceModel());
        ShadowBuild.setProduct("robolectric");
        ShadowBuild.setModel("Nexus 5");
        assertEquals("GT-I9505", DeviceUtils.getDeviceModel());

        // The device id, or the model and serial when there is none ("0" counts as none).
        ReflectionHelpers.setStaticField(android.os.Build.class, "SERIAL", "SER1");
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setDeviceId("3579");
        assertEquals("3579", DeviceUtils.getDeviceIdOrSerial(app));
        // With no usable id, the result joins model and serial with "=". The model is "GT-I9505"
        // because the product is still "robolectric".
        shadowOf(telephony).setDeviceId("0");
        assertEquals("GT-I9505=SER1", DeviceUtils.getDeviceIdOrSerial(app));
        shadowOf(telephony).setDeviceId(null);
        assertEquals("GT-I9505=SER1", DeviceUtils.getDeviceIdOrSerial(app));

        // A time of 23:59 on 7 October 2013 formats as 20131007: year, month and day with no
        // separators.
        assertEquals("20131007", DeviceUtils.formatDate(new GregorianCalendar(2013, Calendar.OCTOBER, 7, 23, 59).getTimeInMillis()));
        ShadowBuild.setVersionRelease("14");
        // The release "14" comes first, then a dash and a second part.
        assertEquals("14-35", DeviceUtils.getOsVersion());
    }

    @Test
    public void accounts() {
        Application app = RuntimeEnvironment.getApplication();
        // The concatenation gives "" only if both are empty strings, so neither helper returns
        // null when there are no accounts.
        assertEquals("", DeviceUtils.getGoogleAccountName(app) + DeviceUtils.getSamsungEmailAccount(app));
        AccountManager manager = AccountManager.get(app);
        shadowOf(manager).addAccount(new Account("sam@example.com", "com.samsung.android.email"));
        shadowOf(manager).addAccount(new Account("ann@example.com", "com.google"));
        shadowOf(manager).addAccount(new Account("Ann Smith", "com.other"));
        shadowOf(manager).addAccount(new Account("ann@example.com", "com.other"));
        shadowOf(manager).addAccount(new Account("zed@example.com", "com.samsung.android.email"));

        // Only names that are email addresses, each once.
        List<String> emails = DeviceUtils.getAccountEmails(app);
        assertEquals(3, emails.size());
        assertEquals(new HashSet<>(Arrays.asList("sam@example.com", "ann@example.com", "zed@example.com")), new HashSet<>(emails));
        // The first account of each type.
        assertEquals("ann@example.com", DeviceUtils.getGoogleAccountName(app));
        assertEquals("sam@example.com", DeviceUtils.getSamsungEmailAccount(app));
    }

    @Test
    public void badgeCountIsBroadcastForTheLauncher() {
        Application app = RuntimeEnvironment.getApplication();
        // The singleton keeps the first context; each Robolectric test has a new application.
        ReflectionHelpers.setStaticField(BadgeCounter.class, "instance", null);
        BadgeCounter.getInstance(app).updateBadgeCount(3);
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The badge intent is the latest broadcast, so any earlier broadcasts are ignored.
        Intent badge = sent.get(sent.size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        // A default of -1 makes a missing extra fail the check rather than pass as 0.
        assertEquals(3, badge.getIntExtra("badge_count", -1));
        assertEquals("com.pelrofen.mygalaxy", badge.getStringExtra("badge_count_package_name"));
        assertEquals(RoadblockActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));
    }
}
