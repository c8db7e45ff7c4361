/*
 * Drives RegisterWarrantyActivity through Robolectric against the inherited test server: each test
 * opens the form with the phone permission granted, edits its views and clicks the next button.
 * The button's label doubles as the validation message, so reading it after each edit traces the
 * rules in the order the form applies them. Saved AppPreferences answers and the telephony line
 * number prefill the form. A sent form is read back from the server's accepted "warranty" requests
 * and from AppPreferences. An RxJava start hook counts the answers that reach the screen, so the
 * test can wait on refused and failed sends.
 */
package com.pelrofen.mygalaxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelrofen.mygalaxy.activity.RegisterWarrantyActivity;
import com.pelrofen.mygalaxy.activity.WebViewActivity;
import com.pelrofen.mygalaxy.util.AppPreferences;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import rx.Subscriber;
import rx.observers.SafeSubscriber;
import rx.plugins.RxJavaHooks;

/** Warranty registration: RegisterWarrantyActivity. */
public class WarrantyTest extends AppTest {

    /** Opens the form as the app does, once the phone permission was given at registration. */
    private RegisterWarrantyActivity open() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // setup() takes the activity through create, start and resume to a visible state, so views
        // and listeners exist before the test touches them.
        RegisterWarrantyActivity activity = Robolectric.buildActivity(RegisterWarrantyActivity.class).setup().get();
        waitFor(() -> true);
        return activity;
    }

    /**
     * The generic findViewById infers EditText from the return type, so an id naming another view
     * type fails with ClassCastException here.
     */
    private static EditText field(RegisterWarrantyActivity a, int id) {
        return a.findViewById(id);
    }

    /**
     * Reads the next button's label, which shows either "Next" or the message of the first rule
     * the form breaks.
     */
    private static String button(RegisterWarrantyActivity a) {
        return ((TextView) a.findViewById(R.id.text_view_next_button)).getText().toString();
    }

    /**
     * Stores a complete, valid set of answers for open() to prefill. No phone number is saved
     * here, so each test supplies one its own way.
     */
    private static void saveAnswers() {
        AppPreferences.setTitleId("Mrs");
        AppPreferences.setFirstname("Anna");
        AppPreferences.setSurname("Smith");
        AppPreferences.setEmail("anna@example.com");
        AppPreferences.setAddress1("1 High Street");
        AppPreferences.setCity("London");
        AppPreferences.setPostcode("SW1A 1AA");
        AppPreferences.setCanContact(true);
    }

    @Test
    public void prefilledFormIsSentAndItsAnswersSaved() {
        saveAnswers();
        // With no phone number saved, the mobile field is expected to show this line number, and
        // after sending it is saved as the phone number.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class)).setLine1Number("07700900123");
        RegisterWarrantyActivity a = open();
        // The saved title "Mrs" must select spinner position 2.
        assertEquals(2, ((Spinner) a.findViewById(R.id.spinner_title)).getSelectedItemPosition());
        assertEquals("Smith", field(a, R.id.edit_text_last_name).getText().toString());
        assertEquals("07700900123", field(a, R.id.edit_text_mobile_number).getText().toString());
        assertEquals("SW1A 1AA", field(a, R.id.edit_text_postcode).getText().toString());
        CheckBox contact = a.findViewById(R.id.checkbox_contact);
        assertTrue(contact.isChecked());
        // Every prefilled answer passes validation, so the button already reads "Next".
        assertEquals("Next", button(a));

        a.findViewById(R.id.text_view_terms_conditions).performClick();
        Intent terms = nextStarted(a);
        // Bundle has no value equality, so the extras are compared by their string form against
        // those of the warranty raw-resource intent.
        assertEquals(WebViewActivity.class.getName(), terms.getComponent().getClassName());
        assertEquals(WebViewActivity.createIntentForRawResource(a, R.raw.warranty).getExtras().toString(),
                terms.getExtras().toString());

        View addLine = a.findViewById(R.id.button_add_address_line);
        addLine.performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.edit_text_address_line2).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.edit_text_address_line3).getVisibility());
        addLine.performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.edit_text_address_line3).getVisibility());
        field(a, R.id.edit_text_address_line2).setText("Flat 2");
        field(a, R.id.edit_text_address_line3).setText("Block B");
        contact.setChecked(false);

        a.findViewById(R.id.relative_layout_next).performClick();
        // A successful send finishes the screen, so isFinishing marks when the request and the
        // saving are done.
        waitFor(a::isFinishing);
        // Form fields of the first accepted "warranty" request, keyed by the server's parameter
        // names.
        Map<String, String> sent = server.accepted("warranty").get(0);
        assertEquals("Mrs", sent.get("title"));
        assertEquals("Anna", sent.get("name_first"));
        assertEquals("07700900123", sent.get("mobile_phone"));
        assertEquals("Flat 2", sent.get("address2"));
        assertEquals("Block B", sent.get("address3"));
        // The unchecked contact box goes out as "2".
        assertEquals("2", sent.get("contact"));
        // Answers are saved only after the send. The phone comes from the line number, and the new
        // address lines and contact choice overwrite the prefilled ones.
        assertEquals("07700900123", AppPreferences.getPhoneNumber());
        assertEquals("Flat 2", AppPreferences.getAddress2());
        assertEquals("Block B", AppPreferences.getAddress3());
        assertFalse(AppPreferences.isCanContact());
    }

    @Test
    public void buttonShowsTheFirstFailingRuleAndSendsNothingUntilValid() {
        // Nothing is saved, so the first rule, the title, fails on a fresh form.
        RegisterWarrantyActivity a = open();
        assertEquals("Please enter a title", button(a));
        ((Spinner) a.findViewById(R.id.spinner_title)).setSelection(1);
        waitFor(() -> true);
        assertEquals("Please enter a valid name", button(a));
        // A last name with an apostrophe passes but a first name containing a digit does not. An
        // empty first name passes, so the rules move on to email.
        field(a, R.id.edit_text_last_name).setText("O'Brien");
        field(a, R.id.edit_text_first_name).setText("J0hn");
        assertEquals("Please enter a valid name", button(a));
        field(a, R.id.edit_text_first_name).setText("");
        assertEquals("Please enter a valid email", button(a));
        // An address with no dot after the @ is rejected.
        field(a, R.id.edit_text_email).setText("john@example");
        assertEquals("Please enter a valid email", button(a));
        field(a, R.id.edit_text_email).setText("john@example.com");
        assertEquals("Please enter a valid phone number", button(a));
        field(a, R.id.edit_text_mobile_number).setText("phone");
        assertEquals("Please enter a valid phone number", button(a));
        // A leading + and spaces are accepted in the phone number; letters are not.
        field(a, R.id.edit_text_mobile_number).setText("+44 7700 900123");
        assertEquals("Please enter a valid city", button(a));
        field(a, R.id.edit_text_city).setText("L");
        assertEquals("Please enter a valid city", button(a));
        field(a, R.id.edit_text_city).setText("Ly");
        assertEquals("Please enter a valid post code", button(a));
        field(a, R.id.edit_text_postcode).setText("123");
        assertEquals("Please enter a valid post code", button(a));
        field(a, R.id.edit_text_postcode).setText("1234");
        assertEquals("Please enter a valid address", button(a));
        field(a, R.id.edit_text_address_line1).setText("A");
        assertEquals("Please enter a valid address", button(a));
        View next = a.findViewById(R.id.relative_layout_next);
        // While any rule fails, the next button is disabled.
        assertFalse(next.isEnabled());
        // The tracker's hit count before and after clicking the disabled button must match, so the
        // click records nothing.
        int hits = MyGalaxyApplication.getInstance().getTracker().getHits().size();
        next.performClick();
        assertEquals(hits, MyGalaxyApplication.getInstance().getTracker().getHits().size());
        field(a, R.id.edit_text_address_line1).setText("Ab");
        // With every rule met, the label returns to "Next" and the button is enabled.
        assertEquals("Next", button(a));
        assertTrue(next.isEnabled());
    }

    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void refusalKeepsTheFormAndServerDownShowsTheErrorDialog() {
        saveAnswers();
        // Saved answers plus a saved phone number make the prefilled form valid.
        AppPreferences.setPhoneNumber("07700900123");
        RegisterWarrantyActivity a = open();
        // Counts the answers that reach the screen's own observer (the outermost, safe subscriber).
        AtomicInteger answers = new AtomicInteger();
        // Only SafeSubscriber instances, which RxJava wraps around the screen's own subscriber,
        // get wrapped. The wrapper forwards each event first and counts onNext and onError
        // afterwards, so a count means the screen has already handled the answer. onCompleted is
        // not counted, so one answer counts once.
        RxJavaHooks.setOnObservableStart((observable, start) -> subscriber -> start.call(
                !(subscriber instanceof SafeSubscriber) ? subscriber : new Subscriber<Object>((Subscriber<Object>) subscriber) {
                    public void onCompleted() {
                        ((Subscriber<Object>) subscriber).onCompleted();
                    }

                    public void onError(Throwable e) {
                        ((Subscriber<Object>) subscriber).onError(e);
                        answers.incrementAndGet();
                    }

                    public void onNext(Object answer) {
                        ((Subscriber<Object>) subscriber).onNext(answer);
                        answers.incrementAndGet();
                    }
                }));
        try {
            // An empty first name passes the form but the server wants one.
            field(a, R.id.edit_text_first_name).setText("");
            // Changing the city to "Leeds" lets the test see whether a refused send overwrites the
            // saved "London".
            field(a, R.id.edit_text_city).setText("Leeds");
            a.findViewById(R.id.relative_layout_next).performClick();
            waitFor(() -> answers.get() == 1);
            // The request reached the server but was not accepted; the screen stays open and the
            // saved answers keep their old values.
            assertEquals(1, server.requests().size());
            assertTrue(server.accepted("warranty").isEmpty());
            assertFalse(a.isFinishing());
            assertEquals("Anna", AppPreferences.getFirstname());
            assertEquals("London", AppPreferences.getCity());

            // With the server stopped, the second send ends in an error rather than a refusal: the
            // count reaches 2 and a "No connection" dialog is shown.
            server.stop();
            a.findViewById(R.id.relative_layout_next).performClick();
            waitFor(() -> answers.get() == 2);
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
            assertTrue(dialog.isShowing());
            assertEquals("No connection", shadowOf(dialog).getTitle().toString());
            assertFalse(a.isFinishing());
            assertEquals("London", AppPreferences.getCity());
        } finally {
            // Resetting in finally keeps the hook from wrapping subscribers in later tests, even
            // when an assertion fails.
            RxJavaHooks.reset();
        }
    }
}
