/*
 * Turns a deep link string extra into a new task stack, with the startup screen at the bottom and
 * the target screen above it. The link is passed on under "started_from_deep_link" and
 * "deep_link", the extras MainActivity reads. A missing link, or one that does not match, starts
 * only the startup screen. The activity finishes itself in every case, so it never stays in the
 * stack.
 */
package com.pelrofen.mygalaxy.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.TaskStackBuilder;

import com.pelrofen.mygalaxy.R;

public class ParseDeepLinkActivity extends Activity {

    public static Intent newIntent(Context context, String deepLink) {
        Intent intent = new Intent(context, ParseDeepLinkActivity.class);
        // The key must match the one read in onCreate.
        intent.putExtra("extra_deep_link", deepLink);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String deepLink = getIntent().getStringExtra("extra_deep_link");
        if (deepLink == null) {
            // With no link, it simply opens the startup screen and closes.
            startActivity(new Intent(this, StartupActivity.class));
            finish();
        } else {
            Bundle bundle = new Bundle();
            bundle.putBoolean("started_from_deep_link", true);
            bundle.putString("deep_link", deepLink);

            // Build the back stack manually, starting with the startup screen.
            TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(this).addNextIntent(new Intent(this, StartupActivity.class));
            switch (deepLink) {
                case "/category":
                    taskStackBuilder.addNextIntent(new Intent(this, SelectCategoriesActivity.class).putExtras(bundle)).startActivities();
                    break;
                case "/profile":
                case "/support":
                case "/contact":
                    // All three links open MainActivity, which chooses the screen from the
                    // "deep_link" extra.
                    taskStackBuilder.addNextIntent(new Intent(this, MainActivity.class).putExtras(bundle)).startActivities();
                    break;

                case "/store":
                    // Opens the web view on the store finder URL from resources, with the same
                    // deep link extras attached.
                    taskStackBuilder.addNextIntent(WebViewActivity.createIntentForUrl(this, getString(R.string.store_finder_url)).putExtras(bundle)).startActivities();
                    break;

                case "/warranty":
                    taskStackBuilder.addNextIntent(new Intent(this, RegisterWarrantyActivity.class).putExtras(bundle)).startActivities();
                    break;

                default:
                    new StringBuilder("Unknown deep link: ").append(deepLink)
                            .append(". Falling back to main activity.");
                    // Unknown links open only the startup screen, without a task stack.
                    startActivity(new Intent(this, StartupActivity.class));
                    break;
            }
            // Finishes after any link, known or unknown.
            finish();
        }

    }

}
