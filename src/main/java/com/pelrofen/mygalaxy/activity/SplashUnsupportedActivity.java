package com.pelrofen.mygalaxy.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.pelrofen.mygalaxy.R;
import com.pelrofen.mygalaxy.util.AnalyticsTracker;
import com.pelrofen.mygalaxy.util.ErrorDialogs;
import com.pelrofen.mygalaxy.util.PushTags;
import com.pelrofen.mygalaxy.view.FontTextView;

import java.util.HashMap;

public final class SplashUnsupportedActivity extends ToolbarActivity {
    private HashMap _$_findViewCache;

    private View _$_findCachedViewById(int i) {
        if (_$_findViewCache == null) {
            _$_findViewCache = new HashMap();
        }
        View local = (View) _$_findViewCache.get(i);
        if (local == null) {
            local = findViewById(i);
            _$_findViewCache.put(i, local);
        }
        return local;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_support);
        PushTags.addSplashScreenUnsupportedView();
        ((FontTextView) _$_findCachedViewById(R.id.supportButtonSignUp)).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                AnalyticsTracker.trackSplashEmailClick();
                PushTags.addSplashScreenUnsupportedClickEmail();
                ErrorDialogs.openUrl(SplashUnsupportedActivity.this, getString(R.string.splash_signup_url));
            }
        });

        ((FontTextView) _$_findCachedViewById(R.id.supportButtonGetSupport)).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                AnalyticsTracker.trackSplashSupportClick();
                PushTags.addSplashScreenUnsupportedClickSupport();
                ErrorDialogs.openUrl(SplashUnsupportedActivity.this, getString(R.string.splash_support_url));
            }
        });

        ((ImageView) _$_findCachedViewById(R.id.supportButtonFB)).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                AnalyticsTracker.trackSplashFacebookClick();
                PushTags.addSplashScreenUnsupportedClickFacebook();
                ErrorDialogs.openUrl(SplashUnsupportedActivity.this, getString(R.string.splash_facebook_url));
            }
        });

        ((ImageView) _$_findCachedViewById(R.id.supportButtonTW)).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                AnalyticsTracker.trackSplashTwitterClick();
                PushTags.addSplashScreenUnsupportedClickTwitter();
                ErrorDialogs.openUrl(SplashUnsupportedActivity.this, getString(R.string.splash_twitter_url));
            }
        });

        ((ImageView) _$_findCachedViewById(R.id.supportButtonIG)).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                AnalyticsTracker.trackSplashInstaClick();
                PushTags.addSplashScreenUnsupportedClickInsta();
                ErrorDialogs.openUrl(SplashUnsupportedActivity.this, getString(R.string.splash_instagram_url));
            }
        });

        ((ImageView) _$_findCachedViewById(R.id.supportButtonYT)).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                AnalyticsTracker.trackSplashYoutubeClick();
                PushTags.addSplashScreenUnsupportedClickYoutube();
                ErrorDialogs.openUrl(SplashUnsupportedActivity.this, getString(R.string.splash_youtube_url));
            }
        });
    }

    public static final Companion COMPANION = new Companion((byte) 0);
    public static final class Companion {
        private Companion() {
        }

        /* synthetic */ public Companion(byte b) {
            this();
        }
    }
}
