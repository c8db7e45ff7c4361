/*
 * Full-screen web viewer started through createIntentForUrl or createIntentForRawResource, which
 * put either a URL or a raw resource id into the intent. onCreate sets up the toolbar, reads
 * whichever extra is present, and starts with the spinner showing and the page hidden. It then
 * installs a WebViewClient that fades the page in when loading finishes, or swaps to an animated
 * no-connection view on an error. Once that client has shown an error, it ignores later finish and
 * error callbacks. onPause and onResume pass through to the WebView.
 */
package com.pelrofen.mygalaxy.activity;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrofen.mygalaxy.R;
import com.pelrofen.mygalaxy.view.MyGalaxyProgressView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Activity that shows a web page loaded either from a URL or from a raw HTML resource.
 */
public class WebViewActivity extends ToolbarActivity {
    public static final String TAG = WebViewActivity.class.getName();

    /**
     * Intent extra keys. KEY_URL takes precedence in onCreate when both are present.
     */
    private static final String KEY_RES = "key_res";
    private static final String KEY_URL = "key_url";

    /**
     * Only one of htmlData and url is set, depending on which extra the intent carried; url stays
     * null for raw-resource pages.
     */
    private String htmlData;
    protected String url;

    MyGalaxyProgressView progressBar;
    protected WebView webView;
    View errorView;
    ImageView errorImage;
    private TextView errorHeader;
    private TextView errorBody;

    public static Intent createIntentForRawResource(Context context, int rawResource) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(KEY_RES, rawResource);
        return intent;
    }

    public static Intent createIntentForUrl(Context context, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(KEY_URL, url);
        return intent;
    }

    /**
     * Reads the resource line by line and adds '\n' after each line. Lines "a" and "b" therefore
     * give "a\nb\n", and an empty resource gives "". Returns null if reading throws an
     * IOException.
     */
    private static String readRawResource(Context context, int id) {
        InputStream inputStream = context.getResources().openRawResource(id);
        InputStreamReader inputreader = new InputStreamReader(inputStream);
        BufferedReader buffreader = new BufferedReader(inputreader);
        String line;
        StringBuilder text = new StringBuilder();
        String result = null;

        try (buffreader) {
            while (( line = buffreader.readLine()) != null) {
                text.append(line);
                text.append('\n');
            }
            result = text.toString();
        } catch (IOException ignored){ }

        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        setupToolbar();

        // setBackButtonColor dereferences the action bar, so it is only called once setupToolbar
        // has produced one.
        if (getSupportActionBar() != null) {
            setBackButtonColor(R.color.black);
        }

        Intent intent = getIntent();
        if (intent.hasExtra(KEY_URL)) {
            url = intent.getStringExtra(KEY_URL);
        } else {
            // If the intent has neither extra, resId falls back to 0.
            int resId = intent.getIntExtra(KEY_RES, 0);
            htmlData = readRawResource(this, resId);
        }

        progressBar = (MyGalaxyProgressView) findViewById(R.id.progress_bar);
        webView = (WebView) findViewById(R.id.web_view);
        errorView = findViewById(R.id.error_view);
        errorHeader = (TextView) findViewById(R.id.error_header);
        errorBody = (TextView) findViewById(R.id.error_body);
        errorImage = (ImageView) findViewById(R.id.error_image);

        // start in a loading state
        progressBar.show();
        // setAlpha and animate() need API 12 (HONEYCOMB_MR1). Newer devices hide the page with
        // alpha 0 so it can fade in later; older ones make it invisible.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            webView.setAlpha(0f);
        } else {
            webView.setVisibility(View.INVISIBLE);
        }

        // set up the error view
        errorHeader.setText(getString(R.string.no_connection_error_header));
        errorBody.setText(getString(R.string.no_connection_error_body));
        errorImage.setImageResource(R.drawable.ic_nointernet_wifi);

        webView.setWebViewClient(new WebViewClient() {

            // Shared by all three callbacks. After an error screen has been shown, onPageFinished
            // no longer reveals the page and later errors are ignored, because WebView also
            // reports a finished page after a failed load.
            private boolean errorReported = false;

            @Override
            public final void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                if (!errorReported) {
                    progressBar.hide();
                    // Needed for the pre-API-12 path. On newer devices the view is already visible
                    // at alpha 0, and the fade below makes it show.
                    webView.setVisibility(View.VISIBLE);

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
                        // Waits 200 ms, then fades to full opacity over 200 ms. The null listener
                        // clears any listener left from an earlier animation.
                        webView.animate().alpha(1f).setDuration(200).setListener(null).setStartDelay(200);
                    }
                }
            }

            @Override
            public final void onReceivedError(WebView view, int errorCode, String description,
                                           String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);

                if (!errorReported) {
                    progressBar.hide();
                    webView.setVisibility(View.GONE);
                    // Swaps to the error view. The wifi image scales out after a 500 ms offset;
                    // when that animation ends, the image becomes the sad face and scales back in.
                    errorView.setVisibility(View.VISIBLE);
                    final Animation scaleOutAnim = AnimationUtils.loadAnimation(WebViewActivity.this,
                            R.anim.scale_out);
                    scaleOutAnim.setStartOffset(500);
                    final Animation scaleInAnim = AnimationUtils.loadAnimation(WebViewActivity.this,
                            R.anim.scale_in);

                    scaleOutAnim.setAnimationListener(new Animation.AnimationListener() {
                        @Override
                        public final void onAnimationStart(Animation animation) {

                        }

                        @Override
                        public final void onAnimationRepeat(Animation animation) {

                        }

                        @Override
                        public final void onAnimationEnd(Animation animation) {
                            errorImage.setImageResource(R.drawable.ic_nointernet_sadface);
                            errorImage.startAnimation(scaleInAnim);
                        }
                    });
                    errorImage.startAnimation(scaleOutAnim);

                    errorReported = true;
                }
            }

            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public final void onReceivedHttpError(WebView view, WebResourceRequest request,
                                               WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);

                // Only reacts when the failing request URL exactly matches the loaded url. HTTP
                // errors on sub-resources such as images or scripts, and every error on raw-HTML
                // pages (url is null), leave the page alone. This callback exists only from API
                // 21.
                if (url != null && url.equals(request.getUrl().toString())) {
                    if (!errorReported) {
                        progressBar.hide();
                        webView.setVisibility(View.GONE);
                        errorView.setVisibility(View.VISIBLE);
                        final Animation scaleOutAnim = AnimationUtils.loadAnimation(
                                WebViewActivity.this, R.anim.scale_out);
                        scaleOutAnim.setStartOffset(500);
                        final Animation scaleInAnim = AnimationUtils.loadAnimation(
                                WebViewActivity.this, R.anim.scale_in);

                        scaleOutAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public final void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public final void onAnimationRepeat(Animation animation) {

                            }

                            @Override
                            public final void onAnimationEnd(Animation animation) {
                                errorImage.setImageResource(R.drawable.ic_nointernet_sadface);
                                errorImage.startAnimation(scaleInAnim);
                            }
                        });
                        errorImage.startAnimation(scaleOutAnim);

                        errorReported = true;
                    }
                }
            }
        });

        WebSettings myWebSettings = webView.getSettings();
        // The loaded pages may rely on JavaScript and DOM storage, and both are off by default in
        // a WebView.
        myWebSettings.setJavaScriptEnabled(true);
        myWebSettings.setDomStorageEnabled(true);

        if (url != null) {
            webView.loadUrl(url);
        } else {
            // Raw HTML is passed as UTF-8 text/html, matching the declared encoding argument.
            webView.loadData(htmlData, "text/html; charset=utf-8", "UTF-8");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // pause the web view and drop its pending callbacks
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

}
