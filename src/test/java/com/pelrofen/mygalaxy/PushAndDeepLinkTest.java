/*
 * Checks two ways into the app with Robolectric: deep-link paths handed to ParseDeepLinkActivity,
 * and notifications built by the factory found at r.a().j.a. The deep-link test builds one router
 * activity per path, collects the intents it started and expects StartupActivity first, then the
 * target screen with its extras. The push tests first call refreshInbox, then build notifications
 * from hand-made PushMessage bundles through push. They read the badge from the last broadcast and
 * the tap target from each notification's content PendingIntent. In these tests each push call
 * raises the badge by one, even when no notification comes back, so the badge checks depend on
 * call order.
 */
package com.pelrofen.mygalaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.pelrofen.mygalaxy.activity.MainActivity;
import com.pelrofen.mygalaxy.activity.ParseDeepLinkActivity;
import com.pelrofen.mygalaxy.activity.RegisterWarrantyActivity;
import com.pelrofen.mygalaxy.activity.RoadblockActivity;
import com.pelrofen.mygalaxy.activity.SelectCategoriesActivity;
import com.pelrofen.mygalaxy.activity.StartupActivity;
import com.pelrofen.mygalaxy.activity.WebViewActivity;
import com.pelrofen.mygalaxy.util.AppPreferences;
import com.urbanairship.push.PushMessage;
import com.urbanairship.push.a.e;
import com.urbanairship.r;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Deep links routed by ParseDeepLinkActivity, and the rich push notification. */
public class PushAndDeepLinkTest extends AppTest {

    /**
     * Gives each test a new directory that is removed afterwards; the picture file for the
     * big-picture case is written there.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void deepLinksOpenTheirScreensOverStartup() {
        // Each row pairs a path with the screen expected after StartupActivity; a null screen
        // means only StartupActivity is started, as for an unknown path or no path at all.
        Object[][] links = {
                {"/category", SelectCategoriesActivity.class}, {"/profile", MainActivity.class},
                {"/support", MainActivity.class}, {"/contact", MainActivity.class},
                {"/store", WebViewActivity.class}, {"/warranty", RegisterWarrantyActivity.class},
                {"/other", null}, {null, null}};
        for (Object[] link : links) {
            Intent intent = ParseDeepLinkActivity.newIntent(RuntimeEnvironment.getApplication(), (String) link[0]);
            Activity router = Robolectric.buildActivity(ParseDeepLinkActivity.class, intent).setup().get();
            assertTrue(router.isFinishing());
            List<Intent> started = new ArrayList<>();
            // Robolectric's getNextStartedActivity hands back the most recent start first, so
            // inserting at index 0 puts the intents back in launch order, with StartupActivity at
            // index 0.
            for (Intent next; (next = shadowOf(router).getNextStartedActivity()) != null; ) {
                started.add(0, next);
            }
            assertEquals(StartupActivity.class.getName(), started.get(0).getComponent().getClassName());
            // For example, "/store" gives two starts (StartupActivity, then WebViewActivity),
            // while "/other" and null give one.
            assertEquals(link[1] == null ? 1 : 2, started.size());
            if (link[1] == null) {
                continue;
            }
            Intent screen = started.get(1);
            assertEquals(((Class<?>) link[1]).getName(), screen.getComponent().getClassName());
            assertTrue(screen.getBooleanExtra("started_from_deep_link", false));
            assertEquals(link[0], screen.getStringExtra("deep_link"));
            // link[0] cannot be null here, because the only row with a null path also has a null
            // screen and was skipped above.
            if (link[0].equals("/store")) {
                assertEquals(router.getString(R.string.store_finder_url), screen.getStringExtra("key_url"));
            }
        }
    }

    /**
     * Passes r.a().k_2.a a callback that records that it ran and its boolean result, waits until
     * it has run, then requires the result to be true. The two-slot array lets the lambda write
     * both values, since captured locals must be effectively final.
     */
    private void refreshInbox() {
        boolean[] done = new boolean[2];
        r.a().k_2.a(true, success -> {
            done[0] = true;
            done[1] = success;
        });
        waitFor(() -> done[0]);
        assertTrue(done[1]);
    }

    /**
     * Calls the factory directly instead of going through a real delivery, so the notification
     * comes back to the test. The bundle carries the message id, the alert text and the
     * notification flag, and big_picture is added only when a picture is given. The result can be
     * null, as the rule test expects for an empty alert or with notifications turned off.
     */
    private static Notification push(String id, String alert, String picture) {
        Bundle data = new Bundle();
        data.putString("_uamid", id);
        data.putString("com.urbanairship.push.ALERT", alert);
        data.putString("notification", "true");
        if (picture != null) {
            data.putString("big_picture", picture);
        }
        e factory = r.a().j.a;
        return factory.a(new PushMessage(data), factory.a());
    }

    /**
     * Takes the newest broadcast the application sent, checks that it is a badge update aimed at
     * RoadblockActivity, and returns its count, or -1 if the extra is missing.
     */
    private static int lastBadge() {
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent badge = sent.get(sent.size() - 1);
        assertEquals("android.intent.action.BADGE_COUNT_UPDATE", badge.getAction());
        assertEquals(RoadblockActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));
        return badge.getIntExtra("badge_count", -1);
    }

    /**
     * getSavedIntents lists the intents stored in the content PendingIntent; callers check the
     * last one, which must point at RoadblockActivity.
     */
    private static List<Intent> opened(Notification notification) {
        return Arrays.asList(shadowOf(notification.contentIntent).getSavedIntents());
    }

    @Test
    public void richPushShowsBigTextNotificationsOpeningTheirArticles() {
        // refreshInbox must succeed first; the rule test shows that an id such as "missing" gets a
        // notification with no content intent.
        refreshInbox();
        Notification notification = push("welcome", "News for you", null);
        // The first push in a test shows badge 1.
        assertEquals(1, lastBadge());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.app_name),
                notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("News for you", notification.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        Notification next = push("camera-tips", "Tips", null);
        // Each notification still opens its own message after the next one.
        for (Object[] shown : new Object[][] {{notification, "welcome"}, {next, "camera-tips"}}) {
            List<Intent> intents = opened((Notification) shown[0]);
            Intent roadblock = intents.get(intents.size() - 1);
            assertEquals(RoadblockActivity.class.getName(), roadblock.getComponent().getClassName());
            // EXTRA_DEEP_BUNDLE carries the message id; StartupTest shows RoadblockActivity
            // turning that extra into an ArticleActivity start.
            assertEquals(shown[1], roadblock.getStringExtra("EXTRA_DEEP_BUNDLE"));
        }
    }

    @Test
    public void richPushRulesForBadgeSettingAlertAndPicture() throws Exception {
        refreshInbox();
        // No notification for an empty alert or with notifications off, but the badge still counts.
        assertNull(push("welcome", "", null));
        // The badge rises even though no notification was returned.
        assertEquals(1, lastBadge());
        AppPreferences.setNotificationsEnabled(false);
        assertNull(push("welcome", "News", null));
        assertEquals(2, lastBadge());
        // Turned back on so that the remaining pushes produce notifications.
        AppPreferences.setNotificationsEnabled(true);

        // A message the inbox does not hold gets a plain notification that opens nothing.
        Notification unknown = push("missing", "Hello", null);
        assertNull(unknown.contentIntent);
        assertEquals("Hello", unknown.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());

        // A picture that loads gives the big picture; one that does not falls back to big text.
        File picture = folder.newFile("picture.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // An 8x8 PNG written to a local file gives a picture URI that loads without any
            // server.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Notification big = push("night-mode", "Look", picture.toURI().toString());
        assertEquals(Notification.BigPictureStyle.class.getName(), big.extras.getString(Notification.EXTRA_TEMPLATE));
        // Besides the platform big-picture template, the expanded view must use the app's own rich
        // push layout.
        assertEquals(R.layout.view_rich_push_message, big.bigContentView.getLayoutId());
        assertEquals("night-mode", opened(big).get(opened(big).size() - 1).getStringExtra("EXTRA_DEEP_BUNDLE"));

        // This picture is expected not to load, so the builder has to fall back to big text and
        // still set a large icon.
        Notification fallback = push("night-mode", "Look again", "http://127.0.0.1:18085/images/none.png");
        assertEquals("Look again", fallback.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
        assertNotNull(fallback.extras.getParcelable(Notification.EXTRA_LARGE_ICON));
        // The earlier picture's expanded view is not carried over to a later notification.
        assertTrue(fallback.bigContentView == null || fallback.bigContentView.getLayoutId() != R.layout.view_rich_push_message);
        // Five push calls in this test, two of them without a notification, bring the badge to 5.
        assertEquals(5, lastBadge());
    }
}
