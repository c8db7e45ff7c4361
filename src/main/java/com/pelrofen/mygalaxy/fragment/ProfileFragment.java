/*
 * Drives the profile form. onCreateView binds the views, then runs initForm at once or, on Android
 * 6.0 and later without READ_PHONE_STATE, only after onRequestPermissionsResult reports a grant.
 * initForm fills the spinners and wires listeners that rerun validateForm and updateNextButton on
 * text, spinner and category changes. It ends with loadSavedValues, which restores stored answers
 * from AppPreferences. Tapping Next builds a ProductRegistration, which also sets push tags, and
 * posts it as a multipart form; SaveObserver writes the answers back through saveProfile only
 * after a successful response. Category toggles are saved to CategorySubscriptions at once and
 * reloaded in onResume.
 */
package com.pelrofen.mygalaxy.fragment;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrofen.mygalaxy.MyGalaxyApplication;
import com.pelrofen.mygalaxy.R;
import com.pelrofen.mygalaxy.activity.MainActivity;
import com.pelrofen.mygalaxy.activity.RegisterWarrantyActivity;
import com.pelrofen.mygalaxy.activity.SelectCategoriesActivity;
import com.pelrofen.mygalaxy.activity.WebViewActivity;
import com.pelrofen.mygalaxy.callback.LoadCallback;
import com.pelrofen.mygalaxy.model.ProductRegistration;
import com.pelrofen.mygalaxy.model.Category;
import com.pelrofen.mygalaxy.model.ProfileDetails;
import com.pelrofen.mygalaxy.network.ApiClient;
import com.pelrofen.mygalaxy.util.AnalyticsTracker;
import com.pelrofen.mygalaxy.util.AppPreferences;
import com.pelrofen.mygalaxy.util.CategorySubscriptions;
import com.pelrofen.mygalaxy.util.DeviceUtils;
import com.pelrofen.mygalaxy.util.PushTags;
import com.urbanairship.r;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedString;

import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * Holds the view references and form state its methods share. Every view field is assigned in
 * onCreateView and read by initForm and by the load, build and save methods, so none of those may
 * run before it.
 */
public class ProfileFragment extends Fragment {

    public static final String TAG = ProfileFragment.class.getName();
    private EditText firstNameEdit;
    EditText lastNameEdit;
    private RadioButton maleRadio;
    private RadioButton femaleRadio;
    private LinearLayout dobLayout;
    Spinner purchaseLocationSpinner;
    private Spinner purchaseMonthSpinner;
    private Spinner purchaseYearSpinner;
    Spinner lastPhoneSpinner;
    private Spinner dobDaySpinner;
    private Spinner dobMonthSpinner;
    private Spinner dobYearSpinner;
    /**
     * The eight product checkboxes map to the keys audio, camera, home, wearables, smartphone,
     * tablet, tv and bluray in both loadSavedValues and saveProfile. Adding a product needs an
     * entry in both places, or its state is saved but never restored (or the reverse).
     */
    CheckBox checkboxAudio;
    CheckBox checkboxSmartphone;
    CheckBox checkboxCamera;
    CheckBox checkboxTablet;
    CheckBox checkboxHomeAppliances;
    CheckBox checkboxTv;
    CheckBox checkboxWearables;
    CheckBox checkboxBluRay;
    /**
     * Checked means notifications are off. loadSavedValues sets it from the negation of
     * isNotificationsEnabled, saveProfile stores the negation back, and buildRegistration passes
     * it on unchanged as allNotificationsOff.
     */
    CheckBox checkboxNotification;
    CheckBox checkboxContact;
    private ImageView familyIcon;
    private ImageView entertainmentIcon;
    private ImageView sportIcon;
    private ImageView lifestyleIcon;
    private ImageView businessIcon;
    private ImageView technologyIcon;
    private RelativeLayout nextLayout;
    private RelativeLayout findCategoriesLayout;
    private RelativeLayout registerWarrantyLayout;
    private TextView termsText;
    private TextView privacyText;
    private MyGalaxyApplication app;
    /**
     * The hosting MainActivity, cast in onCreateView. submitProfile calls onLoaded before the
     * request starts; SaveObserver later calls onLoadedResult or onError on it.
     */
    LoadCallback callback;

    /**
     * Usage and tariff answers are saved and restored as spinner positions rather than item text,
     * so reordering the usage_types or tariffs arrays changes the meaning of values already
     * stored.
     */
    Spinner usageSpinner;
    Spinner tariffSpinner;

    /**
     * Read from AppPreferences.getWhereDidYouBuyId in loadSavedValues and applied directly as the
     * location spinner position. The stored value is a position because saveProfile writes it from
     * getSelectedItemPosition.
     */
    private int purchaseLocationIndex = 0;
    /**
     * Position in the last_phone array of the stored last phone. When no entry matches, the field
     * keeps its previous value, which is 0 (the header) on first load.
     */
    private int lastPhoneIndex = 0;
    /**
     * serviceProviders fills the location spinner, and buildRegistration reads
     * serviceProviderCodes at the same position. Both resource arrays must therefore have the same
     * length and order.
     */
    private String[] serviceProviders;
    private String[] serviceProviderCodes;
    private String[] monthNames;
    /**
     * purchaseYears is the header Year followed by the years from the current one down to 2007.
     * purchaseMonths is MM followed by 01 to 12. The month spinner itself shows monthNames, but
     * purchaseMonths is indexed by that spinner's position to build and look up the two-digit
     * month.
     */
    private ArrayList<String> purchaseYears;
    private ArrayList<String> purchaseMonths;
    private TextView nextText;
    /**
     * Set by validateForm at the first failed check and shown by updateNextButton in place of the
     * button label.
     */
    private String validationMessage;
    /**
     * Filled in loadSavedValues and copied into the registration by buildRegistration. Neither is
     * shown in the form.
     */
    private String email;
    private String deviceId;
    /**
     * Date-of-birth lists, each with a header at position 0. The index fields below follow the
     * spinner selections through listeners set in initForm, fall back to 0 when nothing is
     * selected, and are what saveProfile reads.
     */
    ArrayList<String> dobDays;
    ArrayList<String> dobMonths;
    ArrayList<String> dobYears;
    int dobDayIndex = 0;
    int dobMonthIndex = 0;
    int dobYearIndex = 0;
    private View rootView;
    private ApiClient profileApi;
    /**
     * Loaded from CategorySubscriptions. The icon code addresses it by fixed positions 0 to 5, so
     * the list must hold at least six entries in the order family, entertainment, sport,
     * lifestyle, business, technology.
     */
    private List<Category> categories;
    /**
     * Returns header followed by every integer from start to end inclusive, counting up when start
     * < end and down otherwise. Example: ("MM", 1, 12) gives MM, 01, 02, …, 12 (13 items), and
     * ("YYYY", 1999, 1900) gives YYYY, 1999, 1998, …, 1900 (101 items). When start equals end, the
     * descending branch runs and yields the header plus one value.
     */
    private static ArrayList<String> buildRange(String header, @SuppressWarnings("SameParameterValue") int start, int end) {
        ArrayList<String> values = new ArrayList<>();
        values.add(header);
        if (start < end) {
            for (int i = start; i <= end; i++) {
                // Padding values below 10 gives two-character days and months, e.g. 5 becomes 05.
                // loadSavedValues depends on this when it matches these items against substrings
                // of the stored eight-character dates.
                values.add(i < 10 ? "0" + i : String.valueOf(i));
            }
        } else {
            for (int i = start; i >= end; i--) {
                values.add(i < 10 ? "0" + i : String.valueOf(i));
            }
        }
        return values;
    }

    /**
     * Configures every control once the views are bound and the phone-state permission is settled.
     * Its last step, loadSavedValues, needs the range lists and adapters built here, so it must
     * stay at the end.
     */
    private void initForm() {

        // Read here and again in onResume. The category click listener toggles entries in this
        // list and saves the whole list back.
        categories = CategorySubscriptions.getCategories();

        dobLayout.setVisibility(View.VISIBLE);
        // Every change in either name field revalidates the form and relabels the Next button. The
        // before and after callbacks do nothing.
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateNextButton(validateForm());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
        firstNameEdit.addTextChangedListener(textWatcher);
        lastNameEdit.addTextChangedListener(textWatcher);


        monthNames = getResources().getStringArray(R.array.month_array);

        // build ranges
        purchaseMonths = buildRange("MM", 1, 12);

        monthNames = getResources().getStringArray(R.array.month_array);

        Calendar calendar = Calendar.getInstance();
        // Taking the current year at runtime adds one entry to the purchase year list each
        // calendar year with no code change.
        @SuppressWarnings("WrongConstant") int currentYear = calendar.get(Calendar.YEAR);
        // Counting down puts the newest year at position 1, right after the header.
        purchaseYears = buildRange("Year", currentYear, 2007);

        // Day items run 01 to 31 after the DD header, for every month.
        dobDays = buildRange("DD", 1, 31);
        ArrayAdapter<String> daySpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.view_spinner_control, dobDays);
        daySpinnerAdapter.setDropDownViewResource(R.layout.view_spinner_layout);
        dobDaySpinner.setAdapter(daySpinnerAdapter);
        // These birth-date listeners only record positions. Date of birth takes no part in
        // validateForm.
        dobDaySpinner.setOnItemSelectedListener((new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                dobDayIndex = pos;
            }
            public void onNothingSelected(AdapterView<?> parent) {
                dobDayIndex = 0;
            }
        }));

        dobMonths = buildRange("MM", 1, 12);
        ArrayAdapter<String> monthSpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.view_spinner_control, dobMonths);
        monthSpinnerAdapter.setDropDownViewResource(R.layout.view_spinner_layout);
        dobMonthSpinner.setAdapter(monthSpinnerAdapter);
        dobMonthSpinner.setOnItemSelectedListener((new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                dobMonthIndex = pos;
            }
            public void onNothingSelected(AdapterView<?> parent) {
                dobMonthIndex = 0;
            }
        }));

        // Birth years run from 1999 down to 1900. A stored year outside that span matches nothing
        // in loadSavedValues, so the year spinner stays on its header.
        dobYears = buildRange("YYYY", 1999, 1900);
        ArrayAdapter<String> yearSpinnerAdapter = new ArrayAdapter<>(getActivity(), R.layout.view_spinner_control, dobYears);
        yearSpinnerAdapter.setDropDownViewResource(R.layout.view_spinner_layout);
        dobYearSpinner.setAdapter(yearSpinnerAdapter);
        dobYearSpinner.setOnItemSelectedListener((new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                dobYearIndex = pos;
            }
            public void onNothingSelected(AdapterView<?> parent) {
                dobYearIndex = 0;
            }
        }));

        // One listener serves all six category icons. The view id picks the category at a fixed
        // position, flips its selected flag and swaps the icon between its plain and selected
        // drawables. The whole list is then saved and the form revalidated.
        View.OnClickListener categoryClickListener = new View.OnClickListener() {
            public void onClick(View view) {

                Category category = null;
                switch (view.getId()) {
                    case R.id.image_view_family:
                        category = categories.get(0);
                        category.selected = !category.selected;

                        if (category.selected)
                            familyIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_profile_family_selectstate));
                        else
                            familyIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_profile_family));

                        break;
                    case R.id.image_view_entertainment:
                        category = categories.get(1);
                        category.selected = !category.selected;

                        if (category.selected)
                            entertainmentIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_profile_entert_selectstate));
                        else
                            entertainmentIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_profile_entert));

                        break;
                    case R.id.image_view_sport:
                        category = categories.get(2);
                        category.selected = !category.selected;

                        if (category.selected)
                            sportIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_profile_sport_selectstate));
                        else
                            sportIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_profile_sport));

                        break;
                    case R.id.image_view_lifestyle:
                        category = categories.get(3);
                        category.selected = !category.selected;

                        if (category.selected)
                            lifestyleIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_profile_lifestyle_selectstate));
                        else
                            lifestyleIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_profile_lifestyle));

                        break;
                    case R.id.image_view_business:
                        category = categories.get(4);
                        category.selected = !category.selected;

                        if (category.selected)
                            businessIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_profile_business_selectstate));
                        else
                            businessIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_profile_business));

                        break;
                    case R.id.image_view_technology:
                        category = categories.get(5);
                        category.selected = !category.selected;

                        if (category.selected)
                            technologyIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_profile_tech_selectstate));
                        else
                            technologyIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), R.drawable.ic_profile_tech));

                        break;
                }

                AnalyticsTracker.trackCategoryNotification(category);

                // Because each toggle is saved immediately, category choices are kept even if the
                // profile itself is never submitted.
                CategorySubscriptions.saveCategories(categories);
                updateNextButton(validateForm());
            }
        };

        // Paints the icons from the stored flags before any click is possible, so the first toggle
        // starts from the displayed state.
        updateCategoryIcons();

        familyIcon.setOnClickListener(categoryClickListener);
        entertainmentIcon.setOnClickListener(categoryClickListener);
        sportIcon.setOnClickListener(categoryClickListener);
        lifestyleIcon.setOnClickListener(categoryClickListener);
        businessIcon.setOnClickListener(categoryClickListener);
        technologyIcon.setOnClickListener(categoryClickListener);

        // Opens SelectCategoriesActivity. onResume reloads categories from CategorySubscriptions
        // and repaints the icons when this fragment comes back to the foreground.
        findCategoriesLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(SelectCategoriesActivity.createIntent(getActivity()));
                AnalyticsTracker.trackNotificationProfileClick();
            }
        });

        serviceProviders = getResources().getStringArray(R.array.service_providers);
        serviceProviderCodes = getResources().getStringArray(R.array.service_providers_codes);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.view_spinner_control, serviceProviders);
        adapter.setDropDownViewResource(R.layout.view_spinner_layout);

        // buildRegistration and selectPurchaseDate index purchaseMonths by the month spinner's
        // position, even though the spinner displays month_array. month_array must therefore have
        // its header first and the months in calendar order, twelve of them.
        ArrayAdapter<String> yearAdapter = new ArrayAdapter<>(getActivity(), R.layout.view_spinner_control, purchaseYears);
        yearAdapter.setDropDownViewResource(R.layout.view_spinner_layout);

        ArrayAdapter<String> monthAdapter = new ArrayAdapter<>(getActivity(), R.layout.view_spinner_control, monthNames);
        monthAdapter.setDropDownViewResource(R.layout.view_spinner_layout);


        purchaseLocationSpinner.setAdapter(adapter);
        purchaseMonthSpinner.setAdapter(monthAdapter);
        purchaseYearSpinner.setAdapter(yearAdapter);

        // Shared by the purchase location, month and year spinners and the last-phone spinner. Any
        // selection change reruns validation, including the selections loadSavedValues makes in
        // code.
        OnItemSelectedListener spinnerListener = new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateNextButton(validateForm());
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                updateNextButton(validateForm());
            }
        };

        purchaseMonthSpinner.setOnItemSelectedListener(spinnerListener);
        purchaseYearSpinner.setOnItemSelectedListener(spinnerListener);
        purchaseLocationSpinner.setOnItemSelectedListener(spinnerListener);


        OnCheckedChangeListener onCheckedChangeListener = new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                switch (buttonView.getId()) {
                    case R.id.checkbox_smartphone:
                        new StringBuilder("smartphone checkbox changed: ").append(buttonView.isChecked());
                        break;
                    case R.id.checkbox_camera:
                        new StringBuilder("camera checkbox changed: ").append(buttonView.isChecked());
                        break;
                    case R.id.checkbox_tablet:
                        new StringBuilder("tablet checkbox changed: ").append(buttonView.isChecked());
                        break;
                    case R.id.checkbox_home_appliances:
                        new StringBuilder("home appliances checkbox changed: ").append(buttonView.isChecked());
                        break;
                    case R.id.checkbox_tv:
                        new StringBuilder("tv checkbox changed: ").append(buttonView.isChecked());
                        break;
                    case R.id.checkbox_wearables:
                        new StringBuilder("wearables checkbox changed: ").append(buttonView.isChecked());
                        break;
                    case R.id.checkbox_blu_ray:
                        new StringBuilder("blueray checkbox changed: ").append(buttonView.isChecked());
                        break;
                    case R.id.checkbox_audio:
                        new StringBuilder("audio changed: ").append(buttonView.isChecked());
                        break;
                    case R.id.checkbox_contact:
                        new StringBuilder("contact checkbox changed: ").append(buttonView.isChecked());
                        break;
                }
            }
        };

        checkboxAudio.setOnCheckedChangeListener(onCheckedChangeListener);
        checkboxSmartphone.setOnCheckedChangeListener(onCheckedChangeListener);
        checkboxCamera.setOnCheckedChangeListener(onCheckedChangeListener);
        checkboxTablet.setOnCheckedChangeListener(onCheckedChangeListener);
        checkboxHomeAppliances.setOnCheckedChangeListener(onCheckedChangeListener);
        checkboxTv.setOnCheckedChangeListener(onCheckedChangeListener);
        checkboxWearables.setOnCheckedChangeListener(onCheckedChangeListener);
        checkboxBluRay.setOnCheckedChangeListener(onCheckedChangeListener);

        ArrayAdapter<String> usageAdapter = new ArrayAdapter<>(getActivity(), R.layout.view_spinner_control,
                getActivity().getResources().getStringArray(R.array.usage_types));
        usageAdapter.setDropDownViewResource(R.layout.view_spinner_layout);
        usageSpinner.setAdapter(usageAdapter);

        ArrayAdapter<String> tariffAdapter = new ArrayAdapter<>(getActivity(), R.layout.view_spinner_control,
                getActivity().getResources().getStringArray(R.array.tariffs));
        tariffAdapter.setDropDownViewResource(R.layout.view_spinner_layout);
        tariffSpinner.setAdapter(tariffAdapter);

        // Position 0 of last_phone counts as no choice. buildRegistration and the warranty button
        // send an empty string for it.
        ArrayAdapter<String> phoneAdapter = new ArrayAdapter<>(getActivity(), R.layout.view_spinner_control,
                getActivity().getResources().getStringArray(R.array.last_phone));
        phoneAdapter.setDropDownViewResource(R.layout.view_spinner_layout);

        lastPhoneSpinner.setAdapter(phoneAdapter);
        lastPhoneSpinner.setOnItemSelectedListener(spinnerListener);

        // On Android 6.0 and later without READ_PHONE_STATE, a tap only asks for the permission
        // through the activity with code 101 and submits nothing; the user has to tap again after
        // granting. Otherwise the registration is built and submitted.
        nextLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

                    ActivityCompat.requestPermissions(getActivity(), new String[] { Manifest.permission.READ_PHONE_STATE }, 101);

                } else {
                    // Built from the form as it stands at the moment of the tap. The button is
                    // enabled only while validateForm passes, so header positions reach here only
                    // for fields that validation does not check.
                    ProductRegistration productRegistration = buildRegistration();
                    submitProfile(productRegistration);
               }
            }
        });

        checkboxNotification.setOnCheckedChangeListener(onCheckedChangeListener);
        checkboxContact.setOnCheckedChangeListener(onCheckedChangeListener);

        registerWarrantyLayout.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Stores the text of lastNameEdit as the surname. Position 0 of the last
                // phone spinner is the header and is stored as an empty string.
                AppPreferences.setSurname(lastNameEdit.getText().toString());
                AppPreferences.setLastPhone(lastPhoneSpinner.getSelectedItemPosition() == 0
                        ? "" : (String) lastPhoneSpinner.getSelectedItem());
                startActivity(new Intent(getActivity(), RegisterWarrantyActivity.class));
                AnalyticsTracker.trackWarrantyOpen();
                PushTags.addRegisterWarrantyOpen();
            }
        });
        // Terms and privacy open bundled raw resources in WebViewActivity.
        termsText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(WebViewActivity.createIntentForRawResource(getActivity(), R.raw.terms));
                AnalyticsTracker.trackWarrantyTermsClick();
                PushTags.addRegisterWarrantySubmit();
            }
        });
        privacyText.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                startActivity(WebViewActivity.createIntentForRawResource(getActivity(), R.raw.privacy_policy));
                AnalyticsTracker.trackPrivacyPolicyClick();
            }
        });

        // Runs last so the restored text and selections pass through the watchers and listeners
        // set above, which leaves the Next button matching the restored values.
        loadSavedValues();
    }

    /**
     * Sends the registration as a multipart form whose part names are the field keys for the save
     * endpoint. The call runs on the io scheduler and delivers to the main thread, where
     * SaveObserver handles the outcome.
     */
    void submitProfile(ProductRegistration pr) {

        TypedString model = new TypedString(pr.modelNo);
        // Concatenating with an empty string makes email and device id Strings, so a null value is
        // sent as the text null.
        TypedString email = new TypedString(pr.email + "");
        TypedString imei = new TypedString(pr.imei + "");
        TypedString firstname = new TypedString(pr.firstName);
        TypedString surname = new TypedString(pr.lastName);
        TypedString gender = new TypedString(pr.gender);
        TypedString location = new TypedString(pr.purchasePlace);
        TypedString date = new TypedString(pr.purchaseDate);
        TypedString lastPhone = new TypedString(pr.lastPhone);
        TypedString deviceToken = new TypedString(pr.deviceToken);

        MultipartTypedOutput output = new MultipartTypedOutput();
        output.addPart("model", model);
        output.addPart("email", email);
        output.addPart("imei", imei);
        output.addPart("name_first", firstname);
        output.addPart("name_last", surname);
        output.addPart("gender", gender);
        output.addPart("purchase_place", location);
        output.addPart("purchase_date", date);
        output.addPart("last_phone", lastPhone);
        output.addPart("device_token", deviceToken);


        // The callback receives the registration before the request starts, so it cannot assume
        // the save worked. The result arrives later through SaveObserver as onLoadedResult or
        // onError.
        callback.onLoaded(pr);

        // SaveObserver holds this fragment until the request finishes, then calls its saveProfile
        // and callback.
        profileApi.saveProfile(output, Schedulers.io(), AndroidSchedulers.mainThread())
                .subscribe(new SaveObserver(ProfileFragment.this));

    }

    /**
     * Takes the result of validateForm, which must run first so validationMessage matches. When
     * the form is invalid, the disabled button shows the reason in place of its label.
     */
    void updateNextButton(boolean isValid) {
        nextLayout.setEnabled(isValid);
        if (isValid) {
            nextText.setText(app.getString(R.string.save_changes));
        } else {
            nextText.setText(validationMessage);
        }
    }

    /**
     * Finds year and month in the generated lists by case-insensitive text and selects their
     * positions. A value that is not found selects 0, the header, and validateForm then rejects
     * the date. Example: month 03 matches position 3 of purchaseMonths (MM, 01, 02, 03).
     */
    private void selectPurchaseDate(String year, String month) {

        int yearIndex = 0;
        for (int i = 0; i < purchaseYears.size(); i++) {
            if (purchaseYears.get(i).equalsIgnoreCase(year)) {
                yearIndex = i;
                break;
            }
        }

        int monthIndex = 0;
        for (int i = 0; i < purchaseMonths.size(); i++) {
            if (purchaseMonths.get(i).equalsIgnoreCase(month)) {
                monthIndex = i;
                break;
            }
        }

        purchaseYearSpinner.setSelection(yearIndex);
        purchaseMonthSpinner.setSelection(monthIndex);
    }

    /**
     * Checks the rules in order and stops at the first failure, so only one message is kept. First
     * name is required; last name is optional, but if given it follows the same pattern of letters
     * in any script, spaces, periods, apostrophes and hyphens. Location, month and year must be
     * past position 0. A name with a hyphen or apostrophe passes; one containing a digit fails
     * with the name message.
     */
    private boolean validateForm() {
        boolean isValid = false;

        if (firstNameEdit.getText().toString().length() == 0) {
            validationMessage = "Please enter a valid name";
        } else if (firstNameEdit.getText().toString().length() > 0
                && !Pattern.matches("^[\\p{L} .'-]+$", firstNameEdit.getText().toString())) {
            validationMessage = "Please enter a valid name";
        } else if (lastNameEdit.getText().toString().length() > 0
                && !Pattern.matches("^[\\p{L} .'-]+$", lastNameEdit.getText().toString())) {
            validationMessage = "Please enter a valid name";
        } else if (purchaseLocationSpinner.getSelectedItemPosition() == 0) {
            validationMessage = "Enter a purchase location";
        } else if (purchaseMonthSpinner.getSelectedItemPosition() == 0 || purchaseYearSpinner.getSelectedItemPosition() == 0) {
            validationMessage = "Please enter a purchase date";
        } else {
            isValid = true;
        }

        return isValid;
    }

    /**
     * Sets each icon from its category's stored flag rather than toggling it, so repeated calls,
     * such as the one in onResume, always give the same picture.
     */
    private void updateCategoryIcons() {
        familyIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), categories.get(0).selected ?
                R.drawable.ic_profile_family_selectstate : R.drawable.ic_profile_family));
        entertainmentIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), categories.get(1).selected ?
                R.drawable.ic_profile_entert_selectstate : R.drawable.ic_profile_entert));
        sportIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), categories.get(2).selected ?
                R.drawable.ic_profile_sport_selectstate : R.drawable.ic_profile_sport));
        lifestyleIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), categories.get(3).selected ?
                R.drawable.ic_profile_lifestyle_selectstate : R.drawable.ic_profile_lifestyle));
        businessIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), categories.get(4).selected ?
                R.drawable.ic_profile_business_selectstate : R.drawable.ic_profile_business));
        technologyIcon.setImageDrawable(ContextCompat.getDrawable(getActivity(), categories.get(5).selected ?
                R.drawable.ic_profile_tech_selectstate : R.drawable.ic_profile_tech));
    }

    /**
     * Restores the form from AppPreferences and caches email and device id for buildRegistration.
     * It needs the range lists and adapters built earlier in initForm.
     */
    private void loadSavedValues() {
        email = (AppPreferences.getEmail());
        deviceId = (DeviceUtils.getDeviceIdOrSerial(getActivity()));

        firstNameEdit.setText(AppPreferences.getFirstname());
        lastNameEdit.setText(AppPreferences.getSurname());
        maleRadio.setChecked(AppPreferences.isMale());

        // The stored date of birth is split into four, two and two characters for year, month and
        // day. Each part is matched as text against the zero-padded lists, so a month stored as 4
        // instead of 04 matches nothing. A value shorter than eight characters leaves all three
        // spinners on their headers.
        if (AppPreferences.getDob().length() >= 8) {
            String dob = AppPreferences.getDob();
            String year = dob.substring(0, 4);
            String month = dob.substring(4,6);
            String day = dob.substring(6,8);

            int yearIndex = 0;
            for (int i = 0; i < dobYears.size(); i++) {
                if (dobYears.get(i).equalsIgnoreCase(year)) {
                    yearIndex = i;
                    break;
                }
            }

            int monthIndex = 0;
            for (int i = 0; i < dobMonths.size(); i++) {
                if (dobMonths.get(i).equalsIgnoreCase(month)) {
                    monthIndex = i;
                    break;
                }
            }

            int dayIndex = 0;
            for (int i = 0; i < dobDays.size(); i++) {
                if (dobDays.get(i).equalsIgnoreCase(day)) {
                    dayIndex = i;
                    break;
                }
            }

            // Selections are applied after all three lookups. Each part that was not found falls
            // back to its header on its own.
            dobYearSpinner.setSelection(yearIndex);
            dobMonthSpinner.setSelection(monthIndex);
            dobDaySpinner.setSelection(dayIndex);

        }

        new StringBuilder("Retrieving location: ").append(AppPreferences.getWhereDidYouBuyId());

        // The stored id is used directly as a spinner position. The second argument to
        // setSelection asks for an animated change.
        purchaseLocationIndex = (AppPreferences.getWhereDidYouBuyId());
        purchaseLocationSpinner.setSelection(purchaseLocationIndex, true);

        // Only the year and month of the purchase date are restored. The day digits are ignored,
        // and buildRegistration always writes day 01.
        if (AppPreferences.getWhenDidYouBuy().length() >= 8) {
            String date = AppPreferences.getWhenDidYouBuy();
            String year = date.substring(0, 4);
            String month = date.substring(4, 6);
            selectPurchaseDate(year, month);
        }

        // The product keys must match the strings saveProfile writes. A missing key leaves its box
        // unchecked.
        Set<String> whichProducts = AppPreferences.getWhichProducts();
        checkboxAudio.setChecked(whichProducts.contains("audio"));
        checkboxCamera.setChecked(whichProducts.contains("camera"));
        checkboxHomeAppliances.setChecked(whichProducts.contains("home"));
        checkboxWearables.setChecked(whichProducts.contains("wearables"));
        checkboxSmartphone.setChecked(whichProducts.contains("smartphone"));
        checkboxTablet.setChecked(whichProducts.contains("tablet"));
        checkboxTv.setChecked(whichProducts.contains("tv"));
        checkboxBluRay.setChecked(whichProducts.contains("bluray"));

        checkboxNotification.setChecked(!AppPreferences.isNotificationsEnabled());
        checkboxContact.setChecked(AppPreferences.isCanContact());
        usageSpinner.setSelection(AppPreferences.getUsage());
        tariffSpinner.setSelection(AppPreferences.getTariff());

        // The last phone is stored as item text, so it is looked up in last_phone by
        // case-insensitive match to recover the spinner position.
        String[] lastPhones = getResources().getStringArray(R.array.last_phone);
        String phone = AppPreferences.getLastPhone();
        for (int i = 0; i < lastPhones.length; i++) {
            if (lastPhones[i].equalsIgnoreCase(phone)) {
                lastPhoneIndex = i;
                break;
            }
        }
        lastPhoneSpinner.setSelection(lastPhoneIndex);
    }

    /**
     * Reads the current form into the ProductRegistration that is submitted. It also builds a
     * fuller ProfileDetails that goes only to PushTags.setProfileTags, then records a full-profile
     * analytics event. Header positions are not filtered here; validation is relied on for that.
     */
    ProductRegistration buildRegistration() {
        ProductRegistration pr = new ProductRegistration();

        pr.deviceToken = r.a().j.m();

        pr.modelNo = (DeviceUtils.getDeviceModel());
        pr.email = (email);
        pr.imei = (deviceId);
        pr.firstName = (firstNameEdit.getText().toString());
        pr.lastName = (lastNameEdit.getText().toString());
        if (maleRadio.isChecked()) {
            pr.gender = "male";
        } else if (femaleRadio.isChecked()) {
            pr.gender = "female";
        } else {
            pr.gender = "";
        }
        // The location spinner position picks the code from the parallel codes array.
        pr.purchasePlace = (serviceProviderCodes[purchaseLocationSpinner.getSelectedItemPosition()]);
        // The purchase date is the year item, then the two-digit month item, then a fixed day 01,
        // giving eight characters in year-month-day order. Example: year position 1 (the current
        // year) and month position 3 give that year followed by 0301.
        pr.purchaseDate = (purchaseYears.get(purchaseYearSpinner.getSelectedItemPosition()) +
                purchaseMonths.get(purchaseMonthSpinner.getSelectedItemPosition()) + "01");
        pr.lastPhone = (lastPhoneSpinner.getSelectedItemPosition() == 0 ? "" : (String) lastPhoneSpinner.getSelectedItem());

        ProfileDetails profileDetails = new ProfileDetails();
        profileDetails.isBasicProfile = (false);
        profileDetails.handsetModel = (pr.modelNo);
        profileDetails.email = (pr.email);
        profileDetails.imei = (pr.imei);
        profileDetails.firstName = (pr.firstName);
        profileDetails.lastName = (pr.lastName);
        profileDetails.gender = (pr.gender);
        profileDetails.purchasePlace = (pr.purchasePlace);
        profileDetails.purchaseDate = (pr.purchaseDate);
        profileDetails.deviceUse = (usageSpinner.getSelectedItemPosition());
        profileDetails.tariff = (tariffSpinner.getSelectedItemPosition());
        profileDetails.ownsAudio = (checkboxAudio.isChecked());
        profileDetails.ownsSmartphone = (checkboxSmartphone.isChecked());
        profileDetails.ownsCamera = (checkboxCamera.isChecked());
        profileDetails.ownsTablet = (checkboxTablet.isChecked());
        profileDetails.ownsHomeAppliance = (checkboxHomeAppliances.isChecked());
        profileDetails.ownsTv = (checkboxTv.isChecked());
        profileDetails.ownsWearable = (checkboxWearables.isChecked());
        profileDetails.ownsBluRay = (checkboxBluRay.isChecked());
        // The store name is lowercased and each space becomes a hyphen, e.g. an entry Online Store
        // becomes online-store.
        profileDetails.whereBought = (serviceProviders[purchaseLocationSpinner.getSelectedItemPosition()]
                .toLowerCase().replaceAll(" ", "-"));
        // Months here are zero-based: position 1 (01) becomes 0 and position 12 becomes 11. The
        // header at position 0 would give -1.
        profileDetails.whenBoughtMonth = (purchaseMonthSpinner.getSelectedItemPosition() - 1);
        profileDetails.whenBoughtYear = (purchaseYears.get(purchaseYearSpinner.getSelectedItemPosition()));
        profileDetails.androidVersion = (Build.VERSION.RELEASE);
        // Day and year of birth are sent as list text, so a spinner left on its header sends DD or
        // YYYY.
        profileDetails.dobDay = (dobDays.get(dobDaySpinner.getSelectedItemPosition()));
        profileDetails.dobMonth = (dobMonthSpinner.getSelectedItemPosition() - 1);
        profileDetails.dobYear = (dobYears.get(dobYearSpinner.getSelectedItemPosition()));
        profileDetails.androidVersion = (Build.VERSION.RELEASE);
        profileDetails.manufacturer = (DeviceUtils.getManufacturer());
        profileDetails.networkOperator = (DeviceUtils.getNetworkOperator(getActivity()));
        profileDetails.appVersion = (DeviceUtils.getAppVersion(getActivity()));
        profileDetails.lastDevice = (pr.lastPhone);
        profileDetails.allNotificationsOff = (checkboxNotification.isChecked());
        profileDetails.optIn = (checkboxContact.isChecked());
        PushTags.setProfileTags(profileDetails);
        AnalyticsTracker.trackFullProfile();
        return pr;
    }

    /**
     * Writes the answers to AppPreferences. SaveObserver calls this only after a successful
     * response, so a failed request leaves the earlier stored values in place. The date of birth
     * is the year, month and day items joined in the layout that loadSavedValues splits as 4+2+2;
     * any spinner still on its header contributes its header text instead.
     */
    void saveProfile() {
        AppPreferences.setSurname(lastNameEdit.getText().toString());
        AppPreferences.setDob(dobYears.get(dobYearIndex) + dobMonths.get(dobMonthIndex) + dobDays.get(dobDayIndex));
        Set<String> products = new HashSet<>();
        if (checkboxAudio.isChecked()) products.add("audio");
        if (checkboxCamera.isChecked()) products.add("camera");
        if (checkboxHomeAppliances.isChecked()) products.add("home");
        if (checkboxWearables.isChecked()) products.add("wearables");
        if (checkboxSmartphone.isChecked()) products.add("smartphone");
        if (checkboxTablet.isChecked()) products.add("tablet");
        if (checkboxTv.isChecked()) products.add("tv");
        if (checkboxBluRay.isChecked()) products.add("bluray");
        AppPreferences.setWhichProducts(products);
        AppPreferences.setUsage(usageSpinner.getSelectedItemPosition());
        AppPreferences.setTariff(tariffSpinner.getSelectedItemPosition());
        // Negated because the stored flag means enabled while the checkbox means off.
        AppPreferences.setNotificationsEnabled(!checkboxNotification.isChecked());
        // Stored as a spinner position, which loadSavedValues applies directly.
        AppPreferences.setWhereDidYouBuyId(purchaseLocationSpinner.getSelectedItemPosition());
        AppPreferences.setLastProfileChange(DeviceUtils.formatDate(System.currentTimeMillis()));
        AppPreferences.setCanContact(checkboxContact.isChecked());
        // Stores the selected item text, which is the header text when position 0 is selected.
        AppPreferences.setLastPhone((String) lastPhoneSpinner.getSelectedItem());
    }

    /**
     * Binds the views, then either runs initForm right away or, on Android 6.0 and later without
     * READ_PHONE_STATE, asks for it with code 101 and leaves the form unconfigured until
     * onRequestPermissionsResult sees a grant.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so layout parameters from the container are not applied to the
        // root view.
        rootView = inflater.inflate(R.layout.fragment_profile, null, false);

        firstNameEdit = (EditText) rootView.findViewById(R.id.edit_text_firstname);
        lastNameEdit = (EditText) rootView.findViewById(R.id.edit_text_lastname);
        maleRadio = (RadioButton) rootView.findViewById(R.id.radio_button_male);
        femaleRadio = (RadioButton) rootView.findViewById(R.id.radio_button_female);
        dobLayout = (LinearLayout) rootView.findViewById(R.id.layout_dob);
        purchaseLocationSpinner = (Spinner) rootView.findViewById(R.id.spinner_purchase_location);
        purchaseMonthSpinner = (Spinner) rootView.findViewById(R.id.spinner_purchase_month);
        purchaseYearSpinner = (Spinner) rootView.findViewById(R.id.spinner_purchase_year);
        lastPhoneSpinner = (Spinner) rootView.findViewById(R.id.spinner_last_phone);
        nextLayout = (RelativeLayout) rootView.findViewById(R.id.relative_layout_next);
        nextText = (TextView) rootView.findViewById(R.id.text_view_next_button);
        dobDaySpinner = (Spinner) rootView.findViewById(R.id.spinner_dob_day);
        dobMonthSpinner = (Spinner) rootView.findViewById(R.id.spinner_dob_month);
        dobYearSpinner = (Spinner) rootView.findViewById(R.id.spinner_dob_year);
        familyIcon = (ImageView) rootView.findViewById(R.id.image_view_family);
        entertainmentIcon = (ImageView) rootView.findViewById(R.id.image_view_entertainment);
        sportIcon = (ImageView) rootView.findViewById(R.id.image_view_sport);
        lifestyleIcon = (ImageView) rootView.findViewById(R.id.image_view_lifestyle);
        businessIcon = (ImageView) rootView.findViewById(R.id.image_view_business);
        technologyIcon = (ImageView) rootView.findViewById(R.id.image_view_technology);
        findCategoriesLayout = (RelativeLayout) rootView.findViewById(R.id.relative_layout_find_categories);
        checkboxAudio = (CheckBox) rootView.findViewById(R.id.checkbox_audio);
        checkboxSmartphone = (CheckBox) rootView.findViewById(R.id.checkbox_smartphone);
        checkboxCamera = (CheckBox) rootView.findViewById(R.id.checkbox_camera);
        checkboxTablet = (CheckBox) rootView.findViewById(R.id.checkbox_tablet);
        checkboxHomeAppliances = (CheckBox) rootView.findViewById(R.id.checkbox_home_appliances);
        checkboxTv = (CheckBox) rootView.findViewById(R.id.checkbox_tv);
        checkboxWearables = (CheckBox) rootView.findViewById(R.id.checkbox_wearables);
        checkboxBluRay = (CheckBox) rootView.findViewById(R.id.checkbox_blu_ray);
        usageSpinner = (Spinner) rootView.findViewById(R.id.spinner_usage);
        tariffSpinner = (Spinner) rootView.findViewById(R.id.spinner_tariff);
        checkboxNotification = (CheckBox) rootView.findViewById(R.id.checkbox_notification);
        checkboxContact = (CheckBox) rootView.findViewById(R.id.checkbox_contact);

        rootView.findViewById(R.id.text_view_email_disclaimer).setVisibility(View.GONE);

        registerWarrantyLayout = (RelativeLayout) rootView.findViewById(R.id.relative_layout_register_warranty);
        termsText = (TextView) rootView.findViewById(R.id.text_view_terms_conditions);
        privacyText = (TextView) rootView.findViewById(R.id.text_view_privacy);

        // These three must be set before initForm, which may run a few lines below. The cast
        // requires the host activity to be MainActivity and throws ClassCastException otherwise.
        app = (MyGalaxyApplication) getActivity().getApplication();
        profileApi = app.apiClient;
        callback = ((MainActivity) getActivity());

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

            // Uses the fragment's own requestPermissions so the result is delivered to this
            // fragment's onRequestPermissionsResult.
            requestPermissions(new String[]{ Manifest.permission.READ_PHONE_STATE } , 101);

        } else {
            initForm();
        }

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Handles code 101. A grant runs initForm. A denial where the system still allows asking again
     * shows a dialog that either asks again or closes the activity. A denial without that option
     * shows a toast and finishes the activity. Other codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch(requestCode) {
            case 101 :
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    //permission granted
                    initForm();
                } else {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {

                        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {

                            // Permission denied, but the user may still be asked again.
                            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                            LayoutInflater inflater = LayoutInflater.from(getActivity());

                            View layout = inflater.inflate(R.layout.dialog_no_permission, null);

                            builder.setView(layout);
                            // The back key can dismiss the dialog, but a touch outside cannot, as
                            // set below. Dismissing with back runs neither button, so initForm
                            // does not run.
                            builder.setCancelable(true);
                            builder.setPositiveButton("Ask me again", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                                        // The new result comes back through this same method, so
                                        // the dialog can appear again after each denial.
                                        ProfileFragment.this.requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 101);
                                    }
                                }
                            });
                            builder.setNegativeButton("Exit the app", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    Toast.makeText(getActivity(), "Phone state permission denied", Toast.LENGTH_SHORT).show();
                                    getActivity().finish();
                                }
                            });
                            AlertDialog mDialog = builder.create();
                            mDialog.setCanceledOnTouchOutside(false);
                            mDialog.show();

                        } else {
                            // Permission denied.
                            Toast.makeText(getActivity(), "Phone state permission denied", Toast.LENGTH_SHORT).show();
                            getActivity().finish();
                        }
                    }
                }

                break;

            default: super.onRequestPermissionsResult(requestCode, permissions, grantResults); break;

        }
    }

    /**
     * Reloads categories every time the fragment resumes, including the first time, and repaints
     * the icons. The click listener from initForm reads this same field, so toggles after a resume
     * act on the reloaded list.
     */
    @Override
    public void onResume() {
        super.onResume();
        categories = CategorySubscriptions.getCategories();
        updateCategoryIcons();
    }
}
