/*
 * Tests the contact-us and support screens of MainActivity, each reached by launching it with the
 * started_from_deep_link flag and a deep_link path. The contact test clicks five rows in a fixed
 * order and pairs each click with the next started intent, so the asserted indices 0 to 4 follow
 * that row order. It then opens and closes the write-to-us dialog and checks the tracker hits and
 * the set from r.a().j.g(). The support test sets the build model before launch and calls the web
 * view client's callbacks by hand to switch between the page and the error view.
 */
package com.pelrofen.mygalaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.webkit.WebView;

import com.pelrofen.mygalaxy.activity.MainActivity;
import com.pelrofen.mygalaxy.activity.WebViewActivity;
import com.pelrofen.mygalaxy.fragment.ContactUsFragment;
import com.pelrofen.mygalaxy.fragment.SupportFragment;
import com.pelrofen.mygalaxy.fragment.WriteToUsDialog;
import com.urbanairship.r;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/** Contact us and the support page, each opened by its deep-link extras on MainActivity. */
public class ContactTest extends AppTest {

    /**
     * Both deep-link extras are set on every launch through this helper; launch comes from
     * AppTest.
     */
    private static MainActivity open(String deepLink) {
        return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("started_from_deep_link", true).putExtra("deep_link", deepLink));
    }

    @Test
    public void eachContactRowOpensItsTargetAndIsRecorded() {
        MainActivity activity = open("/contact");
        Fragment contact = activity.getSupportFragmentManager().findFragmentByTag(ContactUsFragment.TAG);
        List<Intent> started = new ArrayList<>();
        // The list index of each started intent equals its row's position in this array, because
        // nextStarted is read once per click; adding or moving a row shifts every index asserted
        // below.
        for (int row : new int[]{R.id.relative_layout_call_us, R.id.relative_layout_store_locator,
                R.id.relative_layout_tweet, R.id.relative_layout_facebook, R.id.relative_email_us}) {
            contact.getView().findViewById(row).performClick();
            started.add(nextStarted(activity));
        }
        // Index 0 is call us, 1 the store locator, 2 tweet, 3 facebook and 4 email. The store
        // locator and email rows open WebViewActivity with the address in key_url, while call,
        // tweet and facebook carry their target as intent data.
        assertEquals(Intent.ACTION_DIAL, started.get(0).getAction());
        assertEquals("tel:01234567890", started.get(0).getDataString());
        assertEquals(WebViewActivity.class.getName(), started.get(1).getComponent().getClassName());
        assertEquals("https://www.example.com/store-finder", started.get(1).getStringExtra("key_url"));
        assertEquals(Intent.ACTION_VIEW, started.get(2).getAction());
        assertEquals("https://social.example.com/posts", started.get(2).getDataString());
        assertEquals("https://social.example.com/page", started.get(3).getDataString());
        assertEquals("https://www.example.com/contact/email", started.get(4).getStringExtra("key_url"));

        contact.getView().findViewById(R.id.relative_write_to_us).performClick();
        // The dialog is found by type among all fragments rather than by tag; findFirst().get()
        // throws if the click added no such fragment.
        waitFor(() -> true);
        FragmentManager fm = activity.getSupportFragmentManager();
        WriteToUsDialog dialog = (WriteToUsDialog) fm.getFragments().stream()
                .filter(f -> f instanceof WriteToUsDialog).findFirst().get();
        assertTrue(dialog.getDialog().isShowing());
        dialog.getView().findViewById(R.id.write_to_us_close_button).performClick();
        // Closing is checked by the dialog leaving the fragment manager, not only by its window
        // hiding.
        waitFor(() -> !fm.getFragments().contains(dialog));

        // Hits are reduced to their category. The comparison starts at the first ContactUs_CallUs,
        // so hits from the launch are ignored, and from there the six must be the last hits in
        // exactly this order, with write-to-us last.
        List<String> events = new ArrayList<>();
        for (Map<String, String> hit : MyGalaxyApplication.getInstance().getTracker().getHits()) {
            events.add(hit.get("category"));
        }
        assertEquals(Arrays.asList("ContactUs_CallUs", "ContactUs_StoreLocator", "ContactUs_Tweet",
                "ContactUs_Facebook", "ContactUs_Email", "ContactUs_Write"),
                events.subList(events.indexOf("ContactUs_CallUs"), events.size()));
        // containsAll allows other entries in the set; only these six must be present after the
        // clicks.
        assertTrue(r.a().j.g().containsAll(Arrays.asList("support_contactus", "support_storelocator",
                "support_tweet", "support_facebook", "support_email", "support_write")));
    }

    /** The page is built from the model with its spaces taken out; a failed load shows the error view. */
    @Test
    public void supportPageForTheDeviceModel() {
        // The model has spaces, and the expected device parameter below ends in SMG930F, the same
        // text with the spaces removed.
        ShadowBuild.setModel("SM G 930F");
        MainActivity activity = open("/support");
        SupportFragment support = (SupportFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(SupportFragment.CLASS_NAME);
        WebView web = support.getView().findViewById(R.id.web_view);
        assertEquals("https://support.example/mygalaxy?device=Samsung/SMG930F", shadowOf(web).getLastLoadedUrl());

        // An error for the loaded URL followed by onPageFinished for that same URL must leave the
        // web view hidden, so the finish callback that comes after the error must not undo it.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "no connection", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, web.getVisibility());
        assertEquals(View.VISIBLE, support.getView().findViewById(R.id.error_view).getVisibility());
        // A later load that succeeds shows the page again.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.VISIBLE, web.getVisibility());
    }
}
