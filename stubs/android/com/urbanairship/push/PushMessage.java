// Stand-in for the push service SDK's push message: the Bundle a push arrives with.
package com.urbanairship.push;

import android.os.Bundle;

public class PushMessage {

    public static final String RICH_MESSAGE_ID_KEY = "_uamid";
    public static final String ALERT_KEY = "com.urbanairship.push.ALERT";

    /** The push's data. */
    public final Bundle a;

    public PushMessage(Bundle data) {
        a = data;
    }

    /** The id of the inbox message the push refers to, or null. */
    public String c() {
        return a.getString(RICH_MESSAGE_ID_KEY);
    }

    /** The alert text, or null. */
    public String d() {
        return a.getString(ALERT_KEY);
    }
}
