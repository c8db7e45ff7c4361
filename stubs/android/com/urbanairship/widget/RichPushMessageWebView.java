// Stand-in for the push service SDK's inbox message web view.
package com.urbanairship.widget;

import android.content.Context;
import android.util.AttributeSet;

public class RichPushMessageWebView extends UAWebView {

    public RichPushMessageWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
