/*
 * Robolectric tests of SelectCategoriesActivity. They seed saved categories and tap row selectors
 * and headers. They then check the drawables shown, the saved opt-in set, the set returned by
 * r.a().j.g(), the tracker hits, and whether rows are expanded or collapsed.
 */
package com.pelrofen.mygalaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.pelrofen.mygalaxy.activity.SelectCategoriesActivity;
import com.pelrofen.mygalaxy.util.AppPreferences;
import com.urbanairship.r;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** Push categories chosen on SelectCategoriesActivity and kept by CategorySubscriptions. */
public class CategoriesTest extends AppTest {

    /**
     * Row order fixes the indexes used below: 0 is family, 2 is sport and 5 is technology.
     */
    private static final int[] ROWS = {R.id.view_category_family, R.id.view_category_entertainment,
            R.id.view_category_sport, R.id.view_category_lifestyle, R.id.view_category_business,
            R.id.view_category_technology};

    private static SelectCategoriesActivity open() {
        return launch(SelectCategoriesActivity.createIntent(RuntimeEnvironment.getApplication()));
    }

    private static ImageView selector(SelectCategoriesActivity activity, int row) {
        return activity.findViewById(ROWS[row]).findViewById(R.id.image_view_category_selector);
    }

    private static int shown(ImageView image) {
        // Compares the resource id the drawable was created from, since the selected and
        // unselected states differ only in their drawable.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void switchedCategoriesAreSavedAsTagsAndShownAgain() {
        AppPreferences.setCategories(new HashSet<>(Collections.singletonList("category_sport_optin")));
        // menu_myprofile is an unrelated tag, and the save must keep it.
        r.a().j.a(new HashSet<>(Arrays.asList("category_sport_optin", "menu_myprofile")));
        SelectCategoriesActivity activity = open();
        // The seeded sport row starts blue, while family, which was not saved, starts plain.
        assertEquals(R.drawable.ic_category_sport_blue, shown(selector(activity, 2)));
        assertEquals(R.drawable.ic_category_family, shown(selector(activity, 0)));

        // Turns family on and sport off.
        selector(activity, 0).performClick();
        selector(activity, 2).performClick();
        assertEquals(R.drawable.ic_category_family_blue, shown(selector(activity, 0)));
        assertEquals(R.drawable.ic_category_sport, shown(selector(activity, 2)));
        activity.findViewById(R.id.button_category_continue).performClick();

        assertTrue(activity.isFinishing());
        // Only the opt-in tags of selected categories are saved.
        assertEquals(Collections.singleton("category_family_optin"), AppPreferences.getCategories());
        Set<String> tags = r.a().j.g();
        // Family gets its opt-in tag and each of the other five gets its opt-out tag, while
        // menu_myprofile stays.
        assertTrue(tags.containsAll(Arrays.asList("menu_myprofile", "category_family_optin",
                "category_entertainment_optout", "category_sport_optout", "category_lifestyle_optout",
                "category_business_optout", "category_technology_optout")));
        // The stale sport opt-in is removed rather than kept beside its opt-out.
        assertFalse(tags.contains("category_sport_optin") || tags.contains("category_family_optout"));
        // Each hit becomes "category action", for example "Category_Family On", so it can be
        // compared with the switches made.
        List<String> hits = MyGalaxyApplication.getInstance().getTracker().getHits().stream()
                .map(h -> h.get("category") + " " + h.get("action")).collect(Collectors.toList());
        assertTrue(hits.containsAll(Arrays.asList("Category_Family On", "Category_Sport Off")));

        // A fresh activity reads the saved choice back.
        SelectCategoriesActivity again = open();
        assertEquals(R.drawable.ic_category_family_blue, shown(selector(again, 0)));
        assertEquals(R.drawable.ic_category_sport, shown(selector(again, 2)));
    }

    /** A row expands on a tap, collapses the one open before, closes on a second tap; back saves too. */
    @Test
    public void rowsExpandAndCollapseAndBackSaves() {
        SelectCategoriesActivity activity = open();
        View family = activity.findViewById(ROWS[0]);
        View sport = activity.findViewById(ROWS[2]);
        // The height after the first layout is the collapsed size that later checks compare
        // against.
        int collapsed = family.getHeight();
        family.performClick();
        settle();
        assertTrue(family.getHeight() > collapsed);
        assertEquals(View.VISIBLE, family.findViewById(R.id.image_view_categories_right_corner).getVisibility());
        // An open row shows its corner image and turns its dropdown arrow by 180 degrees.
        assertEquals(180f, family.findViewById(R.id.image_view_category_dropdown).getRotation(), 0.1f);

        sport.performClick();
        settle();
        // Opening sport collapsed family back to its first height.
        assertEquals(collapsed, family.getHeight());
        assertTrue(sport.getHeight() > collapsed);
        assertEquals(View.INVISIBLE, family.findViewById(R.id.image_view_categories_right_corner).getVisibility());

        // A second tap closes the open row and turns its arrow back.
        sport.performClick();
        settle();
        assertEquals(collapsed, sport.getHeight());
        assertEquals(0f, sport.findViewById(R.id.image_view_category_dropdown).getRotation(), 0.1f);

        // Selecting technology and then pressing back saves, just as the continue button does.
        selector(activity, 5).performClick();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        Set<String> tags = r.a().j.g();
        assertTrue(tags.contains("category_technology_optin") && tags.contains("category_family_optout"));
        assertEquals(Collections.singleton("category_technology_optin"), AppPreferences.getCategories());
    }

    private static void settle() {
        // 40 steps of 20 ms give 800 ms of main-looper time, enough for the row animations to
        // finish.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
