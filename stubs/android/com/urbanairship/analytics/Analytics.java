// Stand-in for the push service SDK's analytics: nothing is kept or sent.
package com.urbanairship.analytics;

import android.location.Location;

public class Analytics {

    /** Takes a location event; neither it nor the request options are kept here. */
    public void a(Location location, Object requestOptions, m.a_2 updateType) {
    }
}
