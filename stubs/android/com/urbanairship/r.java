// Stand-in for the push service SDK's entry point: take-off builds the shared instance with its
// managers, whose state is kept on the device. No push service is contacted.
package com.urbanairship;

import android.app.Application;

import com.urbanairship.analytics.Analytics;
import com.urbanairship.location.g;
import com.urbanairship.push.k;
import com.urbanairship.richpush.RichPushManager;

public class r {

    /** Told once take-off has built the shared instance. */
    public interface a_2 {
        void a(r airship);
    }

    private static r instance;

    /** Push manager: tags, channel id, notification factory, user notifications setting. */
    public final k j;
    /** Rich push inbox. */
    public final RichPushManager k_2;
    /** Location updates. */
    public final g l;
    /** Analytics events recorded for the push service. */
    public final Analytics g;

    private r(Application application) {
        PreferenceStore store = new PreferenceStore(application);
        j = new k(store);
        k_2 = new RichPushManager(application, store, j);
        l = new g(application, store);
        g = new Analytics();
    }

    /** The shared instance, or null before take-off. */
    public static r a() {
        return instance;
    }

    /** Take-off: builds the shared instance for this application, then calls back. */
    public static void a(Application application, a_2 callback) {
        instance = new r(application);
        if (callback != null) {
            callback.a(instance);
        }
    }
}
