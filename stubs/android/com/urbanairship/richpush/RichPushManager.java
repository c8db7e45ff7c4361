// Stand-in for the push service SDK's rich push manager: refreshes the inbox from the backend
// replacement (GET <INBOX_URL>?channel=<channel id>, address from the manifest meta-data
// com.urbanairship.INBOX_URL) on a background thread, then tells callers and listeners on the
// main thread.
package com.urbanairship.richpush;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.urbanairship.PreferenceStore;
import com.urbanairship.push.k;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class RichPushManager {

    public static final String INBOX_URL_KEY = "com.urbanairship.INBOX_URL";

    /** Told whether an inbox refresh succeeded. */
    public interface a_2 {
        void a(boolean success);
    }

    /** Listeners told after every refresh; callers lock on the list while changing it. */
    public final List<a_2> b = new ArrayList<>();

    private final Context context;
    private final k pushManager;
    private final b_2 inbox;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<a_2> waitingCallbacks = new ArrayList<>();
    private boolean refreshing;

    public RichPushManager(Context context, PreferenceStore store, k pushManager) {
        this.context = context;
        this.pushManager = pushManager;
        inbox = new b_2(store.preferences);
    }

    /** The inbox. */
    public b_2 c() {
        return inbox;
    }

    /**
     * Refreshes the inbox, then tells the callback (may be null) and the listeners. Unless
     * forced, a call made while a refresh is running waits for that refresh.
     */
    public void a(boolean force, a_2 callback) {
        synchronized (waitingCallbacks) {
            if (callback != null) {
                waitingCallbacks.add(callback);
            }
            if (refreshing && !force) {
                return;
            }
            refreshing = true;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final String json = fetch();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        finish(json);
                    }
                });
            }
        }, "inbox-refresh").start();
    }

    private void finish(String json) {
        boolean success = false;
        if (json != null) {
            try {
                inbox.replace(json);
                success = true;
            } catch (org.json.JSONException e) {
                // An unreadable answer leaves the inbox as it was.
            }
        }
        List<a_2> told = new ArrayList<>();
        synchronized (waitingCallbacks) {
            told.addAll(waitingCallbacks);
            waitingCallbacks.clear();
            refreshing = false;
        }
        synchronized (b) {
            told.addAll(b);
        }
        for (a_2 listener : told) {
            listener.a(success);
        }
    }

    /** The inbox JSON from the backend replacement, or null on failure. */
    private String fetch() {
        HttpURLConnection connection = null;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            String inboxUrl = info.metaData == null ? null : info.metaData.getString(INBOX_URL_KEY);
            if (inboxUrl == null) {
                return null;
            }
            URL url = new URL(inboxUrl + "?channel=" + URLEncoder.encode(pushManager.m(), "UTF-8"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int read; (read = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, read);
                }
                return out.toString("UTF-8");
            }
        } catch (IOException | PackageManager.NameNotFoundException e) {
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
