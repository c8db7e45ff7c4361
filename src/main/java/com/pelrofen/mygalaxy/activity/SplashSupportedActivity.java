package com.pelrofen.mygalaxy.activity;

import android.os.Bundle;
import android.view.View;

import com.pelrofen.mygalaxy.R;
import com.pelrofen.mygalaxy.util.AnalyticsTracker;
import com.pelrofen.mygalaxy.util.ErrorDialogs;
import com.pelrofen.mygalaxy.util.PushTags;
import com.pelrofen.mygalaxy.view.FontTextView;

import java.util.HashMap;

public final class SplashSupportedActivity extends ToolbarActivity {
    private HashMap _$_findViewCache;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_members);

        PushTags.addSplashScreenSupportedView();

        ((FontTextView) _$_findCachedViewById(R.id.membersButtonDownload)).setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                AnalyticsTracker.trackSplashDownloadClick();
                PushTags.addSplashScreenSupportedClickDownload();
                ErrorDialogs.openUrl(SplashSupportedActivity.this, getString(R.string.splash_members_url));
            }
        });
    }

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

    public static final Companion COMPANION = new Companion((byte) 0);

    public static final class Companion {
        private Companion() {
        }

        /* synthetic */ public Companion(byte b) {
            this();
        }
    }
}
