// Stand-in for the push service SDK's location listener.
package com.urbanairship.location;

import android.location.Location;

public interface c_2 {
    void a(Location location);
}
