/*
 * Drives the first-run registration form in StartupActivity through its views: fields are typed,
 * spinners selected, permission requests answered by hand and the next button clicked. The
 * button's label names the first rule the form breaks; at "Let's go" the button is enabled, and
 * clearing a field disables it again. After submit and the answer to request code 101, the form
 * goes to the backend server. The tests then read what the server accepted, the saved
 * AppPreferences and the tags from r.a().j.g(). Other cases cover an already registered user, a
 * rotation between a permission request and its result, and a refused or unreachable server.
 */
package com.pelrofen.mygalaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelrofen.mygalaxy.activity.MainActivity;
import com.pelrofen.mygalaxy.activity.StartupActivity;
import com.pelrofen.mygalaxy.fragment.RegisterFragment;
import com.pelrofen.mygalaxy.util.AppPreferences;
import com.urbanairship.r;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;

import java.time.Duration;
import java.util.Calendar;
import java.util.Map;
import java.util.Set;

import backend.BackendServer;

/** First-run registration: StartupActivity with RegisterFragment and ProgressFragment. */
public class RegistrationTest extends AppTest {

    /**
     * setup alone does not guarantee the form is in place, so this polls with waitFor until its
     * next button exists.
     */
    private StartupActivity startup() {
        StartupActivity activity = Robolectric.buildActivity(StartupActivity.class).setup().get();
        waitFor(() -> activity.findViewById(R.id.text_view_next_button) != null);
        return activity;
    }

    /**
     * The label is the form's current verdict, for example "Please enter an email" or "Let's go".
     */
    private static String button(StartupActivity a) {
        return ((TextView) a.findViewById(R.id.text_view_next_button)).getText().toString();
    }

    /**
     * waitFor gets a condition that holds at once; it is called only so that the form is read
     * after it returns.
     */
    private static void select(StartupActivity a, int spinner, int position) {
        ((Spinner) a.findViewById(spinner)).setSelection(position);
        waitFor(() -> true);
    }

    /** Answers the last permission request as Android would after the user allows it. */
    private static void allow(StartupActivity a, int code) {
        // Only the latest request is answered, and its code must match, so an unexpected request
        // fails here.
        ShadowActivity.PermissionsRequest request = shadowOf(a).getLastRequestedPermission();
        assertEquals(code, request.requestCode);
        // Granting in the shadow application first makes later permission checks agree with the
        // result passed in.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        a.onRequestPermissionsResult(code, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
    }

    /** The next activity started, past the permission requests that Android starts as activities. */
    private static Intent opened(StartupActivity a) {
        Intent next;
        // Permission requests show up as started intents with no component, so these are skipped
        // until one names an activity.
        do {
            next = nextStarted(a);
        } while (next.getComponent() == null);
        return next;
    }

    private static void submit(StartupActivity a) {
        View next = a.findViewById(R.id.text_view_next_button);
        // Fails here if the form is not valid, instead of clicking a disabled button.
        assertTrue(next.isEnabled());
        next.performClick();
    }

    @Test
    public void newUserRegistersWithAnAccountEmailAndReachesTheMainScreen() {
        StartupActivity a = startup();
        ((EditText) a.findViewById(R.id.edit_text_firstname)).setText("Anna");
        // With a first name entered, the next rule that fails is the email.
        assertEquals("Please enter an email", button(a));

        // Two accounts on the device make the email field turn into a spinner of found addresses.
        shadowOf(AccountManager.get(a)).addAccount(new Account("anna.old@example.com", "com.google"));
        shadowOf(AccountManager.get(a)).addAccount(new Account("anna@example.com", "com.google"));
        // Clicking the email field requests the accounts permission with code 103; granting it
        // lists the accounts.
        a.findViewById(R.id.edit_text_email).performClick();
        allow(a, 103);
        assertEquals(View.VISIBLE, a.findViewById(R.id.spinner_found_addresses).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.edit_text_email).getVisibility());

        // Positions, not labels: location 4 is sent as SHOP, month 3 as March ("03"), and year 2
        // as last year.
        select(a, R.id.spinner_purchase_location, 4);
        select(a, R.id.spinner_purchase_month, 3);
        select(a, R.id.spinner_purchase_year, 2);
        assertEquals("Let's go", button(a));
        // The account chosen last is the one registered.
        select(a, R.id.spinner_found_addresses, 1);

        submit(a);
        allow(a, 101);
        Intent main = opened(a);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());

        // Year position 2 is last year, so for a current year Y the date is Y-1 followed by
        // "0301": month 03, day 01.
        int year = Calendar.getInstance().get(Calendar.YEAR) - 1;
        // The first accepted register request holds the submitted form fields.
        Map<String, String> sent = server.accepted("register").get(0);
        assertEquals("anna@example.com", sent.get("email"));
        assertEquals("Anna", sent.get("name_first"));
        assertEquals("SHOP", sent.get("purchase_place"));
        assertEquals(year + "0301", sent.get("purchase_date"));
        assertTrue(AppPreferences.isRegistered());
        assertEquals("Anna", AppPreferences.getFirstname());
        assertEquals("anna@example.com", AppPreferences.getEmail());
        assertEquals("SHOP", AppPreferences.getWhereDidYouBuy());
        assertEquals(year + "0301", AppPreferences.getWhenDidYouBuy());
        Set<String> tags = r.a().j.g();
        assertTrue(tags.toString(), tags.contains("profile_firstname_Anna"));
        // The tags use readable values such as phone-shop and march, not the codes sent to the
        // server.
        assertTrue(tags.contains("profile_wherebought_phone-shop"));
        assertTrue(tags.contains("profile_whenboughtmonth_march"));
        assertTrue(tags.contains("profile_whenboughtyear_" + year));
        assertTrue(tags.contains("new_enrol"));
    }

    @Test
    public void registeredUserGoesStraightToTheMainScreen() {
        // Marking the user registered before the activity is built makes StartupActivity skip the
        // form entirely.
        AppPreferences.markRegistered();
        StartupActivity a = Robolectric.buildActivity(StartupActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), opened(a).getComponent().getClassName());
        assertNull(a.getSupportFragmentManager().findFragmentByTag(RegisterFragment.TAG));
    }

    @Test
    public void buttonShowsTheFirstFailingRuleUntilTheFormIsValid() {
        StartupActivity a = startup();
        EditText name = a.findViewById(R.id.edit_text_firstname);
        EditText email = a.findViewById(R.id.edit_text_email);
        assertEquals("Please complete all fields", button(a));
        name.setText("R2-D2");
        assertEquals("Please enter a valid name", button(a));
        name.setText("Zoë O'Neil-Smith");
        assertEquals("Please enter an email", button(a));

        // No account on the device: the field becomes a typed email field.
        email.performClick();
        allow(a, 103);
        // Advances the main looper by 300 ms before the email field is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertTrue(email.isFocusable());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, email.getInputType());
        // "zoe@" still counts as no email.
        email.setText("zoe@");
        assertEquals("Please enter an email", button(a));
        email.setText("zoe@example.com");
        assertEquals("Enter a purchase location", button(a));
        select(a, R.id.spinner_purchase_location, 1);
        assertEquals("Please enter a purchase date", button(a));
        // A year alone is not a date; the month is still missing.
        select(a, R.id.spinner_purchase_year, 1);
        assertEquals("Please enter a purchase date", button(a));
        // Month positions match month numbers, and with year position 1 (the current year) the
        // next month is refused, so a future date fails. For example, in May month is 5: position
        // 6 is refused and position 5 accepted. December is skipped because it has no later month.
        int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
        if (month < 12) {
            select(a, R.id.spinner_purchase_month, month + 1);
            assertEquals("Please enter a purchase date", button(a));
        }
        select(a, R.id.spinner_purchase_month, month);
        assertEquals("Let's go", button(a));
        assertTrue(a.findViewById(R.id.text_view_next_button).isEnabled());
        // Clearing a field takes the form back to its first rule and disables the button.
        name.setText("");
        assertEquals("Please complete all fields", button(a));
        assertFalse(a.findViewById(R.id.text_view_next_button).isEnabled());
    }

    /** After a rotation the restored form takes a permission result before onResume, and keeps later typing. */
    @Test
    public void recreatedFormTakesThePermissionResultAndKeepsNewEntries() {
        // The first instance gets a name typed in, then saves its state and is torn down, as on a
        // rotation.
        ActivityController<StartupActivity> first = Robolectric.buildActivity(StartupActivity.class).setup();
        waitFor(() -> first.get().findViewById(R.id.edit_text_firstname) != null);
        ((EditText) first.get().findViewById(R.id.edit_text_firstname)).setText("Anna");
        Bundle state = new Bundle();
        first.saveInstanceState(state).pause().stop().destroy();

        // The new instance is created from the saved state but only started, so the permission
        // result arrives before postCreate and onResume.
        ActivityController<StartupActivity> again = Robolectric.buildActivity(StartupActivity.class).create(state).start();
        StartupActivity a = again.get();
        // Code 103 is answered with no request made by this instance.
        a.onRequestPermissionsResult(103, new String[] {"android.permission.GET_ACCOUNTS"}, new int[] {PackageManager.PERMISSION_GRANTED});
        again.postCreate(state).resume().visible();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        EditText name = a.findViewById(R.id.edit_text_firstname);
        assertEquals("Anna", name.getText().toString());
        // A focusable email field shows that the granted result turned it into a typed field,
        // since this device has no accounts.
        assertTrue(a.findViewById(R.id.edit_text_email).isFocusable());

        name.setText("Anne");
        // Pausing and resuming must not put the older saved name back over the new entry.
        again.pause().resume();
        assertEquals("Anne", name.getText().toString());
    }

    @Test
    public void refusalAndServerDownKeepTheFormForANewTry() {
        StartupActivity a = startup();
        // The fragment's submitted field is read to tell when a submit has run its course.
        RegisterFragment form = (RegisterFragment) a.getSupportFragmentManager().findFragmentByTag(RegisterFragment.TAG);
        ((EditText) a.findViewById(R.id.edit_text_firstname)).setText("Anna");
        EditText email = a.findViewById(R.id.edit_text_email);
        email.setText("anna@example.com");
        select(a, R.id.spinner_purchase_location, 2);
        select(a, R.id.spinner_purchase_month, 1);
        select(a, R.id.spinner_purchase_year, 3);

        // A device that reports no model: the server refuses the form.
        ShadowBuild.setModel("");
        submit(a);
        allow(a, 101);
        // Waits for submitted to fall back to false; by then the server has seen one request and
        // accepted none.
        waitFor(() -> !form.submitted);
        assertTrue(server.accepted("register").isEmpty());
        assertEquals(1, server.requests().size());
        assertFalse(AppPreferences.isRegistered());

        // The server is down: the error dialog, and still a new try.
        ShadowBuild.setModel("SM-X200");
        // No allow call follows this submit, because the permission was already granted in the
        // shadow application on the first try.
        server.stop();
        submit(a);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No connection", shadowOf(dialog).getTitle().toString());
        assertFalse(form.submitted);
        assertFalse(AppPreferences.isRegistered());
        Intent started;
        // Anything started meanwhile must be a permission request with no component, never a next
        // screen.
        while ((started = shadowOf(a).getNextStartedActivity()) != null) {
            assertNull(started.getComponent());
        }

        // A new server replaces the stopped one in the field that the checks below read.
        server = BackendServer.start(18085);
        dialog.dismiss();
        submit(a);
        assertEquals(MainActivity.class.getName(), opened(a).getComponent().getClassName());
        Map<String, String> sent = server.accepted("register").get(0);
        assertEquals("SM-X200", sent.get("model"));
        assertEquals("anna@example.com", sent.get("email"));
        // Location position 2 is sent as NET2.
        assertEquals("NET2", sent.get("purchase_place"));
        assertTrue(AppPreferences.isRegistered());
    }
}
