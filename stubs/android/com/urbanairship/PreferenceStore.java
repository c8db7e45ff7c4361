// Stand-in for the push service SDK's on-device settings: one SharedPreferences file.
package com.urbanairship;

import android.content.Context;
import android.content.SharedPreferences;

public final class PreferenceStore {

    public static final String FILE_NAME = "com.urbanairship.preferences";

    public final SharedPreferences preferences;

    public PreferenceStore(Context context) {
        preferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    /** Stores a boolean setting. */
    public void b(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }
}
