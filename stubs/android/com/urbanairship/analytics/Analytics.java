// Stand-in for the push service SDK's analytics: keeps the events recorded, nothing is sent.
package com.urbanairship.analytics;

import android.location.Location;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Analytics {

    private final List<m> events = Collections.synchronizedList(new ArrayList<m>());

    /** Records a location event; the request options are not used here. */
    public void a(Location location, Object requestOptions, m.a_2 updateType) {
        events.add(new m(location, updateType));
    }

    /** The location events recorded so far. */
    public List<m> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }
}
