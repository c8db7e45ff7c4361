// Stand-in for the push service SDK's notification id source.
package com.urbanairship.d;

import java.util.concurrent.atomic.AtomicInteger;

public final class e {

    private static final AtomicInteger lastId = new AtomicInteger();

    /** The next notification id. */
    public static int a() {
        return lastId.incrementAndGet();
    }
}
