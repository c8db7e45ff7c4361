// Stand-in for the push service SDK's location event.
package com.urbanairship.analytics;

import android.location.Location;

public class m {

    /** How the fix was asked for. */
    public enum a_2 {
        SINGLE,
        CONTINUOUS
    }

    public final Location location;
    public final a_2 updateType;

    public m(Location location, a_2 updateType) {
        this.location = location;
        this.updateType = updateType;
    }
}
