// Stand-in for the analytics service's tracker: keeps the hits sent, readable by tests.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final List<Map<String, String>> hits = new ArrayList<>();

    Tracker(String trackingId) {
    }

    public void enableExceptionReporting(boolean enabled) {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    public void enableAutoActivityTracking(boolean enabled) {
    }

    /** Keeps a copy of the hit. */
    public synchronized void send(Map<String, String> hit) {
        // Kept, never sent, unlike the library's tracker, which sends hits to Google Analytics.
        hits.add(Collections.unmodifiableMap(new HashMap<>(hit)));
    }

    /** The hits sent so far, oldest first. */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<>(hits);
    }
}
