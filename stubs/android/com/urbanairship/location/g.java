// Stand-in for the push service SDK's location manager: when the kept setting allows, asks the
// platform for location updates and hands each fix to its listeners.
package com.urbanairship.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.urbanairship.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

public class g {

    public static final String UPDATES_ENABLED_KEY = "com.urbanairship.location.LOCATION_UPDATES_ENABLED";
    private static final long MIN_TIME_MS = 60000L;
    private static final float MIN_DISTANCE_M = 100f;

    /** Listeners told of each fix; callers lock on the list while changing it. */
    public final List<c_2> e = new ArrayList<>();
    /** The location settings. */
    public final Settings d_3;

    private final Context context;
    private final LocationListener updates = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            List<c_2> listeners;
            synchronized (e) {
                listeners = new ArrayList<>(e);
            }
            for (c_2 listener : listeners) {
                listener.a(location);
            }
        }
    };

    public g(Context context, PreferenceStore store) {
        this.context = context;
        d_3 = new Settings(store);
    }

    /** Starts or stops location updates as the kept setting says. */
    public void d() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        manager.removeUpdates(updates);
        if (!d_3.a.preferences.getBoolean(UPDATES_ENABLED_KEY, false)) {
            return;
        }
        try {
            for (String provider : manager.getProviders(true)) {
                manager.requestLocationUpdates(provider, MIN_TIME_MS, MIN_DISTANCE_M, updates, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            // No location permission: no updates.
        }
    }

    public static final class Settings {

        public final PreferenceStore a;

        Settings(PreferenceStore store) {
            a = store;
        }
    }
}
