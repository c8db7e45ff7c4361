package com.pelrofen.mygalaxy.view;

import android.content.Context;
import android.util.AttributeSet;

import com.urbanairship.widget.UAWebView;

/**
 * The message web view of video articles, which a VideoChromeClient can show full screen.
 */
public class VideoEnabledWebView extends UAWebView {

    /**
     * This is the only constructor, so the view must be inflated with attributes, as from a
     * layout.
     */
    public VideoEnabledWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
