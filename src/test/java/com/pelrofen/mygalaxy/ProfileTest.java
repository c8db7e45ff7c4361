/*
 * Tests the profile screen inside MainActivity: loading saved values from AppPreferences,
 * validating the form, sending it to the test server, writing profile_ entries into the set from
 * r.a().j.g(), and opening linked screens. Most tests grant the phone-state permission before
 * launch; the validation test grants it mid-test through onRequestPermissionsResult instead. The
 * helpers reach views through the ProfileFragment found under its class name as tag. type and
 * select follow each change with waitFor, and tracker hits are checked as an ordered list of
 * categories.
 */
package com.pelrofen.mygalaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelrofen.mygalaxy.activity.MainActivity;
import com.pelrofen.mygalaxy.activity.RegisterWarrantyActivity;
import com.pelrofen.mygalaxy.activity.SelectCategoriesActivity;
import com.pelrofen.mygalaxy.activity.WebViewActivity;
import com.pelrofen.mygalaxy.fragment.MyGalaxyFragment;
import com.pelrofen.mygalaxy.fragment.ProfileFragment;
import com.pelrofen.mygalaxy.util.AppPreferences;
import com.urbanairship.r;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The profile screen and its rules: validation messages and the push tags of a save. */
public class ProfileTest extends AppTest {

    /**
     * Set by whichever launch a test uses; every view helper reads it.
     */
    private MainActivity activity;

    private static void grantPhoneState() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Seeds names, email, a purchase-place id of 4 and the purchase date 20150301. The first test
     * sees that id sent as SHOP and the date sent unchanged, and the third sees them written as
     * phone-shop, march and 2015.
     */
    private static void saved(String email, String first, String last) {
        AppPreferences.setEmail(email);
        AppPreferences.setFirstname(first);
        AppPreferences.setSurname(last);
        AppPreferences.setWhereDidYouBuyId(4);
        AppPreferences.setWhenDidYouBuy("20150301");
    }

    private void openProfileByDeepLink() {
        activity = launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .putExtra("started_from_deep_link", true).putExtra("deep_link", "/profile"));
    }

    /**
     * Fragments are tagged with their class name, so the class is the lookup key; the result is
     * null if that screen was never added.
     */
    private Fragment fragment(Class<?> type) {
        return activity.getSupportFragmentManager().findFragmentByTag(type.getName());
    }

    private <V extends View> V view(int id) {
        return fragment(ProfileFragment.class).getView().findViewById(id);
    }

    private String nextText() {
        return ((TextView) view(R.id.text_view_next_button)).getText().toString();
    }

    /**
     * setText fires the form's text listeners; waitFor, given a condition that already holds, then
     * runs before the caller reads the result.
     */
    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
        waitFor(() -> true);
    }

    private void select(int id, int position) {
        ((Spinner) view(id)).setSelection(position);
        waitFor(() -> true);
    }

    /**
     * Categories in hit order, including hits from before the test's own actions, so callers slice
     * from a known first category.
     */
    private static List<String> hitCategories() {
        List<Map<String, String>> hits = MyGalaxyApplication.getInstance().getTracker().getHits();
        return hits.stream().map(h -> h.get("category")).collect(java.util.stream.Collectors.toList());
    }

    private static Set<String> tags() {
        return r.a().j.g();
    }

    @Test
    public void savedProfileIsSentStoredAndFeedShown() {
        grantPhoneState();
        saved("ann@example.com", "Ann", "Lee");
        AppPreferences.setDob("19850317");
        AppPreferences.setWhichProducts(new HashSet<>(Collections.singletonList("tv")));
        openProfileByDeepLink();

        assertEquals("Ann", ((EditText) view(R.id.edit_text_firstname)).getText().toString());
        assertEquals("Lee", ((EditText) view(R.id.edit_text_lastname)).getText().toString());
        assertTrue(((CheckBox) view(R.id.checkbox_tv)).isChecked());
        // With a complete saved profile the button already reads Save changes, the text it shows
        // when no rule fails.
        assertEquals("Save changes", nextText());
        type(R.id.edit_text_lastname, "Lee-Smith");
        // Only the last name is edited; the request must carry the edited value, and every other
        // field comes from preferences.
        view(R.id.relative_layout_next).performClick();

        waitFor(() -> fragment(MyGalaxyFragment.class) != null && fragment(MyGalaxyFragment.class).isVisible());
        assertFalse(fragment(ProfileFragment.class).isVisible());
        // The first profile the server accepted; purchase_place SHOP comes from place id 4, and
        // device_token must equal r.a().j.m().
        Map<String, String> sent = server.accepted("profile").get(0);
        assertEquals("Ann", sent.get("name_first"));
        assertEquals("Lee-Smith", sent.get("name_last"));
        assertEquals("ann@example.com", sent.get("email"));
        assertEquals("SHOP", sent.get("purchase_place"));
        assertEquals("20150301", sent.get("purchase_date"));
        assertEquals(r.a().j.m(), sent.get("device_token"));
        // Success marks the user registered and writes every field back, including the date of
        // birth and products that were not edited.
        assertTrue(AppPreferences.isRegistered());
        assertEquals("Ann", AppPreferences.getFirstname());
        assertEquals("Lee-Smith", AppPreferences.getSurname());
        assertEquals("19850317", AppPreferences.getDob());
        assertEquals(Collections.singleton("tv"), AppPreferences.getWhichProducts());
        assertTrue(hitCategories().contains("Full_Profile"));
    }

    /** Validation runs on every change and the button shows the first failing rule; the form waits for the phone permission. */
    @Test
    public void validationShowsTheFirstFailingRule() {
        openProfileByDeepLink();
        // The launch requested a permission, and its request code is replayed with the grant so
        // that the activity's result handler matches it. Before the grant the button still reads
        // Save changes.
        int request = shadowOf(activity).getLastRequestedPermission().requestCode;
        assertEquals("Save changes", nextText());
        grantPhoneState();
        activity.onRequestPermissionsResult(request, new String[]{Manifest.permission.READ_PHONE_STATE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> true);

        // With nothing saved, the name rule fails first. The rules run in the order names,
        // purchase location, purchase date; the button shows the first failure and is disabled
        // while any rule fails.
        assertEquals("Please enter a valid name", nextText());
        assertFalse(view(R.id.relative_layout_next).isEnabled());
        // A digit makes a name invalid, while accented letters, spaces, apostrophes and hyphens
        // are accepted.
        type(R.id.edit_text_firstname, "J0hn");
        assertEquals("Please enter a valid name", nextText());
        type(R.id.edit_text_firstname, "Zoë O'Neil-Smith");
        assertEquals("Enter a purchase location", nextText());
        // An invalid last name puts the name rule ahead of the location rule again; the empty last
        // name that follows passes.
        type(R.id.edit_text_lastname, "x1");
        assertEquals("Please enter a valid name", nextText());
        type(R.id.edit_text_lastname, "");
        select(R.id.spinner_purchase_location, 2);
        assertEquals("Please enter a purchase date", nextText());
        // A month alone does not pass; the date rule passes only once a year is chosen as well.
        select(R.id.spinner_purchase_month, 5);
        assertEquals("Please enter a purchase date", nextText());
        select(R.id.spinner_purchase_year, 1);
        assertEquals("Save changes", nextText());
        assertTrue(view(R.id.relative_layout_next).isEnabled());
    }

    /** The tags of a save replace the old profile tags; a refused save leaves the profile on screen. */
    @Test
    public void saveReplacesProfileTagsAndRefusalKeepsProfile() {
        grantPhoneState();
        // The email is empty; the save still writes entries and a last profile change, but the
        // server accepts no profile and the user stays unregistered.
        saved("", "Ann", "Lee");
        // Seeds old profile_ entries plus new_open and keep_me. After the save, each old profile_
        // entry and new_open must be gone, while keep_me stays.
        r.a().j.a(new HashSet<>(Arrays.asList("profile_firstname_Old", "profile_owns_audio", "profile_sex_female",
                "profile_dobyear_1970", "profile_optin", "new_open", "keep_me")));
        openProfileByDeepLink();
        ((View) view(R.id.radio_button_male)).performClick();
        // With the male radio click above, each control yields one entry below: usage 2 gives
        // profile_deviceuse_work-15, tariff 5 gives profile_tariffvalue_35+, last phone 2 gives
        // profile_lastdevice_Other brand, the camera box gives profile_owns_camera and the checked
        // notification box gives all_notifications_off.
        select(R.id.spinner_usage, 2);
        select(R.id.spinner_tariff, 5);
        select(R.id.spinner_last_phone, 2);
        ((CheckBox) view(R.id.checkbox_camera)).setChecked(true);
        ((CheckBox) view(R.id.checkbox_notification)).setChecked(true);
        view(R.id.relative_layout_next).performClick();

        Set<String> tags = tags();
        assertTrue(tags.containsAll(Arrays.asList("keep_me", "profile_firstname_Ann", "profile_sex_male",
                "profile_wherebought_phone-shop", "profile_whenboughtmonth_march", "profile_whenboughtyear_2015",
                "profile_deviceuse_work-15", "profile_tariffvalue_35+", "profile_owns_camera",
                "profile_lastdevice_Other brand", "all_notifications_off")));
        for (String gone : Arrays.asList("profile_firstname_Old", "profile_owns_audio", "profile_sex_female",
                "profile_dobyear_1970", "profile_optin", "new_open")) {
            assertFalse(gone, tags.contains(gone));
        }
        // No date of birth was saved, so no entry starting with profile_dob may remain, not only
        // the 1970 one.
        assertTrue(tags.stream().noneMatch(t -> t.startsWith("profile_dob")));

        // A non-empty last profile change marks the end of the save, after which the server and
        // the screen are checked.
        waitFor(() -> !AppPreferences.getLastProfileChange().isEmpty());
        assertTrue(server.accepted("profile").isEmpty());
        assertTrue(fragment(ProfileFragment.class).isVisible());
        assertFalse(AppPreferences.isRegistered());
        assertEquals("Ann", AppPreferences.getFirstname());
    }

    /** Drawer row 1, category icons saved as push categories, and the links to categories, warranty, terms, privacy. */
    @Test
    public void drawerIconsAndLinks() {
        grantPhoneState();
        saved("ann@example.com", "Ann", "Lee");
        // Launched without deep-link extras, so the feed shows first and the profile is reached
        // through drawer row 1.
        activity = launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
        ListView drawer = activity.findViewById(R.id.navigation_drawer);
        drawer.performItemClick(drawer.getChildAt(1), 1, 1);
        waitFor(() -> fragment(ProfileFragment.class) != null && fragment(ProfileFragment.class).isVisible());
        assertEquals("My profile", ((TextView) activity.findViewById(R.id.text_view_toolbar_title)).getText().toString());
        assertTrue(tags().contains("menu_myprofile"));

        ImageView family = view(R.id.image_view_family);
        // Each tap toggles the family category. The first sets the select-state icon, stores
        // category_family_optin, and puts optin beside the untouched sport category's optout
        // entry; the second tap reverses this, replacing optin with optout.
        family.performClick();
        assertEquals(R.drawable.ic_profile_family_selectstate, shadowOf(family.getDrawable()).getCreatedFromResId());
        assertEquals(Collections.singleton("category_family_optin"), AppPreferences.getCategories());
        assertTrue(tags().containsAll(Arrays.asList("category_family_optin", "category_sport_optout")));
        family.performClick();
        assertEquals(R.drawable.ic_profile_family, shadowOf(family.getDrawable()).getCreatedFromResId());
        assertTrue(AppPreferences.getCategories().isEmpty());
        assertTrue(tags().contains("category_family_optout") && !tags().contains("category_family_optin"));

        view(R.id.relative_layout_find_categories).performClick();
        assertEquals(SelectCategoriesActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        // The last name is typed before the warranty link is opened, and afterwards preferences
        // hold Brown without any save click.
        type(R.id.edit_text_lastname, "Brown");
        view(R.id.relative_layout_register_warranty).performClick();
        assertEquals(RegisterWarrantyActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        assertEquals("Ann", AppPreferences.getFirstname());
        assertEquals("Brown", AppPreferences.getSurname());
        assertTrue(tags().contains("register_warranty_open"));
        // Terms and privacy both start WebViewActivity with a raw resource id in key_res rather
        // than an address.
        view(R.id.text_view_terms_conditions).performClick();
        Intent terms = nextStarted(activity);
        view(R.id.text_view_privacy).performClick();
        Intent privacy = nextStarted(activity);
        assertEquals(WebViewActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals(R.raw.terms, terms.getIntExtra("key_res", 0));
        assertEquals(R.raw.privacy_policy, privacy.getIntExtra("key_res", 0));
        // From Menu_Profile on, the hits must be exactly these, with one Category_Family hit for
        // each of the two taps.
        assertEquals(Arrays.asList("Menu_Profile", "Category_Family", "Category_Family", "My_notification",
                "Warranty_open", "WarrantyTerms", "Privacy_Policy"),
                hitCategories().subList(hitCategories().indexOf("Menu_Profile"), hitCategories().size()));
    }
}
