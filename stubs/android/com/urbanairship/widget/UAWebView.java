// Stand-in for the push service SDK's web view that shows an inbox message.
package com.urbanairship.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.urbanairship.richpush.c_2;

public class UAWebView extends WebView {

    public UAWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Loads the message's body. */
    public void a(c_2 message) {
        loadUrl(message.getMessageBodyUrl());
    }
}
