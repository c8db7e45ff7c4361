/*
 * Robolectric tests of ArticleActivity against the local backend. Each test opens an article by
 * message id and checks which web view loaded it. It then drives menu items and the web view
 * client's link handling, waiting on the main looper for each started intent.
 */
package com.pelrofen.mygalaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pelrofen.mygalaxy.activity.ArticleActivity;
import com.pelrofen.mygalaxy.activity.BlackWebViewActivity;
import com.pelrofen.mygalaxy.activity.MainActivity;
import com.pelrofen.mygalaxy.fragment.InboxFragment;
import com.pelrofen.mygalaxy.util.AppPreferences;
import com.pelrofen.mygalaxy.view.VideoChromeClient;
import com.pelrofen.mygalaxy.view.VideoEnabledWebView;
import com.urbanairship.r;
import com.urbanairship.widget.RichPushMessageWebView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/** The article screen, its toolbar actions and its links. */
public class ArticleTest extends AppTest {

    /** The web view that the message was loaded in, or null. */
    private static WebView webView(ArticleActivity activity) {
        // An article loads into only one of these two views, so the view with a loaded URL is the
        // one in use; if neither has one, the result is null.
        for (int id : new int[] {R.id.message_view, R.id.video_enabled_web_view}) {
            WebView view = activity.findViewById(id);
            if (shadowOf(view).getLastLoadedUrl() != null) {
                return view;
            }
        }
        return null;
    }

    private ArticleActivity open(String id) {
        InboxFragment.refreshRichPush();
        // Waits until the lookup by id through r.a() returns non-null, so the activity finds the
        // message when it is built.
        waitFor(() -> r.a().k_2.c().a(id) != null);
        ArticleActivity activity = Robolectric.buildActivity(ArticleActivity.class,
                ArticleActivity.createIntent(RuntimeEnvironment.getApplication(), id)).setup().get();
        waitFor(() -> {
            // idleFor moves the main-looper clock on by 500 ms each round, so delayed posted work
            // runs as well.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return webView(activity) != null;
        });
        // Host and port match the server that AppTest starts on 18085.
        assertEquals("http://127.0.0.1:18085/messages/" + id, shadowOf(webView(activity)).getLastLoadedUrl());
        return activity;
    }

    @Test
    public void articleLoadsMarksSeenAndHasFavouriteShareAndUp() {
        ArticleActivity activity = open("night-mode");
        assertTrue(webView(activity) instanceof RichPushMessageWebView);
        // Opening the article clears its unseen flag.
        assertFalse(AppPreferences.isArticleUnseen("night-mode"));

        shadowOf(activity).clickMenuItem(R.id.action_favourite);
        assertTrue(AppPreferences.getFavouriteNewsItems().contains("night-mode"));
        // The id "night-mode" is expected as the tag "fav_night_mode": the prefix is added and the
        // hyphen becomes an underscore.
        assertTrue(r.a().j.g().contains("fav_night_mode"));
        shadowOf(activity).clickMenuItem(R.id.action_share);
        Intent share = nextStarted(activity);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The shared text is the article's share URL.
        assertEquals("http://www.example.com/articles/night-mode", share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // Up starts MainActivity and finishes the article.
        assertTrue(activity.isFinishing());

        ArticleActivity video = open("video-tour");
        // A video article uses the video web view with a VideoChromeClient instead.
        assertTrue(webView(video) instanceof VideoEnabledWebView);
        assertTrue(shadowOf(webView(video)).getWebChromeClient() instanceof VideoChromeClient);
    }

    @Test
    public void linksGoToTheirTargetAppOrFallback() {
        ArticleActivity activity = open("useful-links");
        WebView view = webView(activity);
        WebViewClient client = shadowOf(view).getWebViewClient();

        // A target=webview link is handled in the app: BlackWebViewActivity gets the URL, with the
        // target parameter removed, in its key_url extra.
        assertTrue(client.shouldOverrideUrlLoading(view, "http://www.example.com/help?target=webview"));
        Intent inApp = nextStarted(activity);
        assertEquals(BlackWebViewActivity.class.getName(), inApp.getComponent().getClassName());
        assertEquals("http://www.example.com/help", inApp.getStringExtra("key_url"));

        // Target matching ignores case here, and only target is stripped: ?target=BROWSER&topic=1
        // opens as ?topic=1.
        assertTrue(client.shouldOverrideUrlLoading(view, "http://www.example.com/forum?target=BROWSER&topic=1"));
        Intent browser = nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://www.example.com/forum?topic=1"), browser.getData());

        // An unknown target returns false, so the web view loads the link itself.
        assertFalse(client.shouldOverrideUrlLoading(view, "http://www.example.com/page?target=elsewhere"));

        // A non-web scheme goes unchanged to an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=com.example.notes"));
        assertEquals(Uri.parse("market://details?id=com.example.notes"), nextStarted(activity).getData());

        // No app takes the intent link; a browser takes its fallback URL.
        Intent fallback = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.example.com/warranty"));
        ResolveInfo browserApp = new ResolveInfo();
        browserApp.activityInfo = new ActivityInfo();
        browserApp.activityInfo.packageName = "com.example.browser";
        browserApp.activityInfo.name = "com.example.browser.Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(fallback, browserApp);
        // With activity checks on, starting an intent that no app resolves throws, so only the
        // registered browser can take the fallback URL.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(view,
                "intent://open/warranty#Intent;scheme=example;S.browser_fallback_url=http://www.example.com/warranty;end"));
        assertEquals(fallback.getData(), nextStarted(activity).getData());
        // With no semicolon after it, the fallback runs to the end of the link.
        assertTrue(client.shouldOverrideUrlLoading(view, "example://open?browser_fallback_url=http://www.example.com/warranty"));
        assertEquals(fallback.getData(), nextStarted(activity).getData());
    }
}
