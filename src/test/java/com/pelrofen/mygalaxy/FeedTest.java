/*
 * Tests the main feed: the inbox served by the test server is split into Latest, Learn and Support
 * tabs, each a RecyclerView whose InboxAdapter messages are read directly. openFeed must run first
 * in each test, because it sets the activity and feed fields that every other helper reads. Tiles
 * are fetched by adapter position after idling the looper until a holder is bound, and images are
 * compared by the resource they were created from. The last two tests replace the server's inbox
 * to cover the empty-inbox retry and the ordering, expiry and type rules.
 */
package com.pelrofen.mygalaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrofen.mygalaxy.activity.ArticleActivity;
import com.pelrofen.mygalaxy.activity.MainActivity;
import com.pelrofen.mygalaxy.adapter.InboxAdapter;
import com.pelrofen.mygalaxy.fragment.MyGalaxyFragment;
import com.pelrofen.mygalaxy.model.Favourite;
import com.pelrofen.mygalaxy.util.AppPreferences;
import com.urbanairship.r;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The feed's tabs, tiles, favourite count and empty-inbox retry; the inbox ordering and expiry rules. */
public class FeedTest extends AppTest {

    /**
     * Set by openFeed; null until then, so the helpers fail if called before it.
     */
    private MainActivity activity;
    private MyGalaxyFragment feed;

    /**
     * Robolectric runs posted work between lifecycle steps (a device does not): holding the push
     * stand-in's channel id, which its inbox fetch reads, keeps the inbox back until the screen shows.
     */
    static <T extends Activity> T startHoldingInbox(Class<T> type, Intent intent) {
        // The r.a().j object stays locked for the whole setup, so any code that synchronizes on it
        // waits until setup returns; FavouritesTest reuses this helper.
        synchronized (r.a().j) {
            return Robolectric.buildActivity(type, intent).setup().get();
        }
    }

    /** Opens the main screen; time passes (for inbox retries) until the tabs or the error show. */
    private void openFeed(int shown) {
        activity = startHoldingInbox(MainActivity.class, null);
        feed = (MyGalaxyFragment) activity.getSupportFragmentManager().findFragmentByTag(MyGalaxyFragment.TAG);
        waitFor(() -> {
            // Each round advances one second of looper time so the inbox retries can run; shown
            // chooses which view must turn visible, the tab layout or the error view.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            return (shown == R.id.tab_layout ? feed.tabLayout : feed.errorView).getVisibility() == View.VISIBLE;
        });
    }

    private RecyclerView list(String type) {
        for (Fragment page : feed.getChildFragmentManager().getFragments()) {
            // Tabs are matched by their key_type argument rather than by position; a missing tab
            // fails with the type in the message.
            if (type.equals(page.getArguments().getString("key_type"))) {
                return page.getView().findViewById(R.id.inbox_list_view);
            }
        }
        throw new AssertionError("no tab " + type);
    }

    private List<String> ids(String type) {
        List<String> ids = new ArrayList<>();
        for (Favourite item : ((InboxAdapter) list(type).getAdapter()).messages) {
            ids.add(item.id);
        }
        return ids;
    }

    private View tile(String type, int position) {
        RecyclerView list = list(type);
        // A holder may not be bound yet after the data changes, so the looper is idled in 20 ms
        // steps until the position has one.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            return list.findViewHolderForAdapterPosition(position) != null;
        });
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private String favouriteCount() {
        return ((TextView) activity.findViewById(R.id.text_view_toolbar_favourite_count)).getText().toString();
    }

    /**
     * Compares by the drawable resource id that the shadow records as the drawable's source.
     */
    private static int drawableOf(View tile, int id) {
        return shadowOf(((ImageView) tile.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void feedShowsTheInboxInThreeTabs() {
        // welcome is marked seen beforehand, yet it is still listed first in Latest, and its
        // corner image differs from the one on the unseen night-mode tile.
        AppPreferences.addSeenArticle("welcome");
        openFeed(R.id.tab_layout);
        for (int i = 0; i < 3; i++) {
            assertEquals(new String[] {"Latest", "Learn", "Support"}[i], ((TextView) feed.tabLayout.getTabAt(i).getCustomView()).getText().toString());
        }
        // Pinned first, expired (old-offer) left out.
        assertEquals(Arrays.asList("welcome", "night-mode"), ids("type_latest"));
        assertEquals(Arrays.asList("video-tour", "camera-tips", "storage-basics"), ids("type_learn"));
        assertEquals(Arrays.asList("useful-links", "battery-care"), ids("type_support"));
        assertEquals("Welcome to your feed", ((TextView) tile("type_latest", 0).findViewById(R.id.inbox_title)).getText().toString());
        assertEquals(R.drawable.img_global_rightcorner, drawableOf(tile("type_latest", 0), R.id.image_view_right_corner));
        assertEquals(R.drawable.img_feature_new_rightcorner, drawableOf(tile("type_latest", 1), R.id.image_view_right_corner));
        assertEquals("0", favouriteCount());
    }

    @Test
    public void heartTogglesFavouriteShareSendsUrlTileOpensArticle() {
        openFeed(R.id.tab_layout);
        // The first click adds video-tour to preferences and fav_video_tour to the r.a().j set,
        // raises the toolbar count to 1 and switches the heart to ic_feed_b_heart; the second
        // click reverses all four.
        tile("type_learn", 0).findViewById(R.id.inbox_favourite).performClick();
        assertTrue(AppPreferences.getFavouriteNewsItems().contains("video-tour"));
        assertTrue(r.a().j.g().contains("fav_video_tour"));
        assertEquals("1", favouriteCount());
        assertEquals(R.drawable.ic_feed_b_heart, drawableOf(tile("type_learn", 0), R.id.inbox_favourite));
        tile("type_learn", 0).findViewById(R.id.inbox_favourite).performClick();
        assertFalse(AppPreferences.getFavouriteNewsItems().contains("video-tour"));
        assertFalse(r.a().j.g().contains("fav_video_tour"));
        assertEquals("0", favouriteCount());
        assertEquals(R.drawable.ic_feed_w_heart, drawableOf(tile("type_learn", 0), R.id.inbox_favourite));

        // Share starts an ACTION_SEND intent whose EXTRA_TEXT is the article address. A tile click
        // starts ArticleActivity with the message id under the URL_KEY extra, and afterwards the
        // message from r.a().k_2.c().a with that id reports read.
        tile("type_latest", 1).findViewById(R.id.inbox_share).performClick();
        Intent share = nextStarted(activity);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("http://www.example.com/articles/night-mode", share.getStringExtra(Intent.EXTRA_TEXT));
        tile("type_latest", 1).performClick();
        Intent article = nextStarted(activity);
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals("night-mode", article.getStringExtra("com.urbanairship.richpush.URL_KEY"));
        assertTrue(r.a().k_2.c().a("night-mode").isRead());
    }

    @Test
    public void emptyInboxIsRetriedThenShownAsErrorWithRetry() {
        // An empty messages array is requested six times in total before the error layout appears
        // with the no-content header and a visible retry button.
        server.setInbox("{\"messages\": []}");
        openFeed(R.id.error_layout);
        assertEquals(6, server.requests().stream().filter(q -> q.startsWith("GET /api/inbox")).count());
        assertEquals(activity.getString(R.string.no_content_error_header), feed.errorTitle.getText().toString());
        assertEquals(View.VISIBLE, feed.retryButton.getVisibility());

        // After setInbox(null), retry loads the same Latest tab (welcome, night-mode) as the
        // default-inbox test, and the error view hides.
        server.setInbox(null);
        feed.retryButton.performClick();
        waitFor(() -> feed.tabLayout.getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, feed.errorView.getVisibility());
        assertEquals(Arrays.asList("welcome", "night-mode"), ids("type_latest"));
    }

    @Test
    public void inboxRulesPinnedFirstByDateExpiredLeftOutTypes() {
        // Within a tab, pinned messages come first and each group is ordered newest first:
        // pinned-new (3 h) before pinned-old (30 h), then plain-new (1 h) before plain-old (40 h).
        // A negative expires_in_hours drops a message even when it is pinned, while a positive one
        // keeps it. A message with no type lands in Latest, and the offers type has no tab, so
        // unknown appears nowhere.
        server.setInbox("{\"messages\": ["
                + "{\"id\": \"pinned-old\", \"sent_hours_ago\": 30, \"type\": \"learn\", \"pinned\": true},"
                + "{\"id\": \"plain-new\", \"sent_hours_ago\": 1, \"type\": \"learn\", \"expires_in_hours\": 5},"
                + "{\"id\": \"pinned-new\", \"sent_hours_ago\": 3, \"type\": \"learn\", \"pinned\": true},"
                + "{\"id\": \"plain-old\", \"sent_hours_ago\": 40, \"type\": \"learn\"},"
                + "{\"id\": \"pinned-gone\", \"sent_hours_ago\": 2, \"type\": \"learn\", \"pinned\": true, \"expires_in_hours\": -1},"
                + "{\"id\": \"plain-gone\", \"sent_hours_ago\": 2, \"type\": \"support\", \"expires_in_hours\": -1},"
                + "{\"id\": \"untyped\", \"sent_hours_ago\": 4},"
                + "{\"id\": \"unknown\", \"sent_hours_ago\": 4, \"type\": \"offers\"}]}");
        openFeed(R.id.tab_layout);
        assertEquals(Arrays.asList("pinned-new", "pinned-old", "plain-new", "plain-old"), ids("type_learn"));
        assertEquals(Arrays.asList("untyped"), ids("type_latest"));
        assertEquals(Arrays.asList(), ids("type_support"));
    }
}
