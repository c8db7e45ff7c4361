/*
 * Runs the app without a device and walks its screens as a user would. It starts the backend on a
 * fixed port and builds RoadblockActivity from a launcher intent. That intent becomes a view
 * intent when a path property is set, and gets a message id extra once the id can be looked up. It
 * then pumps the main looper while polling for the next started activity and builds that activity,
 * hop after hop. The walk ends on a timeout, on an intent with no component, or after ten hops,
 * and the last window's view tree is dumped as indented text.
 */
package com.pelrofen.mygalaxy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrofen.mygalaxy.activity.RoadblockActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/**
 * The start harness, not a test of the suite: it does the host's part. It starts the backend
 * replacement, lets Robolectric boot MyGalaxyApplication, launches the launcher activity (with
 * -Dpath=/deep/link or -Dmessage=<push message id>), follows each screen it opens and prints what
 * the last one shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        BackendServer.start(18085);
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setClassName("com.pelrofen.mygalaxy", RoadblockActivity.class.getName());
        // The property is appended to a fixed web origin, so -Dpath must begin with a slash.
        if (System.getProperty("path") != null) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse("https://www.example.com" + System.getProperty("path")));
        }
        if (System.getProperty("message") != null) {
            // As the push service does before it shows a push: the inbox holding the message.
            com.urbanairship.r.a().k_2.a(true, null);
            // Tries up to 100 times, 50 ms apart, until r.a().k_2.c().a(id) is non-null; if it
            // never is, the launch goes ahead anyway.
            for (int tick = 0; tick < 100 && com.urbanairship.r.a().k_2.c().a(System.getProperty("message")) == null; tick++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            intent.putExtra("EXTRA_DEEP_BUNDLE", System.getProperty("message"));
        }
        Activity activity = Robolectric.buildActivity(RoadblockActivity.class, intent).setup().get();
        // At most ten screens are followed, which bounds the walk if screens keep starting one
        // another.
        for (int step = 0; step < 10; step++) {
            System.out.println("== " + activity.getClass().getSimpleName());
            Intent next = null;
            // Each hop waits through up to 100 rounds, each a 50 ms real sleep plus 50 ms of
            // looper time.
            for (int tick = 0; tick < 100 && next == null; tick++) {
                shadowOf(Looper.getMainLooper()).idle();
                next = shadowOf(activity).getNextStartedActivity();
                if (next == null) {
                    Thread.sleep(50);
                    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
                }
            }
            // An intent with no component, such as a permission request or a URL handed to another
            // app, ends the walk.
            if (next == null || next.getComponent() == null) {
                break;
            }
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            activity = Robolectric.buildActivity(type, next).setup().get();
        }
        print(activity.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // A view that is not visible is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // EditText is itself a TextView, so it is tested first; other clickable text views
            // count as buttons.
            String kind = view instanceof EditText ? "field" : view.isClickable() ? "button" : "text";
            // An empty field shows its hint in parentheses; other views show their text, and empty
            // results are not printed.
            CharSequence shown = text.getText().length() > 0 || !(view instanceof EditText) ? text.getText() : "(" + text.getHint() + ")";
            if (shown != null && shown.length() > 0) {
                System.out.println(indent + kind + ": " + shown);
            }
        }
        if (view instanceof WebView && ((WebView) view).getUrl() != null) {
            System.out.println(indent + "page: " + ((WebView) view).getUrl());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), indent + "  ");
            }
        }
    }
}
