/*
 * Shows one rich push message in a WebView, found by the URL passed in the intent extra. If no
 * message matches, it starts StartupActivity and finishes. Video articles use the video-capable
 * WebView with a VideoChromeClient that switches window flags and the action bar for fullscreen;
 * other articles use the rich push message view. The page fades in once loaded, while a load error
 * hides it and animates an error image. Tapped links are sent to BlackWebViewActivity, the browser
 * or an ACTION_VIEW intent. The toolbar offers up navigation, favouriting and sharing.
 */
package com.pelrofen.mygalaxy.activity;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrofen.mygalaxy.R;
import com.pelrofen.mygalaxy.model.Favourite;
import com.pelrofen.mygalaxy.util.AnalyticsTracker;
import com.pelrofen.mygalaxy.util.AppPreferences;
import com.pelrofen.mygalaxy.util.QueryString;
import com.pelrofen.mygalaxy.util.SubscriptionToggle;
import com.pelrofen.mygalaxy.view.MyGalaxyProgressView;
import com.pelrofen.mygalaxy.view.VideoChromeClient;
import com.pelrofen.mygalaxy.view.VideoEnabledWebView;
import com.urbanairship.r;
import com.urbanairship.widget.RichPushMessageWebView;
import com.urbanairship.widget.UAWebView;

import java.net.URI;
import java.net.URISyntaxException;

public class ArticleActivity extends ToolbarActivity {
    public static final String CLASS_NAME = ArticleActivity.class.getName();
    View errorView;
    Favourite article;
    WebView webView;
    private WebViewClient webViewClient;
    private View nonVideoLayout;
    private ViewGroup videoLayout;

    MyGalaxyProgressView progressView;

    private MenuItem favouriteMenuItem;

    /**
     * The extra key must match the one onCreate reads back. The URL is both the article's
     * seen-marker and the key used to look up its message.
     */
    public static Intent createIntent(Context context, String url) {
        Intent intent = new Intent(context, ArticleActivity.class);
        intent.putExtra("com.urbanairship.richpush.URL_KEY", url);
        return intent;
    }

    /**
     * False when no message was found, so a missing article is treated as a non-video one.
     */
    private boolean isVideoArticle() {
        return article != null && article.video;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_article);
        setupToolbar();

        if (getSupportActionBar() != null) {
            setBackButtonColor(R.color.white);
            showTitle(0);
            toolbar.setBackgroundColor(getResources().getColor(R.color.black));
        }

        // The same URL is recorded as seen and then used to look up the rich push message that
        // becomes the article.
        String url = getIntent().getStringExtra("com.urbanairship.richpush.URL_KEY");
        AppPreferences.addSeenArticle(url);

        com.urbanairship.richpush.c_2 richPushMessage = r.a().k_2.c().a(url);
        if (richPushMessage != null) {
            article = new Favourite(richPushMessage);
        } else {
            startActivity(new Intent(this, StartupActivity.class));
            finish();
        }

        progressView = (MyGalaxyProgressView) findViewById(R.id.progress_bar);
        nonVideoLayout = findViewById(R.id.non_video_layout);
        videoLayout = (ViewGroup) findViewById(R.id.video_layout);

        // The layout holds both web views; only the one picked here is set up and used by the rest
        // of the activity.
        if (isVideoArticle()) {
            webView = (VideoEnabledWebView) findViewById(R.id.video_enabled_web_view);
        } else {
            webView = (RichPushMessageWebView) findViewById(R.id.message_view);
        }

        errorView = findViewById(R.id.error_view);
        errorHeader = (TextView) findViewById(R.id.error_header);
        errorBody = (TextView) findViewById(R.id.error_body);
        errorImage = (ImageView) findViewById(R.id.error_image);

        View divider_line = findViewById(R.id.toolbar_divider);
        divider_line.setVisibility(View.GONE);

        progressView.show();
        webView.setVisibility(View.VISIBLE);
        webView.getSettings().setJavaScriptEnabled(true);
        // Starts the web view fully transparent so that onPageFinished can fade it in. The fade
        // uses View.animate(), which needs API 12, so older devices hide the view instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            webView.setAlpha(0f);
        } else {
            webView.setVisibility(View.INVISIBLE);
        }

        // The error view gets the no-connection text and wifi image in advance, ready for
        // onReceivedError.
        errorHeader.setText(getString(R.string.no_connection_error_header));
        errorBody.setText(getString(R.string.no_connection_error_body));
        errorImage.setImageResource(R.drawable.ic_nointernet_wifi);

        // With a connected network pages load normally. Offline, the web view uses cached content
        // even when it is stale, so a page read before can still appear.
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null && cm.getActiveNetworkInfo() != null && cm.getActiveNetworkInfo().isConnected()) {
            webView.getSettings().setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }

        if (isVideoArticle()) {
            View loadingViewHolder = getLayoutInflater().inflate(R.layout.view_loading_video, null);
            // The chrome client moves the video between nonVideoLayout and videoLayout and shows
            // loadingViewHolder while a video loads.
            VideoChromeClient webChromeClient = new VideoChromeClient(nonVideoLayout, videoLayout, loadingViewHolder, (VideoEnabledWebView) webView);

            final ArticleActivity activity = this;
            webChromeClient.fullscreenListener = new VideoChromeClient.FullscreenListener() {
                @Override
                public void onFullscreenChanged(boolean fullscreen) {
                    // Entering fullscreen sets FLAG_FULLSCREEN and FLAG_KEEP_SCREEN_ON and hides
                    // the action bar. The last setSystemUiVisibility call replaces the low-profile
                    // flag with hidden navigation and status bars. Leaving fullscreen clears both
                    // window flags, restores visible system UI and shows the bar again.
                    if (fullscreen) {
                        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
                        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                        attrs.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                        activity.getWindow().setAttributes(attrs);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LOW_PROFILE);
                        }
                        activity.getSupportActionBar().hide();
                        activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN);

                    } else {
                        WindowManager.LayoutParams attrs = activity.getWindow().getAttributes();
                        attrs.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                        attrs.flags &= ~WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
                        activity.getWindow().setAttributes(attrs);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                            activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                        }
                        activity.getSupportActionBar().show();

                    }
                }
            };
            webView.setWebChromeClient(webChromeClient);
        }

        webViewClient = new com.urbanairship.widget.a_2() {

            // State shared by this client's callbacks. Once errorReceived is set, nothing here
            // clears it, so later page loads keep the error view up.
            private boolean errorReceived = false;
            private boolean loading = false;


            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                loading = false;
                super.onPageStarted(view, url, favicon);
            }

            // Reveals the page only when no error has been reported. The view fades to full
            // opacity over 200 ms after a 200 ms delay, and passing a null listener clears any
            // listener left from an earlier animation.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (!loading && !errorReceived) {
                    progressView.hide();
                    webView.setVisibility(View.VISIBLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                        webView.animate().alpha(1f).setDuration(200).setListener(null).setStartDelay(200);
                    }
                } else {
                    errorReceived = true;
                }
            }

            // On a load error the progress bar is hidden and the web view is removed from the
            // layout, so only the error view remains.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                errorReceived = true;

                new StringBuilder("error message ").append(errorCode).append(" ").append(description);

                progressView.hide();
                webView.setVisibility(View.GONE);

                errorView.setVisibility(View.VISIBLE);

                // Two-step animation: the wifi image scales out after a 500 ms offset, then
                // onAnimationEnd swaps in the sad-face image and scales it in.
                Animation exitAnimation = AnimationUtils.loadAnimation(ArticleActivity.this, R.anim.scale_out);
                exitAnimation.setStartOffset(500);
                final Animation entryAnimation = AnimationUtils.loadAnimation(ArticleActivity.this, R.anim.scale_in);
                exitAnimation.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        errorImage.setImageResource(R.drawable.ic_nointernet_sadface);
                        errorImage.startAnimation(entryAnimation);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                errorImage.startAnimation(exitAnimation);
            }

            // A link with a target parameter is rebuilt through QueryString with target set to
            // null and routed by the lower-cased value. For example, target=Browser becomes
            // browser and opens the browser, webview opens BlackWebViewActivity, and any other
            // value returns false so the web view loads the link itself.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                Uri uri = Uri.parse(url);
                String target = uri.getQueryParameter("target");

                if (target != null) {
                    target = target.toLowerCase();
                    String newUrl = "";
                    try {
                        URI originalUri = new URI(url);

                        QueryString queryString = QueryString.parseUri(originalUri);
                        queryString.addParam("target", null, false);

                        newUrl = queryString.toUri(originalUri, QueryString.QuerySeparator.AMPERSAND).toString();
                    } catch (URISyntaxException e) {
                        e.printStackTrace();
                    }

                    // If the URI could not be parsed, newUrl stays empty and the link falls
                    // through to the generic handling below.
                    if (!newUrl.isEmpty()) {
                        switch (target) {
                            case "webview":
                                startActivity(BlackWebViewActivity.newIntent(view.getContext(), newUrl));
                                return true;
                            case "browser":
                                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(newUrl)));
                                return true;
                            default:
                                return false;
                        }
                    }
                }

                // Any other non-null URL, http links included, is offered to an ACTION_VIEW
                // intent. The method returns true whether or not that succeeds, so the web view
                // never loads such links itself.
                if (url != null) {
                    try {
                        Context context = view.getContext();
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        context.startActivity(intent);
                    } catch (Exception e) {
                        if (e instanceof ActivityNotFoundException) {
                            if (url.contains("browser_fallback_url=")) {
                                // Takes the text between the last browser_fallback_url= and the
                                // last semicolon, or the end when no semicolon follows it; 21 is
                                // the length of that marker.
                                int fallbackStart = url.lastIndexOf("browser_fallback_url=") + 21;
                                int fallbackEnd = url.lastIndexOf(";");
                                // Example: for a URL ending in browser_fallback_url=X;end, the
                                // start index lands just after the marker and the last semicolon
                                // ends the text, giving X. With no semicolon after the marker, the
                                // rest of the URL is taken.
                                String fallback_url = url.substring(fallbackStart, fallbackEnd < fallbackStart ? url.length() : fallbackEnd);
                                try {
                                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallback_url)));
                                } catch (Exception x) {
                                    x.printStackTrace();
                                }
                            } else {
                                // Without a fallback, the base class gets the URL. Its result is
                                // ignored and true is still returned.
                                super.shouldOverrideUrlLoading(view, url);
                            }

                        }
                    }
                    return true;
                }

                return false;
            }
        };

        webView.setWebViewClient(webViewClient);
        // The message loads one second after onCreate. When no article was found, nothing is
        // loaded.
        webView.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (article != null) {
                    ((UAWebView) webView).a(article.message);
                }
            }
        }, 1000);

        // The menu usually does not exist yet, so this does nothing until onCreateOptionsMenu sets
        // favouriteMenuItem; onPrepareOptionsMenu repeats the call then.
        updateFavouriteIcon();
    }

    /**
     * Shows the filled heart when the article's id is subscribed, otherwise the outline heart.
     */
    private void updateFavouriteIcon() {
        if (favouriteMenuItem != null && article != null) {
            favouriteMenuItem.setIcon(SubscriptionToggle.isSubscribed(article.id) ? R.drawable.ic_feed_b_heart : R.drawable.ic_feed_w_heart);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.action_article, menu);
        favouriteMenuItem = menu.findItem(R.id.action_favourite);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        updateFavouriteIcon();
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent intent;
        switch (item.getItemId()) {
            // Up rebuilds the parent back stack when the system says the task must be recreated.
            // Otherwise the activity finishes and starts MainActivity with no transition animation
            // in either direction.
            case android.R.id.home:
                intent = NavUtils.getParentActivityIntent(this);
                if (NavUtils.shouldUpRecreateTask(this, intent)) {
                    TaskStackBuilder.create(this).addNextIntentWithParentStack(intent).startActivities();
                } else {
                    finish();
                    intent = new Intent(this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                }
                break;

            case R.id.action_favourite:
                // Toggles the subscription first, so the icon refresh shows the new state.
                SubscriptionToggle.toggleSubscription(article);
                updateFavouriteIcon();
                AnalyticsTracker.trackTaskbarSave();
                break;

            case R.id.action_share:
                intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                // Shares the article's share URL as plain text through the system chooser of
                // ACTION_SEND handlers.
                intent.putExtra(Intent.EXTRA_TEXT, article.shareUrl);
                intent.setType("text/plain");
                startActivity(intent);
                AnalyticsTracker.trackTaskbarShare();
                break;

            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        // The web view is paused and resumed together with the activity; the null check covers a
        // web view that was never set.
        super.onPause();
        if (webView != null) {
            webView.onPause();
            webView.removeCallbacks(null);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (webView != null) {
            webView.onResume();
        }
    }

    /**
     * Assigned in onCreate and used later by the web view client's error handling.
     */
    private TextView errorHeader;
    private TextView errorBody;
    ImageView errorImage;

}
