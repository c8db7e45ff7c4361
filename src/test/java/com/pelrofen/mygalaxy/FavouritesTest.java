/*
 * Tests FavouritesActivity: favourite ids stored in AppPreferences are listed, a cancelled clear
 * changes nothing, and a confirmed clear empties both AppPreferences and the matching fav_ entries
 * of r.a().j, then shows the empty view. The activity is started through
 * FeedTest.startHoldingInbox, and the list is read from the InboxAdapter's messages rather than
 * from rendered rows.
 */
package com.pelrofen.mygalaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.pelrofen.mygalaxy.activity.FavouritesActivity;
import com.pelrofen.mygalaxy.adapter.InboxAdapter;
import com.pelrofen.mygalaxy.model.Favourite;
import com.pelrofen.mygalaxy.util.AppPreferences;
import com.urbanairship.r;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The favourite articles, clear all after a confirmation, the empty message. */
public class FavouritesTest extends AppTest {

    /**
     * Reads ids in adapter order, so the assertions check order as well as membership.
     */
    private static List<String> shown(FavouritesActivity activity) {
        List<String> ids = new ArrayList<>();
        for (Favourite item : ((InboxAdapter) ((RecyclerView) activity.findViewById(R.id.inbox_list_view)).getAdapter()).messages) {
            ids.add(item.id);
        }
        return ids;
    }

    /**
     * Triggers the clear action from the options menu, presses one button of the newest alert
     * dialog, then idles the main looper so that work posted by the button runs before the caller
     * asserts.
     */
    private static void clickClear(FavouritesActivity activity, int button) {
        shadowOf(activity).clickMenuItem(R.id.action_clear_favourites);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void favouritesListedThenClearedAfterConfirmation() {
        // Two ids are stored in preferences and two fav_ entries in r.a().j; each fav_ entry
        // spells its id with underscores in place of hyphens.
        AppPreferences.setFavouriteNewsItems(new HashSet<>(Arrays.asList("camera-tips", "welcome")));
        r.a().j.a(new HashSet<>(Arrays.asList("fav_camera_tips", "fav_welcome")));
        FavouritesActivity activity = FeedTest.startHoldingInbox(FavouritesActivity.class, null);
        View empty = activity.findViewById(R.id.no_favourites_view);
        View progress = activity.findViewById(R.id.progress_bar);
        // Time advances in 500 ms steps until the progress bar is no longer visible.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return progress.getVisibility() != View.VISIBLE;
        });
        // The seeded set has no order, so this order comes from the screen itself: welcome before
        // camera-tips.
        assertEquals(Arrays.asList("welcome", "camera-tips"), shown(activity));
        assertEquals(View.GONE, empty.getVisibility());

        // The negative button comes first: both stored favourites must survive a cancelled
        // confirmation.
        clickClear(activity, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, AppPreferences.getFavouriteNewsItems().size());

        clickClear(activity, DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppPreferences.getFavouriteNewsItems().isEmpty());
        assertFalse(r.a().j.g().contains("fav_welcome") || r.a().j.g().contains("fav_camera_tips"));
        // Waits in 500 ms steps for the empty view, then checks that the adapter holds no items.
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return empty.getVisibility() == View.VISIBLE;
        });
        assertEquals(Arrays.asList(), shown(activity));
    }
}
