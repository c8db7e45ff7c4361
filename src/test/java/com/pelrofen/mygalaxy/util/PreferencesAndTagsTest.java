/*
 * Tests how AppPreferences tracks seen articles, how PushTags rewrites the push tag set from
 * device data, run dates and profile details, and how SubscriptionToggle keeps favourites and
 * their tags in step. Each tag step first replaces the whole set with setTags, calls one method,
 * then compares the full set from tags(). That way both what is added and what is removed are
 * checked, with an unrelated "other" tag showing what is kept.
 */
package com.pelrofen.mygalaxy.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import com.pelrofen.mygalaxy.AppTest;
import com.pelrofen.mygalaxy.model.Favourite;
import com.pelrofen.mygalaxy.model.ProfileDetails;
import com.urbanairship.r;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** AppPreferences' seen articles, PushTags' tag rules and SubscriptionToggle. */
public class PreferencesAndTagsTest extends AppTest {

    /**
     * A HashSet, so comparisons ignore order and duplicates.
     */
    private static Set<String> set(String... tags) {
        return new HashSet<>(Arrays.asList(tags));
    }

    private static Set<String> tags() {
        return r.a().j.g();
    }

    /**
     * Each step below starts from exactly the tags passed here.
     */
    private static void setTags(String... tags) {
        r.a().j.a(set(tags));
    }

    @Test
    public void seenArticles() {
        assertTrue(AppPreferences.isArticleUnseen("a"));
        AppPreferences.addSeenArticle("a");
        AppPreferences.addSeenArticle("b");
        assertFalse(AppPreferences.isArticleUnseen("a") || AppPreferences.isArticleUnseen("b"));
        // Matching is exact: a different case ("A") or a longer id ("ab") counts as unseen.
        assertTrue(AppPreferences.isArticleUnseen("A") && AppPreferences.isArticleUnseen("ab"));

        // Saving the loaded list replaces the earlier ones.
        AppPreferences.setSeenArticles(Arrays.asList("c", "d"));
        assertTrue(AppPreferences.isArticleUnseen("a"));
        assertFalse(AppPreferences.isArticleUnseen("c") || AppPreferences.isArticleUnseen("d"));
        // An empty list clears every seen article.
        AppPreferences.setSeenArticles(Collections.<String>emptyList());
        assertTrue(AppPreferences.isArticleUnseen("c"));
    }

    @Test
    public void deviceAndLastOpenedTags() {
        Application app = RuntimeEnvironment.getApplication();
        // Set at start from versionName 1.0.0, with no network operator.
        assertTrue(tags().containsAll(set("profile_devicedata_appversion_1.0.0", "profile_devicedata_network_nonetwork")));

        // Existing device tags are replaced, the version cut to three parts, spaces dropped from
        // the network; the first-opened tag is kept.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.3.4.567";
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setNetworkOperatorName("Some Net");
        ShadowBuild.setVersionRelease("14");
        // The last run date, 20240105, is what a missing first-opened tag and the last-opened tag
        // are built from.
        AppPreferences.setLastRuntime("20240105");
        setTags("profile_devicedata_appversion_1.0.0", "profile_devicedata_network_Old",
                "profile_devicedata_androidversion_13", "profile_first_opened_20200101", "other");
        PushTags.updateDeviceTags(app);
        assertEquals(set("profile_devicedata_appversion_2.3.4", "profile_devicedata_network_SomeNet",
                "profile_devicedata_androidversion_14", "profile_first_opened_20200101", "other"), tags());

        // Missing ones are added; last-updated (replacing an older one) needs a profile change
        // and a last-opened tag.
        shadowOf(telephony).setNetworkOperatorName("");
        // The operator name is now empty, which gives the nonetwork tag. A profile change date is
        // set, yet from an empty tag set no last-updated tag appears, because there is no
        // last-opened tag.
        AppPreferences.setLastProfileChange("20240102");
        setTags();
        PushTags.updateDeviceTags(app);
        assertEquals(set("profile_devicedata_appversion_2.3.4", "profile_devicedata_network_nonetwork",
                "profile_devicedata_androidversion_14", "profile_first_opened_20240105"), tags());
        // With a last-opened tag present, the profile change date 20240102 replaces the older
        // last-updated tag.
        setTags("profile_last_opened_20200101", "profile_first_opened_20200101", "profile_last_updated_20230101");
        PushTags.updateDeviceTags(app);
        Set<String> dated = tags();
        assertTrue(dated.contains("profile_last_updated_20240102"));
        assertFalse(dated.contains("profile_last_updated_20230101"));

        // Last opened: the old tag gives way to the last run's date.
        setTags("profile_last_opened_20200101", "other");
        // updateLastOpened touches only the last-opened tag, swapping 20200101 for the last run
        // date 20240105.
        PushTags.updateLastOpened();
        assertEquals(set("profile_last_opened_20240105", "other"), tags());
    }

    @Test
    public void profileTagsReplaceTheOldOnes() {
        // The old profile tags and new_open are all expected to go; only "other" survives from
        // this list.
        setTags("profile_firstname_Old", "profile_sex_female", "profile_owns_tv", "profile_optin", "new_open",
                "profile_tariffvalue_payg", "profile_dobyear_1970", "profile_lastdevice_X", "other");
        ProfileDetails basic = new ProfileDetails();
        basic.firstName = "Ann";
        basic.gender = "male";
        basic.whereBought = "Shop";
        // Months count from zero: whenBoughtMonth 0 gives january, 11 gives december, and dobMonth
        // 2 gives march.
        basic.whenBoughtMonth = 0;
        basic.whenBoughtYear = "2016";
        basic.androidVersion = "14";
        basic.handsetModel = "GT-I9505";
        basic.imei = "123";
        // allNotificationsOff true adds all_notifications_off; once it is set false below, the tag
        // is removed.
        basic.allNotificationsOff = true;
        // A basic profile: no usage, tariff, products or birth date; empty OS version and last
        // device add nothing; no opt-in removes it.
        PushTags.setProfileTags(basic);
        Set<String> common = set("profile_firstname_Ann", "profile_wherebought_Shop", "profile_whenboughtyear_2016",
                "profile_devicedata_androidversion_14", "profile_devicedata_handsetmodel_GT-I9505",
                "profile_devicedata_imei_123", "other");
        Set<String> expected = new HashSet<>(common);
        expected.addAll(set("profile_sex_male", "profile_whenboughtmonth_january", "all_notifications_off"));
        assertEquals(expected, tags());

        // full is the same object as basic, so every field set above carries over and only the
        // changes below differ.
        ProfileDetails full = basic;
        full.isBasicProfile = false;
        full.gender = "female";
        full.whenBoughtMonth = 11;
        full.allNotificationsOff = false;
        full.optIn = true;
        full.samsungOsVersion = "14-34";
        full.lastDevice = "SM-X300";
        // Traced from the expected set: deviceUse 2 gives profile_deviceuse_work-15 and tariff 5
        // gives profile_tariffvalue_35+. Each owned product adds a profile_owns_ tag, with Blu-ray
        // written as blu-ray.
        full.deviceUse = 2;
        full.tariff = 5;
        full.ownsTv = true;
        full.ownsBluRay = true;
        full.dobDay = "07";
        full.dobMonth = 2;
        full.dobYear = "1990";
        PushTags.setProfileTags(full);
        expected = new HashSet<>(common);
        expected.addAll(set("profile_sex_female", "profile_whenboughtmonth_december", "profile_optin",
                "profile_devicedata_samsungosversion_14-34", "profile_lastdevice_SM-X300", "profile_deviceuse_work-15",
                "profile_tariffvalue_35+", "profile_owns_tv", "profile_owns_blu-ray", "profile_dobday_07",
                "profile_dobmonth_march", "profile_dobyear_1990"));
        assertEquals(expected, tags());
    }

    @Test
    public void singleTags() {
        // An empty tag is left alone; the menu, splash and opt-in tags add or remove their one tag.
        setTags("", "new_open", "profile_optin");
        PushTags.addTag("fav");
        // addTag and removeTag leave an empty tag alone, so the "" already present stays.
        PushTags.addTag("");
        PushTags.removeTag("");
        // Each of these adds or removes its one fixed tag and leaves the rest of the set
        // untouched.
        PushTags.removeNewOpen();
        PushTags.removeOptInTag();
        PushTags.addMenuMyProfile();
        PushTags.addSplashScreenUnsupportedClickEmail();
        assertEquals(set("", "fav", "menu_myprofile", "splash_screen_unsupported_click_email"), tags());
    }

    @Test
    public void favouriteToggleKeepsItsPushTag() {
        r.a().k_2.a(true, null);
        // The favourites are built only after a lookup of "night-mode" returns non-null.
        waitFor(() -> r.a().k_2.c().a("night-mode") != null);
        Favourite welcome = new Favourite(r.a().k_2.c().a("welcome"));
        Favourite night = new Favourite(r.a().k_2.c().a("night-mode"));
        setTags();

        // Toggling an unsubscribed item saves its id among the favourites and adds a fav_ tag with
        // the id's hyphen turned into an underscore: night-mode gives fav_night_mode.
        SubscriptionToggle.toggleSubscription(welcome);
        SubscriptionToggle.toggleSubscription(night);
        assertTrue(SubscriptionToggle.isSubscribed("welcome"));
        assertEquals(set("welcome", "night-mode"), AppPreferences.getFavouriteNewsItems());
        assertEquals(set("fav_welcome", "fav_night_mode"), tags());

        // A second toggle removes both the favourite and its tag and leaves the other item alone.
        SubscriptionToggle.toggleSubscription(welcome);
        assertFalse(SubscriptionToggle.isSubscribed("welcome"));
        assertEquals(set("night-mode"), AppPreferences.getFavouriteNewsItems());
        assertEquals(set("fav_night_mode"), tags());
    }
}
