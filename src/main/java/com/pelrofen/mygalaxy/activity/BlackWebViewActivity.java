package com.pelrofen.mygalaxy.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.pelrofen.mygalaxy.R;

/**
 * Web view screen with a black toolbar, white back button and no title, plus a menu action that
 * opens the current page outside the app.
 */
public class BlackWebViewActivity extends WebViewActivity {

    /**
     * The URL travels under the "key_url" extra, so the parent activity has to read that same key.
     */
    public static Intent newIntent(Context context, String url) {
        Intent intent = new Intent(context, BlackWebViewActivity.class);
        intent.putExtra("key_url", url);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Toolbar styling is skipped when getSupportActionBar() returns null, and the toolbar is then left as
        // the parent set it up.
        if (getSupportActionBar() != null) {
            setBackButtonColor(R.color.white);
            showTitle(0);
            toolbar.setBackgroundColor(getResources().getColor(R.color.black));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.action_open_external, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean isHandled = false;
        if (item.getItemId() == R.id.action_open) {
            // Hands webView's current URL to whichever app handles ACTION_VIEW for it.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webView.getUrl())));
            isHandled = true;
        } else {
            isHandled = super.onOptionsItemSelected(item);
        }
        return isHandled;
    }

}
