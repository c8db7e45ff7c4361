// Stand-in for the push service SDK's inbox: the messages last fetched from the backend
// replacement, kept on the device with their read state.
package com.urbanairship.richpush;

import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class b_2 {

    public static final String MESSAGES_KEY = "com.urbanairship.richpush.MESSAGES";
    public static final String READ_IDS_KEY = "com.urbanairship.richpush.READ_IDS";

    private final SharedPreferences preferences;
    private volatile List<c_2> messages = Collections.emptyList();

    b_2(SharedPreferences preferences) {
        this.preferences = preferences;
        String saved = preferences.getString(MESSAGES_KEY, null);
        if (saved != null) {
            try {
                messages = parse(saved);
            } catch (JSONException e) {
                // A damaged copy is dropped; the next refresh replaces it.
            }
        }
    }

    /** All messages, newest first. */
    public List<c_2> a() {
        return new ArrayList<>(messages);
    }

    /** The message with this id, or null. */
    public c_2 a(String id) {
        for (c_2 message : messages) {
            if (message.getMessageId().equals(id)) {
                return message;
            }
        }
        return null;
    }

    /** Replaces the messages with the fetched inbox JSON and keeps it on the device. */
    void replace(String json) throws JSONException {
        messages = parse(json);
        preferences.edit().putString(MESSAGES_KEY, json).apply();
    }

    private List<c_2> parse(String json) throws JSONException {
        JSONArray array = new JSONArray(json);
        List<c_2> parsed = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            parsed.add(new c_2(array.getJSONObject(i), this));
        }
        Collections.sort(parsed, new Comparator<c_2>() {
            @Override
            public int compare(c_2 first, c_2 second) {
                return Long.compare(second.e, first.e);
            }
        });
        return Collections.unmodifiableList(parsed);
    }

    synchronized void markRead(String id) {
        Set<String> readIds = new HashSet<>(preferences.getStringSet(READ_IDS_KEY, Collections.<String>emptySet()));
        readIds.add(id);
        preferences.edit().putStringSet(READ_IDS_KEY, readIds).apply();
    }

    boolean isRead(String id) {
        return preferences.getStringSet(READ_IDS_KEY, Collections.<String>emptySet()).contains(id);
    }
}
