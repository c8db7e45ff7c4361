/*
 * Tests how MainActivity chooses and keeps its visible fragment. Drawer rows 0 to 2 switch between
 * the feed, profile and contact screens, the choice survives recreate, and the deep_link extra
 * selects the screen at launch or on a later intent. Each check polls shown, the first visible
 * fragment in the manager, and title, which gives the toolbar text or the word logo when that text
 * is hidden.
 */
package com.pelrofen.mygalaxy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.pelrofen.mygalaxy.activity.MainActivity;
import com.pelrofen.mygalaxy.fragment.ContactUsFragment;
import com.pelrofen.mygalaxy.fragment.MyGalaxyFragment;
import com.pelrofen.mygalaxy.fragment.ProfileFragment;
import com.pelrofen.mygalaxy.fragment.SupportFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The main screen's drawer, toolbar title, recreation and deep-link extras. */
public class MainScreenTest extends AppTest {

    /**
     * Returns the first visible fragment in manager order, or null while none is visible; tests
     * wait on it because the switch may finish after the click returns.
     */
    private static Fragment shown(MainActivity activity) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment.isVisible()) {
                return fragment;
            }
        }
        return null;
    }

    private static String title(MainActivity activity) {
        TextView title = activity.findViewById(R.id.text_view_toolbar_title);
        // A hidden title view is taken to mean the toolbar shows the logo, reported as the string
        // logo.
        return title.getVisibility() == View.VISIBLE ? title.getText().toString() : "logo";
    }

    @Test
    public void drawerSwitchesScreensAndTitleAndSurvivesRecreation() {
        // The profile asks for the phone permission that the first-run registration got.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        waitFor(() -> shown(activity) instanceof MyGalaxyFragment);
        assertEquals("logo", title(activity));
        ListView drawer = activity.findViewById(R.id.navigation_drawer);

        // Clicks with a null view and the same position and id; row 1 is the profile, row 2
        // contact and row 0 the feed.
        drawer.performItemClick(null, 1, 1);
        waitFor(() -> shown(activity) instanceof ProfileFragment);
        assertEquals("My profile", title(activity));
        drawer.performItemClick(null, 2, 2);
        waitFor(() -> shown(activity) instanceof ContactUsFragment);
        assertEquals("Contact us", title(activity));

        // After recreate the controller holds a new activity instance, so the old reference is not
        // used again.
        controller.recreate();
        MainActivity again = controller.get();
        waitFor(() -> shown(again) instanceof ContactUsFragment);
        assertEquals("Contact us", title(again));
        ((ListView) again.findViewById(R.id.navigation_drawer)).performItemClick(null, 0, 0);
        waitFor(() -> shown(again) instanceof MyGalaxyFragment);
        assertEquals("logo", title(again));
    }

    @Test
    public void deepLinkExtrasOpenProfileSupportOrContact() {
        // Each case holds the deep_link path, the expected fragment class and the expected title.
        // The path doubles as the assertion message, so a failure names its case, and support
        // shows the logo rather than a title.
        String[][] cases = {{"/profile", ProfileFragment.class.getName(), "My profile"},
                {"/support", SupportFragment.class.getName(), "logo"},
                {"/contact", ContactUsFragment.class.getName(), "Contact us"}};
        for (String[] c : cases) {
            Intent intent = new Intent().putExtra("started_from_deep_link", true).putExtra("deep_link", c[0]);
            MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
            waitFor(() -> shown(activity) != null);
            assertEquals(c[0], c[1], shown(activity).getClass().getName());
            assertEquals(c[0], c[2], title(activity));
        }
    }

    /** A deep-linked screen survives recreation; later intents, even while stopped, follow only their own link. */
    @Test
    public void deepLinkedScreenSurvivesRecreationAndLaterIntentsFollowTheirOwnLink() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Intent link = new Intent().putExtra("started_from_deep_link", true).putExtra("deep_link", "/profile");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, link).setup();
        waitFor(() -> shown(controller.get()) instanceof ProfileFragment);
        controller.recreate();
        MainActivity activity = controller.get();
        waitFor(() -> shown(activity) instanceof ProfileFragment);
        assertEquals("My profile", title(activity));

        // The activity is paused, stopped and its state saved before the new intent arrives, so
        // the contact link is delivered while stopped and must take effect on start and resume.
        controller.pause().stop().saveInstanceState(new Bundle());
        controller.newIntent(new Intent().putExtra("started_from_deep_link", true).putExtra("deep_link", "/contact"));
        controller.start().resume();
        waitFor(() -> shown(activity) instanceof ContactUsFragment);

        ((ListView) activity.findViewById(R.id.navigation_drawer)).performItemClick(null, 0, 0);
        waitFor(() -> shown(activity) instanceof MyGalaxyFragment);
        // An intent without deep-link extras, sent after the user returned to the feed, must not
        // reopen the earlier contact link.
        controller.newIntent(new Intent());
        waitFor(() -> true);
        assertEquals(MyGalaxyFragment.class, shown(activity).getClass());
        assertEquals("logo", title(activity));
    }
}
