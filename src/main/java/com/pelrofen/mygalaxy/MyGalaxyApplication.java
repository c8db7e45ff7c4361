/*
 * Application singleton that, when the process starts, publishes itself through getInstance(),
 * records the launch time in AppPreferences and builds the shared ApiClient, NetworkManager and
 * FontLoader. It also sets up analytics and push. getTracker() lazily builds one Google Analytics
 * tracker under the class lock. onCreate passes r.a a callback that installs
 * RichPushNotificationBuilder, then setupPush applies the stored notification preference, sets the
 * location flag from the permission check, and registers a listener that passes each received
 * location to r.a().g. getInstance() returns null until onCreate has run.
 */
package com.pelrofen.mygalaxy;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatDelegate;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.pelrofen.mygalaxy.network.ApiClient;
import com.pelrofen.mygalaxy.network.NetworkManager;
import com.pelrofen.mygalaxy.push.RichPushNotificationBuilder;
import com.pelrofen.mygalaxy.util.AppPreferences;
import com.pelrofen.mygalaxy.util.DeviceUtils;
import com.pelrofen.mygalaxy.util.FontLoader;
import com.pelrofen.mygalaxy.util.PushTags;
import com.urbanairship.analytics.m;
import com.urbanairship.location.c_2;
import com.urbanairship.push.k;
import com.urbanairship.r;

public class MyGalaxyApplication extends Application {

    private static final String TAG = MyGalaxyApplication.class.getSimpleName();

    private static MyGalaxyApplication instance;

    public static MyGalaxyApplication getInstance() {
        return instance;
    }

    private Tracker tracker;

    /**
     * Builds the tracker only on the first call and is synchronized so that two threads cannot
     * each create one. The dispatch period of 1 sends queued hits every second. Exception
     * reporting is off, while advertising ID collection and automatic activity tracking are on.
     */
    public final synchronized Tracker getTracker() {

        if (tracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            tracker = analytics.newTracker(getString(R.string.ga_tracking_id));
            analytics.setLocalDispatchPeriod(1);
            tracker.enableExceptionReporting(false);
            tracker.enableAdvertisingIdCollection(true);
            tracker.enableAutoActivityTracking(true);
        }

        return tracker;
    }

    public ApiClient apiClient;
    private NetworkManager networkManager;
    public FontLoader fontLoader;

    public final NetworkManager getNetworkManager() {
        return networkManager;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        a.a.a.a.c_2.a(this, new com.a.a.a_2());

        // Set before AppPreferences is used below, since it reaches its preferences through
        // getInstance().
        instance = this;

        AppPreferences.setLastRuntime(DeviceUtils.formatDate(System.currentTimeMillis()));

        System.currentTimeMillis();

        apiClient = new ApiClient(this);
        networkManager = new NetworkManager(this);
        fontLoader = new FontLoader(this);
        // Called for its side effect, so the lazy tracker exists from startup rather than from its
        // first use.
        getTracker();

        r.a(this, new r.a_2() {
            @Override
            public final void a(final r airship) {
                // Set custom rich push builder
                airship.j.a = new RichPushNotificationBuilder(getApplicationContext());
                airship.j.d_3.a();
                k.f();
            }
        });

        // Runs after the r.a(this, ...) call above because setupPush reads its state through
        // r.a().
        setupPush();
        PushTags.updateDeviceTags(this);
    }

    private void setupPush() {
        k pushManager = r.a().j;
        pushManager.d_3.a(AppPreferences.isNotificationsEnabled());
        k.f();

        // On API 23 and above this is true only when fine location permission is granted;
        // below 23 it is always true.
        boolean locationAvailable = Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
        // Stores the permission result under the location-updates key, so updates stay off when
        // fine location is denied on API 23 and above.
        r.a().l.d_3.a.b("com.urbanairship.location.LOCATION_UPDATES_ENABLED", locationAvailable);
        com.urbanairship.location.g locationManager = r.a().l;
        c_2 locationListener = new c_2() {
            @Override
            public final void a(Location location) {
                r.a().g.a(location, null, m.a_2.SINGLE);
            }
        };
        // The listener is added and d() is called while holding the lock on locationManager.e, so
        // both steps happen as one unit with respect to other code that locks the same list.
        synchronized (locationManager.e) {
            locationManager.e.add(locationListener);
            locationManager.d();
        }
    }

}
