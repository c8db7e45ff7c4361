/*
 * Collects a product registration through a form and submits it as a multipart request. The form
 * takes a first name, an email chosen from device accounts or typed in, a purchase provider, and a
 * purchase month and year. Each text change and spinner item selection reruns validateForm, whose
 * first failure message becomes the text of the disabled Next button. Selections are kept as
 * spinner indexes and turned into values only at submit, where the profile is also pushed as tags
 * and tracked. The request goes through a ProgressFragment found by tag on resume, which stores
 * the registration and hands the response to a RegistrationSubscriber.
 */
package com.pelrofen.mygalaxy.fragment;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.format.DateUtils;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelrofen.mygalaxy.MyGalaxyApplication;
import com.pelrofen.mygalaxy.R;
import com.pelrofen.mygalaxy.activity.StartupActivity;
import com.pelrofen.mygalaxy.model.ProductRegistration;
import com.pelrofen.mygalaxy.model.ProfileDetails;
import com.pelrofen.mygalaxy.util.AnalyticsTracker;
import com.pelrofen.mygalaxy.util.AppPreferences;
import com.pelrofen.mygalaxy.util.DeviceUtils;
import com.pelrofen.mygalaxy.util.PushTags;
import com.urbanairship.r;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Pattern;

import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedString;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class RegisterFragment extends Fragment{

    public static final String TAG = RegisterFragment.class.getName();

    /**
     * Holds the bundle from onCreate until onResume restores the form from it and then clears it.
     */
    private Bundle savedState;

    private View rootView;
    private EditText nameField;
    private EditText emailField;
    private Spinner locationSpinner;
    private Spinner monthSpinner;
    private Spinner yearSpinner;
    private Spinner addressSpinner;
    private TextView nextButton;

    /**
     * Each list has a label at index 0, so spinner index 0 means no choice. monthOptions supplies
     * the numeric month for an index while the spinner shows monthNames.
     */
    private ArrayList<String> monthOptions, yearOptions;
    /**
     * providers and providerCodes are parallel arrays, both indexed by the location spinner
     * position.
     */
    private String[] monthNames, providers, providerCodes;
    /**
     * Account emails from the device. When the list is non-empty, validateForm takes the email
     * from it instead of from the text field.
     */
    private ArrayList<String> foundAddresses;

    /**
     * validationMessage holds the first failure from validateForm. selectedEmail is the email
     * validateForm last chose, and submitRegistration reads it.
     */
    private String validationMessage, selectedEmail;

    // SELECTION STATE
    int purchaseMonthIndex    = 0;
    /**
     * Index 0 of each spinner is its label, which validateForm treats as unset.
     */
    int purchaseYearIndex     = 0;
    int purchaseLocationIndex = 0;
    private int addressIndex       = 0;
    /**
     * Holds one of the STATE_ constants. It is saved with the form so that restoring can show the
     * address spinner again.
     */
    private int emailSelectState   = 0;

    /**
     * When this is null, submitRegistration still sets push tags and tracks, but sends nothing and
     * leaves submitted false.
     */
    private ProgressFragment submitFragment;

    // STATE CONSTANTS
    private static final int STATE_NOEMAIL = 0;
    private static final int STATE_CHOOSE_EMAIL = 1;

    /**
     * Once true, the Next button ignores taps. onCreateView resets it for a new view.
     */
    public boolean submitted = false;

    /**
     * Returns an ArrayList of numeric strings counting from a start value to an end value (inclusive),
     * upwards or downwards, with a label string as the first item in the array
     *
     * @param label the custom label for the default field
     * @param startValue the value to count from
     * @param endValue the value to count to
     * @return the formatted array with a label and a range of numbers from start to end
     */
    private static ArrayList<String> buildOptionList(String label, int startValue, int endValue) {
        ArrayList<String> list = new ArrayList<>();

        list.add(label);

        // Counts up when start is below end and down otherwise, so equal values add one item. For
        // example, ("MM", 1, 12) gives MM, 01 to 12, and (x, 12, 9) gives x, 12, 11, 10, 09.
        if(startValue < endValue) {
            while(startValue <= endValue) {
                // Values below 10 get a leading zero, so 7 becomes "07". This keeps months two
                // characters long in the purchase date.
                list.add((startValue < 10) ? "0"+startValue : String.valueOf(startValue));
                startValue ++;
            }
        } else {
            while(startValue >= endValue) {
                list.add((startValue < 10) ? "0"+startValue : String.valueOf(startValue));
                startValue --;
            }
        }

        return list;
    }

    /**
     * While disabled, the button also serves as the error display by showing validationMessage.
     */
    final void updateNextButton(boolean valid) {
        if(valid) {
            nextButton.setEnabled(true);
            nextButton.setText(getText(R.string.register_lets_go));
        } else {
            nextButton.setEnabled(false);
            nextButton.setText(validationMessage);
        }
    }

    /**
     * Checks the fields in a fixed order and stops at the first failure, so only that message is
     * shown. As a side effect it sets selectedEmail, which submitRegistration relies on.
     */
    final boolean validateForm() {
        // NULL CHECK
        String name = nameField.getText().toString();
        // An empty name reports the generic complete-all-fields message instead of the name
        // message.
        boolean hasName = name.length() != 0;

        if(!hasName) {
            validationMessage = getString(R.string.complete_all_fields);
            return false;
        }

        // NAME VALIDATION
        boolean validName = Pattern.matches("^[\\p{L} .'-]+$", name);

        // The pattern accepts letters from any script, spaces, dots, apostrophes and hyphens. A
        // hyphenated name passes, and any name with a digit fails.
        if(!validName) {
            validationMessage = "Please enter a valid name";
            return false;
        }

        // GET EMAILS
        if(!foundAddresses.isEmpty()) {
            // When addresses were found, the spinner choice is used and the text field is ignored.
            // addressIndex must be a valid index into foundAddresses.
            selectedEmail = foundAddresses.get(addressIndex);
        } else {
            // With no found addresses, the typed text is the email.
            selectedEmail = emailField.getText().toString();
        }

        // EMAIL VALIDATION
        boolean validEmail = Patterns.EMAIL_ADDRESS.matcher(selectedEmail).matches();

        // Checked with the platform's Patterns.EMAIL_ADDRESS.
        if(!validEmail) {
            validationMessage = "Please enter an email";
            return false;
        }

        // LOCATION VALIDATION
        boolean validLocation = purchaseLocationIndex != 0;

        // Index 0 of the provider list is its label, so it counts as no location.
        if(!validLocation) {
            validationMessage = "Enter a purchase location";
            return false;
        }


        // DATE VALIDATION
        // NULL CHECK
        boolean hasDate = (purchaseYearIndex != 0) && (purchaseMonthIndex != 0);

        // MAX DATE CHECK: NO MONTH AFTER THE CURRENT ONE IN THE CURRENT YEAR
        Calendar now = Calendar.getInstance();
        int currentYear = now.get(Calendar.YEAR);
        int currentMonth = now.get(Calendar.MONTH);
        // Calendar.MONTH is zero-based, so adding one makes it comparable with the 01 to 12 month
        // values.
        currentMonth++;

        boolean validDate = hasDate;

        if(hasDate) {
            // hasDate has already excluded index 0, so the label string is never parsed here.
            int selectedYear = Integer.parseInt(yearOptions.get(purchaseYearIndex));

            // Only the current year limits the month, and any month of an earlier year is
            // accepted. In month 3 of the current year, 04 fails and 03 passes.
            if(selectedYear == currentYear) {
                int selectedMonth = Integer.parseInt(monthOptions.get(purchaseMonthIndex));

                if(selectedMonth > currentMonth) validDate = false;
            }
        }

        // Covers both a missing month or year and a month later than the current one.
        if(!validDate) {
            validationMessage = "Please enter a purchase date";
            return false;
        }

        return true;
    }


    /************************************
     ****    METHODS
     ***********************************/

    private void showEmailSpinner() {
        // The typed field is hidden and disabled, and the address spinner takes its place.
        emailField.setEnabled(false);
        emailField.setVisibility(View.GONE);
        addressSpinner.setVisibility(View.VISIBLE);

        populateAddressSpinner();
    }

    private void populateAddressSpinner() {
        // ArrayAdapter wraps the foundAddresses list itself as its data.
        ArrayAdapter<String> addressAdapter = new ArrayAdapter<>(getActivity(), R.layout.view_spinner_control_register_email, foundAddresses);

        addressAdapter.setDropDownViewResource(R.layout.view_spinner_layout_register);
        addressSpinner.setAdapter(addressAdapter);
        addressSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The spinner's first child is its collapsed, selected view, and it turns black
                // once an address is chosen.
                TextView addressText = (TextView) parent.getChildAt(0);
                if(addressText != null) addressText.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), R.color.black));

                // Choosing an address switches to STATE_CHOOSE_EMAIL and revalidates with that
                // address.
                addressIndex = position;
                emailSelectState = STATE_CHOOSE_EMAIL;
                updateNextButton(validateForm());
            }

            @Override
            public final void onNothingSelected(AdapterView<?> parent) {
                addressIndex = 0;
            }
        });
        // Reapplies the remembered index, and an item-selected callback then revalidates.
        addressSpinner.setSelection(addressIndex);
    }

    /**
     * Builds the request from the stored indexes and selectedEmail, so it relies on a validateForm
     * pass that enabled the button. It then pushes profile tags and tracking before sending
     * through the ProgressFragment.
     */
    public final void submitRegistration() {
        ProductRegistration productRegistration = new ProductRegistration();

        // PUSH
        productRegistration.deviceToken = r.a().j.m();

        //PRODUCT REG
        productRegistration.modelNo          = DeviceUtils.getDeviceModel();
        productRegistration.email            = selectedEmail;
        productRegistration.imei             = DeviceUtils.getDeviceIdOrSerial(getActivity());
        productRegistration.firstName        = nameField.getText().toString();
        productRegistration.lastName         = "";
        productRegistration.gender           = "";
        // The same index selects the shown provider, its code, and the value stored in
        // preferences.
        productRegistration.purchasePlace    = providerCodes[purchaseLocationIndex];
        AppPreferences.setWhereDidYouBuyId(purchaseLocationIndex);
        // Joins the year, the two-digit month and the day "01" into an eight-character yyyymmdd
        // string, where month index 7 contributes "07".
        productRegistration.purchaseDate     = yearOptions.get(purchaseYearIndex) + monthOptions.get(purchaseMonthIndex) + "01";
        productRegistration.lastPhone        = "";
        productRegistration.serialNo         = Build.SERIAL;

        productRegistration.deviceToken = r.a().j.m();

        // PROFILE FOR PUSH TAGS
        ProfileDetails profileDetails = new ProfileDetails();

        profileDetails.registered    = true;
        profileDetails.handsetModel  = productRegistration.modelNo;
        profileDetails.email         = productRegistration.email;
        profileDetails.imei          = productRegistration.imei;
        profileDetails.firstName     = productRegistration.firstName;
        profileDetails.lastName      = productRegistration.lastName;
        profileDetails.gender        = productRegistration.gender;
        profileDetails.purchasePlace = productRegistration.purchasePlace;
        profileDetails.purchaseDate  = productRegistration.purchaseDate;

        // Example: a provider named "Some Shop" becomes the tag "some-shop".
        String providerTag = providers[locationSpinner.getSelectedItemPosition()].toLowerCase();
        providerTag = providerTag.replaceAll(" ", "-");

        profileDetails.whereBought          = providerTag;
        // Month spinner index minus one, so index 1 (the first month) becomes 0 and the label
        // becomes -1.
        profileDetails.whenBoughtMonth      = monthSpinner.getSelectedItemPosition()-1;
        // These profile values read the spinners' current positions, while the registration uses
        // the stored indexes.
        profileDetails.whenBoughtYear       = yearOptions.get(yearSpinner.getSelectedItemPosition());
        profileDetails.androidVersion       = Build.VERSION.RELEASE;
        profileDetails.samsungOsVersion     = DeviceUtils.getOsVersion();
        profileDetails.googleAccount        = DeviceUtils.getGoogleAccountName(getActivity());
        profileDetails.samsungAccount       = DeviceUtils.getSamsungEmailAccount(getActivity());
        profileDetails.lastDevice           = productRegistration.lastPhone;

        // PUSH INITIAL PUSH TAGS
        PushTags.setProfileTags(profileDetails);
        PushTags.addNewEnrol();

        // TRACK
        AnalyticsTracker.trackInitialProfile();

        // Without the ProgressFragment nothing is sent and submitted stays false, so a later tap
        // can try again.
        if(submitFragment != null) {
            ProgressFragment progressFragment = submitFragment;

            // BUILD MULTIPART REQUEST
            TypedString model         = new TypedString(productRegistration.modelNo);
            // Concatenating with "" turns a null email or imei into the text "null" instead of
            // passing null.
            TypedString email         = new TypedString("" + productRegistration.email);
            TypedString imei          = new TypedString("" + productRegistration.imei);
            TypedString firstName     = new TypedString(productRegistration.firstName);
            TypedString lastName      = new TypedString(productRegistration.lastName);
            TypedString gender        = new TypedString(productRegistration.gender);
            TypedString purchasePlace = new TypedString(productRegistration.purchasePlace);
            TypedString purchaseDate  = new TypedString(productRegistration.purchaseDate);
            TypedString lastPhone     = new TypedString(productRegistration.lastPhone);
            TypedString deviceToken   = null;

            // Only the device token part is optional. Every other part is sent, including the
            // empty strings.
            if(productRegistration.deviceToken != null) {
                deviceToken = new TypedString(productRegistration.deviceToken);
            }

            MultipartTypedOutput output = new MultipartTypedOutput();
            output.addPart("model", model);
            output.addPart("email", email);
            output.addPart("imei", imei);
            output.addPart("name_first", firstName);
            output.addPart("name_last", lastName);
            output.addPart("gender", gender);
            output.addPart("purchase_place", purchasePlace);
            output.addPart("purchase_date", purchaseDate);
            output.addPart("last_phone", lastPhone);

            if(deviceToken != null) {
                output.addPart("device_token", deviceToken);
            }

            // SUBMIT
            progressFragment.registrationStore.save(productRegistration);
            ((MyGalaxyApplication) progressFragment.getActivity().getApplication()).apiClient
                    .registerProduct(output, Schedulers.io(), AndroidSchedulers.mainThread())
                    .subscribe(new RegistrationSubscriber(progressFragment));
            // Set once the request is subscribed, before any response arrives, so from then on the
            // Next button ignores taps whatever the outcome.
            submitted = true;
        }
    }

    /**
     * Makes the read-only email field editable after a 300 ms delay, and then drops the tap
     * handler that asked for the accounts permission.
     */
    public final void focusEmailField() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                emailField.requestFocus();
                // onCreateView turned off the input type and focusability, so both are restored
                // here to let the keyboard open.
                emailField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                emailField.setFocusable(true);
                emailField.setFocusableInTouchMode(true);
                emailField.requestFocus();
                // Removing the listener stops later taps from requesting the accounts permission
                // again.
                emailField.setOnClickListener(null);
            }
        }, 300L);
        // Set at once, before the delayed block runs.
        emailSelectState = STATE_NOEMAIL;
    }

    /**
     * Rereads the account emails and switches the form between typed entry and the address spinner
     * depending on whether any were found.
     */
    public final void loadFoundAddresses() {
        //IF NO EMAILS, LET THE USER TYPE ONE, OTHERWISE SHOW THE SPINNER
        foundAddresses = DeviceUtils.getAccountEmails(getActivity());

        if (foundAddresses.isEmpty()) {
            focusEmailField();
            emailSelectState = STATE_NOEMAIL;
        } else {
            showEmailSpinner();
            emailSelectState = STATE_CHOOSE_EMAIL;
        }
    }


    /************************************
     ****    LIFECYCLE METHODS
     ***********************************/

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Kept so that onResume can restore the form once the views exist and the spinners have
        // their adapters.
        this.savedState = savedInstanceState;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_register2, null, false);

        nameField      = (EditText) rootView.findViewById(R.id.edit_text_firstname);
        emailField     = (EditText) rootView.findViewById(R.id.edit_text_email);
        locationSpinner  = (Spinner) rootView.findViewById(R.id.spinner_purchase_location);
        monthSpinner        = (Spinner) rootView.findViewById(R.id.spinner_purchase_month);
        yearSpinner        = (Spinner) rootView.findViewById(R.id.spinner_purchase_year);
        nextButton    = (TextView) rootView.findViewById(R.id.text_view_next_button);
        addressSpinner     = (Spinner) rootView.findViewById(R.id.spinner_found_addresses);

        // The disabled button shows this until the first validation runs.
        validationMessage = getString(R.string.complete_all_fields);
        // A newly created view always starts unsubmitted.
        submitted = false;

        foundAddresses = DeviceUtils.getAccountEmails(getActivity());

        // VALIDATION
        TextWatcher validationWatcher = new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit to the name or email reruns the full validation and updates the button.
                updateNextButton(validateForm());
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            public void afterTextChanged(Editable s) { }
        };

        nameField.addTextChangedListener(validationWatcher);
        emailField.addTextChangedListener(validationWatcher);

        // The field starts non-editable, and a tap asks the host StartupActivity for the accounts
        // permission instead of opening the keyboard. The cast requires that host.
        emailField.setInputType(InputType.TYPE_NULL);
        emailField.setFocusable(false);
        emailField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((StartupActivity)getActivity()).checkAccountsPermission();
            }
        });

        // EMAIL ADDRESS SPINNER
        foundAddresses = DeviceUtils.getAccountEmails(getActivity());

        // The spinner is filled whether or not any address was found, and showEmailSpinner also
        // makes it visible.
        populateAddressSpinner();

        // LOCATION SPINNER
        providers = getResources().getStringArray(R.array.service_providers);
        providerCodes = getResources().getStringArray(R.array.service_providers_codes);

        ArrayAdapter<String> locationAdapter = new ArrayAdapter<>(getActivity(), R.layout.view_spinner_control_register, providers);
        locationAdapter.setDropDownViewResource(R.layout.view_spinner_layout_register);
        locationSpinner.setAdapter(locationAdapter);
        locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                purchaseLocationIndex = position;

                if (parent != null) {
                    TextView locationText = (TextView) parent.getChildAt(0);
                    if (locationText != null) {
                        // Position 0 is the label, drawn in the hint colour, while real choices
                        // are black. The year and month spinners use the same rule.
                        int colorId = (position == 0) ? R.color.register_field_hint : R.color.black;
                        locationText.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), colorId));
                    }
                }

                updateNextButton(validateForm());
            }

            @Override
            public final void onNothingSelected(AdapterView<?> parent) {
                purchaseLocationIndex = 0;
                updateNextButton(validateForm());
            }
        });

        // YEAR SPINNER
        Calendar now = Calendar.getInstance();
        int currentYear = now.get(Calendar.YEAR);
        // Years count down from the current year to 2007, so index 1 is the current year and
        // higher indexes go further back.
        yearOptions = buildOptionList("Year", currentYear, 2007);

        ArrayAdapter<String> yearAdapter = new ArrayAdapter<>(getActivity(), R.layout.view_spinner_control_register, yearOptions);
        yearAdapter.setDropDownViewResource(R.layout.view_spinner_layout_register);
        yearSpinner.setAdapter(yearAdapter);
        yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                if (parent != null) {
                    TextView yearText = (TextView) parent.getChildAt(0);
                    if (yearText != null) {
                        int colorId = (position == 0) ? R.color.register_field_hint : R.color.black;
                        yearText.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), colorId));
                    }
                }

                purchaseYearIndex = position;
                updateNextButton(validateForm());
            }

            @Override
            public final void onNothingSelected(AdapterView<?> parent) {
                purchaseYearIndex = 0;
            }
        });

        // MONTH SPINNER
        monthOptions = buildOptionList("MM", 1, 12);
        // The spinner shows monthNames, but validation and submit read monthOptions at the same
        // index, so both arrays must line up, with index 1 as month 01.
        monthNames = getResources().getStringArray(R.array.month_array);
        ArrayAdapter<String> monthAdapter = new ArrayAdapter<>(getActivity(), R.layout.view_spinner_control_register, monthNames);
        monthAdapter.setDropDownViewResource(R.layout.view_spinner_layout_register);
        monthSpinner.setAdapter(monthAdapter);
        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (parent != null) {
                    TextView monthText = (TextView) parent.getChildAt(0);
                    if (monthText != null) {
                        int colorId = (position == 0) ? R.color.register_field_hint : R.color.black;
                        monthText.setTextColor(android.support.v4.content.ContextCompat.getColor(getContext(), colorId));
                    }
                }

                purchaseMonthIndex = position;
                updateNextButton(validateForm());
            }

            @Override
            public final void onNothingSelected(AdapterView<?> parent) {
                purchaseMonthIndex = 0;
            }
        });

        // BUTTON
        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Tracked on every tap, including taps ignored after a submit.
                AnalyticsTracker.trackRegisterSubmit();

                // ENSURE HAS NOT ALREADY BEEN CLICKED
                if(!submitted) {
                    // Below Android M, runtime permissions do not apply, so the registration is
                    // submitted directly.
                    if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                        submitRegistration();
                    } else {
                        // CHECK IF USER HAS ENABLED PHONE PERMISSION
                        int phonePermission = android.support.v4.content.ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE);

                        // Submits only when READ_PHONE_STATE is already granted.
                        if(phonePermission == PackageManager.PERMISSION_GRANTED) {
                            submitRegistration();
                        } else {
                            // This tap submits nothing. The outcome arrives in the activity's
                            // permission callback under code 101.
                            getActivity().requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 101);
                        }
                    }
                }
            }
        });

        // PUSH TAGS
        PushTags.addHandsetModelTag();
        AppPreferences.recordFirstEverRun();
        String previousFirstRunDate = AppPreferences.getFirstEverRunDate();
        // A missing first-run date counts as 0, so the day count spans the whole time since the
        // epoch and the new-open tag is removed.
        long firstDateOpenMillis = previousFirstRunDate.isEmpty() ? 0 : Long.valueOf(previousFirstRunDate);
        long nowMillis = System.currentTimeMillis();
        // Whole days since the first recorded run. Example: 45 days gives 45, which removes the
        // new-open tag.
        int daysSinceInstall = (nowMillis > firstDateOpenMillis) ? (int) ((nowMillis - firstDateOpenMillis) / DateUtils.DAY_IN_MILLIS) : 0;

        // Thirty or more whole days removes the new-open tag, and fewer adds it, so 29 days adds
        // it. A first-run time in the future counts as 0 days.
        if(daysSinceInstall >= 30) {
            PushTags.removeNewOpen();
        } else {
            PushTags.addNewOpen();
        }

        // DISPATCH ANALYTIC
        AnalyticsTracker.trackRegisterImpression();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // ATTEMPT TO RESTORE STATE
        if(savedState != null) {

            // TEXT
            nameField.setText(savedState.getString("firstname"));

            // SPINNERS
            locationSpinner.setSelection(savedState.getInt("purchase_location"));
            monthSpinner.setSelection(savedState.getInt("purchase_month"));
            yearSpinner.setSelection(savedState.getInt("purchase_year"));

            // EMAIL
            emailField.setText(savedState.getString("email_field_email"));

            // RESTORE ADDRESS SPINNER IF AVAILABLE
            addressIndex = savedState.getInt("email_spinner_email");
            addressSpinner.setSelection(addressIndex);

            // The address spinner is shown again only if an address was being chosen. Otherwise
            // the restored typed email stays in the field.
            emailSelectState = savedState.getInt("email_select_state");

            if(emailSelectState == STATE_CHOOSE_EMAIL) showEmailSpinner();

            // UPDATE BUTTON
            updateNextButton(validateForm());
            // Restored once; later resumes keep what the user has entered since.
            savedState = null;
        }

        // FIND SUBMISSION FRAGMENT
        FragmentManager manager = getActivity().getSupportFragmentManager();
        // Looked up on each resume, so a ProgressFragment added later is found. The value is null
        // if none has that tag.
        submitFragment = (ProgressFragment) manager.findFragmentByTag(ProgressFragment.TAG);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // TEXT
        outState.putString("firstname", nameField.getText().toString());

        // SPINNERS
        outState.putInt("purchase_location", purchaseLocationIndex);
        outState.putInt("purchase_month", purchaseMonthIndex);
        outState.putInt("purchase_year", purchaseYearIndex);

        // EMAIL
        outState.putString("email_field_email", emailField.getText().toString());
        // The address index is read from the spinner itself, while location, month and year come
        // from the fields the listeners set.
        outState.putInt("email_spinner_email", addressSpinner.getSelectedItemPosition());
        outState.putInt("email_select_state", emailSelectState);

        super.onSaveInstanceState(outState);
    }
}
