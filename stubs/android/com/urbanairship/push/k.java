// Stand-in for the push service SDK's push manager: the device's tags, channel id, notification
// factory and user notifications setting, all kept on the device.
package com.urbanairship.push;

import android.content.SharedPreferences;

import com.urbanairship.PreferenceStore;
import com.urbanairship.push.a.e;
import com.urbanairship.r;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class k {

    public static final String TAGS_KEY = "com.urbanairship.push.TAGS";
    public static final String CHANNEL_ID_KEY = "com.urbanairship.push.CHANNEL_ID";
    public static final String NOTIFICATIONS_ENABLED_KEY = "com.urbanairship.push.USER_NOTIFICATIONS_ENABLED";
    /** Time (ms) the registration was last applied. */
    public static final String REGISTRATION_APPLIED_KEY = "com.urbanairship.push.REGISTRATION_APPLIED";

    /** Builds the notification for each push. */
    public e a;
    /** User notifications on or off. */
    public final UserNotifications d_3;

    private final SharedPreferences preferences;

    public k(PreferenceStore store) {
        preferences = store.preferences;
        d_3 = new UserNotifications(store);
    }

    /** A copy of the device's tags. */
    public Set<String> g() {
        return new HashSet<>(preferences.getStringSet(TAGS_KEY, Collections.<String>emptySet()));
    }

    /** Stores the device's tags. */
    public void a(Set<String> tags) {
        preferences.edit().putStringSet(TAGS_KEY, new HashSet<>(tags)).apply();
    }

    /** The device's channel id, made once and kept. */
    public synchronized String m() {
        String channelId = preferences.getString(CHANNEL_ID_KEY, null);
        if (channelId == null) {
            // Made on the device here; the library gets channel ids from the push service when
            // registering.
            channelId = UUID.randomUUID().toString();
            preferences.edit().putString(CHANNEL_ID_KEY, channelId).apply();
        }
        return channelId;
    }

    /** Applies the registration (channel, tags, notifications setting); here it notes when. */
    public static void f() {
        k manager = r.a().j;
        manager.m();
        manager.preferences.edit().putLong(REGISTRATION_APPLIED_KEY, System.currentTimeMillis()).apply();
    }

    /** The user notifications setting. */
    public static final class UserNotifications {

        private final PreferenceStore store;

        UserNotifications(PreferenceStore store) {
            this.store = store;
        }

        /** Turns user notifications on. */
        public void a() {
            a(true);
        }

        /** Turns user notifications on or off. */
        public void a(boolean enabled) {
            store.b(NOTIFICATIONS_ENABLED_KEY, enabled);
        }
    }
}
