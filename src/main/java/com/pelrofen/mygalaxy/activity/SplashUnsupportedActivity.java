/*
 * Landing screen that records a push tag when shown and wires six buttons: sign-up, support and
 * four social services. Each click handler follows the same three steps: an analytics event, a
 * push tag, then ErrorDialogs.openUrl with a URL taken from a string resource. The button views
 * are fetched through findCachedView, which memoizes findViewById by id in a map created on first
 * use.
 */
package com.pelrofen.mygalaxy.activity;

import android.os.Bundle;
import android.view.View;

import com.pelrofen.mygalaxy.R;
import com.pelrofen.mygalaxy.util.AnalyticsTracker;
import com.pelrofen.mygalaxy.util.ErrorDialogs;
import com.pelrofen.mygalaxy.util.PushTags;

import java.util.HashMap;

public final class SplashUnsupportedActivity extends ToolbarActivity {
    private HashMap viewCache;

    /**
     * Returns the cached view for an id and fills the cache on a miss; ids are boxed to Integer
     * keys. A null lookup result is stored but still counts as a miss, so that id is retried on
     * each call.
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

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findCachedView call; an earlier lookup would return
        // null, and setting the click listener would then fail.
        setContentView(R.layout.activity_splash_support);
        PushTags.addSplashScreenUnsupportedView();
        // In every handler the analytics event and the push tag are recorded before the URL is
        // opened.
        findCachedView(R.id.supportButtonSignUp).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                AnalyticsTracker.trackSplashEmailClick();
                PushTags.addSplashScreenUnsupportedClickEmail();
                ErrorDialogs.openUrl(SplashUnsupportedActivity.this, getString(R.string.splash_signup_url));
            }
        });

        findCachedView(R.id.supportButtonGetSupport).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                AnalyticsTracker.trackSplashSupportClick();
                PushTags.addSplashScreenUnsupportedClickSupport();
                ErrorDialogs.openUrl(SplashUnsupportedActivity.this, getString(R.string.splash_support_url));
            }
        });

        findCachedView(R.id.supportButtonFB).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                AnalyticsTracker.trackSplashFacebookClick();
                PushTags.addSplashScreenUnsupportedClickFacebook();
                ErrorDialogs.openUrl(SplashUnsupportedActivity.this, getString(R.string.splash_facebook_url));
            }
        });

        findCachedView(R.id.supportButtonTW).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                AnalyticsTracker.trackSplashTwitterClick();
                PushTags.addSplashScreenUnsupportedClickTwitter();
                ErrorDialogs.openUrl(SplashUnsupportedActivity.this, getString(R.string.splash_twitter_url));
            }
        });

        findCachedView(R.id.supportButtonIG).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                AnalyticsTracker.trackSplashInstaClick();
                PushTags.addSplashScreenUnsupportedClickInsta();
                ErrorDialogs.openUrl(SplashUnsupportedActivity.this, getString(R.string.splash_instagram_url));
            }
        });

        findCachedView(R.id.supportButtonYT).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                AnalyticsTracker.trackSplashYoutubeClick();
                PushTags.addSplashScreenUnsupportedClickYoutube();
                ErrorDialogs.openUrl(SplashUnsupportedActivity.this, getString(R.string.splash_youtube_url));
            }
        });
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
