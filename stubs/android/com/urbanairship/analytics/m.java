// Stand-in for the push service SDK's location event.
package com.urbanairship.analytics;

public class m {

    /** How the fix was asked for. */
    public enum a_2 {
        SINGLE
    }
}
