/*
 * Launches the web page activities from their intent factories and calls the shadow WebView's
 * client callbacks by hand rather than loading a page. Each test checks which of the web view,
 * progress bar and error view is visible after those callbacks, or which intent the menu starts.
 */
package com.pelrofen.mygalaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelrofen.mygalaxy.activity.BlackWebViewActivity;
import com.pelrofen.mygalaxy.activity.WebViewActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** Web pages from a URL or a raw HTML resource, the error view, "open outside". */
public class WebPagesTest extends AppTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void rawResourcePageIsShownWhenLoaded() {
        WebViewActivity activity = launch(WebViewActivity.createIntentForRawResource(app, R.raw.terms));
        WebView view = activity.findViewById(R.id.web_view);
        // A raw resource is loaded as data, not as a URL, so its HTML is read from the last loaded
        // data.
        assertTrue(shadowOf(view).getLastLoadData().data.contains("<h1>Terms and conditions</h1>"));
        // Finishing the page hides the progress bar and shows the web view.
        shadowOf(view).getWebViewClient().onPageFinished(view, null);
        assertEquals(View.GONE, activity.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void failedPageShowsTheErrorViewAndStaysHidden() {
        WebViewActivity activity = launch(WebViewActivity.createIntentForUrl(app, "http://127.0.0.1:18085/nowhere"));
        WebView view = activity.findViewById(R.id.web_view);
        assertEquals("http://127.0.0.1:18085/nowhere", shadowOf(view).getLastLoadedUrl());
        WebViewClient client = shadowOf(view).getWebViewClient();
        // The error is reported before the page finishes, and the later onPageFinished must not
        // reveal the web view.
        client.onReceivedError(view, WebViewClient.ERROR_CONNECT, "refused", "http://127.0.0.1:18085/nowhere");
        client.onPageFinished(view, "http://127.0.0.1:18085/nowhere");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.error_view).getVisibility());
        assertEquals(View.GONE, view.getVisibility());
    }

    @Test
    public void blackVariantOpensThePageOutside() {
        BlackWebViewActivity activity = launch(BlackWebViewActivity.newIntent(app, "http://www.example.com/help"));
        // The open action starts an ACTION_VIEW intent for the page's own URI.
        shadowOf(activity).clickMenuItem(R.id.action_open);
        Intent outside = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, outside.getAction());
        assertEquals(Uri.parse("http://www.example.com/help"), outside.getData());
    }
}
