// Stand-in for the push service SDK's web view client for message web views.
package com.urbanairship.widget;

import android.webkit.WebViewClient;

public class a_2 extends WebViewClient {
}
