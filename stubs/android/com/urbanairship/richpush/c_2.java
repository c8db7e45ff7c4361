// Stand-in for the push service SDK's inbox message, read from the backend replacement's inbox
// JSON; its read state is kept on the device.
package com.urbanairship.richpush;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

public class c_2 {

    /** Sent time (ms). */
    public final long e;
    /** Expiry time (ms), or null when it never expires. */
    public final Long f;

    private final String id;
    private final String title;
    private final String bodyUrl;
    private final Bundle extras = new Bundle();
    private final b_2 inbox;

    c_2(JSONObject json, b_2 inbox) throws JSONException {
        this.inbox = inbox;
        id = json.getString("id");
        title = json.optString("title");
        bodyUrl = json.optString("body_url");
        e = json.optLong("sent");
        f = json.isNull("expiry") ? null : Long.valueOf(json.getLong("expiry"));
        JSONObject extrasJson = json.optJSONObject("extras");
        if (extrasJson != null) {
            for (Iterator<String> keys = extrasJson.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!extrasJson.isNull(key)) {
                    extras.putString(key, extrasJson.getString(key));
                }
            }
        }
    }

    public String getMessageId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /** The message's extras, all string values. */
    public Bundle getExtras() {
        return new Bundle(extras);
    }

    public String getMessageBodyUrl() {
        return bodyUrl;
    }

    /** Marks the message read. */
    public void b() {
        // Only stored on the device; the library also reports read state to the push service.
        inbox.markRead(id);
    }

    public boolean isRead() {
        return inbox.isRead(id);
    }
}
