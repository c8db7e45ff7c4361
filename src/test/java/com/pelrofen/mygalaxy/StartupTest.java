/*
 * Checks the way from application start to the first screen. One test reads the push settings
 * preferences and the tag set from r.a().j.g() after start-up. It then runs onCreate again with
 * notifications off, an operator name and the location permission. Others build RoadblockActivity
 * from a launcher intent and check which activity it starts for a push message extra, a view URI,
 * the server's roadblock setting and the network state, and the request it sends to the server.
 * The last test clicks each splash button and checks the view intent, the newest tracker hit and
 * the tag the click adds.
 */
package com.pelrofen.mygalaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.View;

import com.pelrofen.mygalaxy.activity.ArticleActivity;
import com.pelrofen.mygalaxy.activity.ParseDeepLinkActivity;
import com.pelrofen.mygalaxy.activity.RoadblockActivity;
import com.pelrofen.mygalaxy.activity.SplashSupportedActivity;
import com.pelrofen.mygalaxy.activity.SplashUnsupportedActivity;
import com.pelrofen.mygalaxy.activity.StartupActivity;
import com.pelrofen.mygalaxy.push.RichPushNotificationBuilder;
import com.pelrofen.mygalaxy.util.AppPreferences;
import com.pelrofen.mygalaxy.util.DeviceUtils;
import com.urbanairship.r;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.Set;

import backend.BackendServer;

/** The application's start, the launch screen with its roadblock rule, the splash screens. */
public class StartupTest extends AppTest {

    private static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).setClassName("com.pelrofen.mygalaxy", RoadblockActivity.class.getName());
    }

    /**
     * The push settings are read straight from this preferences file to check the flags that
     * start-up writes.
     */
    private static SharedPreferences pushSettings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("com.urbanairship.preferences", Context.MODE_PRIVATE);
    }

    private static View retryView(Activity activity) {
        return activity.findViewById(R.id.noInternetView);
    }

    @Test
    public void startSetsUpServicesPushSettingsAndDeviceTags() {
        MyGalaxyApplication app = MyGalaxyApplication.getInstance();
        // The network manager reports a connection, yet the network tag below is nonetwork,
        // because no operator name has been set yet.
        assertTrue(app.apiClient != null && app.getNetworkManager().isConnected() && app.getTracker() != null);
        assertTrue(r.a().j.a instanceof RichPushNotificationBuilder);
        assertTrue(pushSettings().getBoolean("com.urbanairship.push.USER_NOTIFICATIONS_ENABLED", false));
        Set<String> tags = r.a().j.g();
        // Formatting with DeviceUtils.formatDate at test time makes the expected tag match
        // whatever date format the app uses.
        String today = DeviceUtils.formatDate(System.currentTimeMillis());
        assertTrue(tags.toString(), tags.contains("profile_devicedata_appversion_1.0.0")
                && tags.contains("profile_devicedata_androidversion_" + Build.VERSION.RELEASE)
                && tags.contains("profile_devicedata_network_nonetwork")
                && tags.contains("profile_first_opened_" + today));

        // Without the location permission location updates stay off; the saved setting turns notifications off.
        assertFalse(pushSettings().getBoolean("com.urbanairship.location.LOCATION_UPDATES_ENABLED", true));

        AppPreferences.setNotificationsEnabled(false);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Some Net");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // onCreate runs again on the same instance to apply the new settings. The operator name
        // loses its space in the tag ("Some Net" becomes SomeNet), and it replaces nonetwork.
        app.onCreate();
        assertFalse(pushSettings().getBoolean("com.urbanairship.push.USER_NOTIFICATIONS_ENABLED", true));
        assertTrue(pushSettings().getBoolean("com.urbanairship.location.LOCATION_UPDATES_ENABLED", false));
        tags = r.a().j.g();
        assertTrue(tags.toString(), tags.contains("profile_devicedata_network_SomeNet")
                && !tags.contains("profile_devicedata_network_nonetwork"));
    }

    @Test
    public void launchScreenOpensStartupPushArticleOrDeepLink() {
        RoadblockActivity activity = Robolectric.buildActivity(RoadblockActivity.class, launcher()).setup().get();
        // With no extras or data, the launch screen opens StartupActivity and finishes itself.
        assertEquals(StartupActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The roadblock check sends the manufacturer and the app version as query parameters.
        String request = server.requests().get(0);
        assertTrue(request, request.startsWith("GET /api/roadblock?manufacturer=" + Build.MANUFACTURER)
                && request.contains("&app_version=1.0.0"));

        activity = Robolectric.buildActivity(RoadblockActivity.class, launcher().putExtra("EXTRA_DEEP_BUNDLE", "welcome")).setup().get();
        Intent next = nextStarted(activity);
        assertEquals(ArticleActivity.class.getName(), next.getComponent().getClassName());
        // The message id is passed on as ArticleActivity's rich push URL key.
        assertEquals("welcome", next.getStringExtra("com.urbanairship.richpush.URL_KEY"));

        Intent link = launcher().setAction(Intent.ACTION_VIEW).setData(Uri.parse("https://www.example.com/warranty"));
        next = nextStarted(Robolectric.buildActivity(RoadblockActivity.class, link).setup().get());
        assertEquals(ParseDeepLinkActivity.class.getName(), next.getComponent().getClassName());
        // Only the URI's path is forwarded, under extra_deep_link.
        assertEquals("/warranty", next.getStringExtra("extra_deep_link"));
    }

    @Test
    public void roadblockedDeviceGetsTheSplashOfItsSupport() {
        // A roadblock naming this device's model leads to the supported splash; one for another
        // model leads to the unsupported splash, even with a push message extra.
        server.setRoadblock(true, DeviceUtils.getDeviceModel());
        RoadblockActivity activity = Robolectric.buildActivity(RoadblockActivity.class, launcher()).setup().get();
        assertEquals(SplashSupportedActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        server.setRoadblock(true, "another-model");
        activity = Robolectric.buildActivity(RoadblockActivity.class, launcher().putExtra("EXTRA_DEEP_BUNDLE", "welcome")).setup().get();
        assertEquals(SplashUnsupportedActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void noConnectionShowsRetryViewAndTapRetries() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network, the retry view appears and no request is sent.
        shadowOf(cm).setActiveNetworkInfo(null);
        RoadblockActivity activity = Robolectric.buildActivity(RoadblockActivity.class, launcher()).setup().get();
        waitFor(() -> retryView(activity).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, activity.findViewById(R.id.roadblockProgress).getVisibility());
        assertTrue(server.requests().isEmpty());

        // Connected again but the server is down: the request fails and the retry view stays.
        shadowOf(cm).setActiveNetworkInfo(network);
        server.stop();
        // Hidden first, so that waiting for it to become visible again shows the retry ran and
        // failed.
        retryView(activity).setVisibility(View.GONE);
        retryView(activity).performClick();
        waitFor(() -> retryView(activity).getVisibility() == View.VISIBLE);
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Once a server is running again, the next tap gets through to StartupActivity.
        server = BackendServer.start(18085);
        retryView(activity).performClick();
        assertEquals(StartupActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void splashButtonsOpenTheirUrlsWithEventAndTag() {
        SplashSupportedActivity supported = Robolectric.buildActivity(SplashSupportedActivity.class).setup().get();
        supported.findViewById(R.id.membersButtonDownload).performClick();
        assertClick(supported, "splash_members_url", "SplashScreen_Supported", "DownloadCTA", "splash_screen_supported_click_download");
        assertTrue(r.a().j.g().contains("splash_screen_supported_view"));

        SplashUnsupportedActivity unsupported = Robolectric.buildActivity(SplashUnsupportedActivity.class).setup().get();
        assertTrue(r.a().j.g().contains("splash_screen_unsupported_view"));
        // Each row holds the view id name, the URL string resource, the tracker label and the tag
        // suffix.
        String[][] buttons = {
                {"supportButtonSignUp", "splash_signup_url", "EmailCTA", "email"},
                {"supportButtonGetSupport", "splash_support_url", "SupportCTA", "support"},
                {"supportButtonFB", "splash_facebook_url", "FacebookCTA", "facebook"},
                {"supportButtonTW", "splash_twitter_url", "TwitterCTA", "twitter"},
                {"supportButtonIG", "splash_instagram_url", "InstaCTA", "insta"},
                {"supportButtonYT", "splash_youtube_url", "YoutubeCTA", "youtube"}};
        for (String[] button : buttons) {
            unsupported.findViewById(id("id", button[0])).performClick();
            assertClick(unsupported, button[1], "SplashScreen_Unsupported", button[2], "splash_screen_unsupported_click_" + button[3]);
        }
    }

    /**
     * Looks a resource up by name so the table can hold names instead of R fields; getIdentifier
     * returns 0 when nothing matches.
     */
    private static int id(String type, String name) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, type, "com.pelrofen.mygalaxy");
    }

    /**
     * Reads only the newest started intent and the newest tracker hit, so it must run right after
     * each click. The hit must read category/Click/label, and the tag must be in the set from
     * r.a().j.g().
     */
    private static void assertClick(Activity activity, String url, String category, String label, String tag) {
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(activity.getString(id("string", url)), opened.getDataString());
        List<Map<String, String>> hits = MyGalaxyApplication.getInstance().getTracker().getHits();
        Map<String, String> hit = hits.get(hits.size() - 1);
        assertEquals(category + "/Click/" + label, hit.get("category") + "/" + hit.get("action") + "/" + hit.get("label"));
        assertTrue(tag, r.a().j.g().contains(tag));
    }
}
