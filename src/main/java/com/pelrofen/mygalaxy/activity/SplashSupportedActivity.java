/*
 * Landing screen that records a push tag when shown and wires a download button. A click records
 * an analytics event, adds another push tag and opens the URL from the splash_members_url string
 * resource. The button is found through findCachedView, which memoizes findViewById results by
 * view id.
 */
package com.pelrofen.mygalaxy.activity;

import android.os.Bundle;
import android.view.View;

import com.pelrofen.mygalaxy.R;
import com.pelrofen.mygalaxy.util.AnalyticsTracker;
import com.pelrofen.mygalaxy.util.ErrorDialogs;
import com.pelrofen.mygalaxy.util.PushTags;

import java.util.HashMap;

public final class SplashSupportedActivity extends ToolbarActivity {
    private HashMap viewCache;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_members);

        PushTags.addSplashScreenSupportedView();

        findCachedView(R.id.membersButtonDownload).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                AnalyticsTracker.trackSplashDownloadClick();
                PushTags.addSplashScreenSupportedClickDownload();
                ErrorDialogs.openUrl(SplashSupportedActivity.this, getString(R.string.splash_members_url));
            }
        });
    }

    /**
     * Creates the map on first use. If a lookup returns null, null is stored, which counts as a
     * miss, so that id is looked up again on the next call.
     */
    private View findCachedView(int viewId) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View view = (View) viewCache.get(viewId);
        if (view == null) {
            view = findViewById(viewId);
            viewCache.put(viewId, view);
        }
        return view;
    }

    /**
     * Holds no state; the byte-argument constructor only forwards to the private one.
     */
    public static final Companion COMPANION = new Companion((byte) 0);

    public static final class Companion {
        private Companion() {
        }

        /* synthetic */ public Companion(byte unused) {
            this();
        }
    }
}
