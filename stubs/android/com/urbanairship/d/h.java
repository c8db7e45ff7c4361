// Stand-in for the push service SDK's string helper.
package com.urbanairship.d;

public final class h {

    /** True for null or empty text. */
    public static boolean a(String text) {
        return text == null || text.isEmpty();
    }
}
