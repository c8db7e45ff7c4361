/*
 * Collects the owner's title, name, email, phone, address and contact choice to register the
 * device's warranty, prefilling each field from AppPreferences. Every text change and title
 * selection reruns validateForm, and setNextEnabled turns the result into the Next button's
 * enabled state and label, which shows the first failing rule. Tapping Next while it is enabled
 * builds a ProductRegistration, keeps it in pendingForm, and posts its values with device and
 * purchase details as a multipart request. A non-negative response status marks the device
 * registered, writes pendingForm back to AppPreferences and closes the screen; a request error
 * shows the error dialog.
 */
package com.pelrofen.mygalaxy.activity;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.Menu;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.pelrofen.mygalaxy.MyGalaxyApplication;
import com.pelrofen.mygalaxy.R;
import com.pelrofen.mygalaxy.callback.LoadCallback;
import com.pelrofen.mygalaxy.model.ProductRegistration;
import com.pelrofen.mygalaxy.model.RegistrationResponse;
import com.pelrofen.mygalaxy.network.ApiClient;
import com.pelrofen.mygalaxy.util.AnalyticsTracker;
import com.pelrofen.mygalaxy.util.AppPreferences;
import com.pelrofen.mygalaxy.util.DeviceUtils;
import com.pelrofen.mygalaxy.util.ErrorDialogs;
import com.pelrofen.mygalaxy.util.PushTags;
import com.urbanairship.r;

import java.util.regex.Pattern;

import retrofit.mime.MultipartTypedOutput;
import retrofit.mime.TypedString;

import rx.Observer;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

/**
 * As a LoadCallback, onLoaded can replace pendingForm, onLoadedResult receives the registration
 * response and onError receives failures.
 */
public class RegisterWarrantyActivity extends ToolbarActivity implements LoadCallback {
	public static final String TAG = RegisterWarrantyActivity.class.getName();
	ApiClient api;
	private MyGalaxyApplication app;
	EditText editTextCity;
	EditText editTextPostcode;
	/**
	 * Set by validateForm to the message for the first check that failed; setNextEnabled shows it
	 * as the button label while the form is invalid.
	 */
	private String errorMessage;
	private TextView nextButtonText;
	RelativeLayout nextLayout;
	/**
	 * The form last submitted, or the one passed to onLoaded; onLoadedResult saves its values to
	 * preferences only when this is non-null.
	 */
	ProductRegistration pendingForm;
	private Spinner titleSpinner;
	private TextView termsText;
	EditText firstNameEdit;
	EditText lastNameEdit;
	EditText emailEdit;
	EditText phoneEdit;
	EditText addressLine1Edit;
	EditText addressLine2Edit;
	EditText addressLine3Edit;
	private Button addLineButton;
	int addressLineCount = 1;
	CheckBox contactCheckBox;
	/**
	 * Codes parallel to the title_name display array: the spinner shows the names, and the code at
	 * the same index is what gets sent and stored.
	 */
	String[] titleValues;
	private String[] titleNames;
	/**
	 * Empty until the spinner reports a selection, and reset to empty when nothing is selected;
	 * validateForm rejects the form while it is empty.
	 */
	String selectedTitle = "";
    private class TitleSelectedListener implements AdapterView.OnItemSelectedListener {
        private TitleSelectedListener() {
        }

        /**
         * Keeps selectedTitle in step with the spinner and revalidates, so changing the title can
         * enable or disable Next.
         */
        public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
            RegisterWarrantyActivity.this.selectedTitle = RegisterWarrantyActivity.this.titleValues[position];
            RegisterWarrantyActivity.this.setNextEnabled(RegisterWarrantyActivity.this.validateForm());
        }

        public void onNothingSelected(AdapterView<?> parent) {
            RegisterWarrantyActivity.this.selectedTitle = "";
            RegisterWarrantyActivity.this.setNextEnabled(RegisterWarrantyActivity.this.validateForm());
        }
    }

    /**
     * All views are bound before any listener is attached or field prefilled, because setText on a
     * watched field fires validateForm, which reads every field.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_warranty);
        setupToolbar();
        if (getSupportActionBar() != null) {
            setBackButtonColor(R.color.black);
            showTitle(R.string.register_warranty);
            this.toolbar.setBackgroundColor(getResources().getColor(R.color.white));
        }
        this.app = (MyGalaxyApplication) getApplication();
        this.api = this.app.apiClient;
        this.titleSpinner = (Spinner) findViewById(R.id.spinner_title);
        this.firstNameEdit = (EditText) findViewById(R.id.edit_text_first_name);
        this.lastNameEdit = (EditText) findViewById(R.id.edit_text_last_name);
        this.emailEdit = (EditText) findViewById(R.id.edit_text_email);
        this.phoneEdit = (EditText) findViewById(R.id.edit_text_mobile_number);
        this.addressLine1Edit = (EditText) findViewById(R.id.edit_text_address_line1);
        this.addressLine2Edit = (EditText) findViewById(R.id.edit_text_address_line2);
        this.addressLine3Edit = (EditText) findViewById(R.id.edit_text_address_line3);
        this.editTextCity = (EditText) findViewById(R.id.edit_text_city);
        this.editTextPostcode = (EditText) findViewById(R.id.edit_text_postcode);
        this.addLineButton = (Button) findViewById(R.id.button_add_address_line);
        this.contactCheckBox = (CheckBox) findViewById(R.id.checkbox_contact);
        this.nextLayout = (RelativeLayout) findViewById(R.id.relative_layout_next);
        this.nextButtonText = (TextView) findViewById(R.id.text_view_next_button);
        this.termsText = (TextView) findViewById(R.id.text_view_terms_conditions);
        ArrayAdapter<String> titleSpinnerAdapter = new ArrayAdapter(this, R.layout.view_spinner_warranty_control, getResources().getStringArray(R.array.title_name));
        titleSpinnerAdapter.setDropDownViewResource(R.layout.view_spinner_layout);
        this.titleSpinner.setAdapter(titleSpinnerAdapter);
        this.titleValues = getResources().getStringArray(R.array.title_value);
        this.titleNames = getResources().getStringArray(R.array.title_name);
        this.titleSpinner.setOnItemSelectedListener(new TitleSelectedListener());
        // Restores the saved title code by finding its index in titleValues and selecting that
        // spinner row; selectedTitle is then set by the spinner listener. If no code matches, no
        // row is selected here.
        String title = AppPreferences.getTitleId();
        for (int i = 0; i < this.titleValues.length; i++) {
            if (title.equals(this.titleValues[i])) {
                title = this.titleNames[i];
                this.titleSpinner.setSelection(i);
            }
        }
        // One watcher is shared by all nine text fields and revalidates on every edit.
        TextWatcher textWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                RegisterWarrantyActivity.this.setNextEnabled(RegisterWarrantyActivity.this.validateForm());
            }

            public void afterTextChanged(Editable s) {
            }
        };
        this.firstNameEdit.addTextChangedListener(textWatcher);
        this.lastNameEdit.addTextChangedListener(textWatcher);
        this.emailEdit.addTextChangedListener(textWatcher);
        this.phoneEdit.addTextChangedListener(textWatcher);
        this.addressLine1Edit.addTextChangedListener(textWatcher);
        this.addressLine2Edit.addTextChangedListener(textWatcher);
        this.addressLine3Edit.addTextChangedListener(textWatcher);
        this.editTextCity.addTextChangedListener(textWatcher);
        this.editTextPostcode.addTextChangedListener(textWatcher);
        this.addLineButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (RegisterWarrantyActivity.this.addressLineCount == 1) {
                    RegisterWarrantyActivity.this.addressLine2Edit.setVisibility(View.VISIBLE);
                    RegisterWarrantyActivity.this.addressLineCount = RegisterWarrantyActivity.this.addressLineCount + 1;
                } else if (RegisterWarrantyActivity.this.addressLineCount == 2) {
                    RegisterWarrantyActivity.this.addressLine3Edit.setVisibility(View.VISIBLE);
                    RegisterWarrantyActivity.this.addressLineCount = RegisterWarrantyActivity.this.addressLineCount + 1;
                }
            }
        });
        this.contactCheckBox.setChecked(AppPreferences.isCanContact());
        this.nextLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Guard so a submission starts only when the last validation passed.
                if (RegisterWarrantyActivity.this.nextLayout.isEnabled()) {
                    String serial = Build.SERIAL;
                    ProductRegistration form = new ProductRegistration();
                    form.modelNo = DeviceUtils.getDeviceModel();
                    form.serialNo = serial;
                    form.email = RegisterWarrantyActivity.this.emailEdit.getText().toString();
                    form.imei = DeviceUtils.getDeviceIdOrSerial(RegisterWarrantyActivity.this);
                    form.title = RegisterWarrantyActivity.this.selectedTitle;
                    form.firstName = RegisterWarrantyActivity.this.firstNameEdit.getText().toString();
                    form.lastName = RegisterWarrantyActivity.this.lastNameEdit.getText().toString();
                    form.address1 = RegisterWarrantyActivity.this.addressLine1Edit.getText().toString();
                    form.address2 = "";
                    form.address3 = "";
                    if (RegisterWarrantyActivity.this.addressLine2Edit.getText().toString().length() > 0) {
                        form.address2 = RegisterWarrantyActivity.this.addressLine2Edit.getText().toString();
                        if (RegisterWarrantyActivity.this.addressLine3Edit.getText().toString().length() > 0) {
                            form.address3 = RegisterWarrantyActivity.this.addressLine3Edit.getText().toString();
                        }
                    }
                    form.city = RegisterWarrantyActivity.this.editTextCity.getText().toString();
                    form.postCode = RegisterWarrantyActivity.this.editTextPostcode.getText().toString();
                    form.mobilePhone = RegisterWarrantyActivity.this.phoneEdit.getText().toString();
                    // "1" = may be contacted, "2" = no contact
                    form.contact = RegisterWarrantyActivity.this.contactCheckBox.isChecked() ? "1" : "2";
                    form.deviceToken = r.a().j.m();
                    // Kept in the form so that onLoadedResult can store it again after a
                    // successful response.
                    form.lastPhone = AppPreferences.getLastPhone();
                    TypedString model_no = new TypedString(form.modelNo);
                    TypedString email = new TypedString("" + form.email);
                    TypedString imei = new TypedString("" + form.imei);
                    TypedString title = new TypedString(form.title);
                    TypedString firstName = new TypedString(form.firstName);
                    TypedString lastName = new TypedString(form.lastName);
                    TypedString mobilePhone = new TypedString(form.mobilePhone);
                    TypedString city = new TypedString(form.city);
                    TypedString postCode = new TypedString(form.postCode);
                    TypedString address1 = new TypedString(form.address1);
                    TypedString address2 = new TypedString(form.address2);
                    TypedString address3 = new TypedString(form.address3);
                    if (form.address2 != null) {
                        address2 = new TypedString(form.address2);
                        if (form.address3 != null) {
                            address3 = new TypedString(form.address3);
                        }
                    }
                    TypedString contact = new TypedString(form.contact);
                    // Gender, purchase place and purchase date are not on this screen; they are
                    // read from AppPreferences.
                    String deviceGender = AppPreferences.isMale() ? "male" : "female";
                    TypedString gender = new TypedString(deviceGender);
                    TypedString where_did_you_buy = new TypedString(AppPreferences.getWhereDidYouBuy());
                    TypedString when_did_you_buy = new TypedString(AppPreferences.getWhenDidYouBuy());
                    TypedString last_phone = new TypedString(AppPreferences.getLastPhone());
                    TypedString serial_no = new TypedString(serial);
                    TypedString device_token = new TypedString(form.deviceToken);
                    // Each part name is a request field name carrying one string value.
                    MultipartTypedOutput multipartTypedOutput = new MultipartTypedOutput();
                    multipartTypedOutput.addPart("model_no", model_no);
                    multipartTypedOutput.addPart("serial_no", serial_no);
                    multipartTypedOutput.addPart("last_phone", last_phone);
                    multipartTypedOutput.addPart("email", email);
                    multipartTypedOutput.addPart("imei", imei);
                    multipartTypedOutput.addPart("title", title);
                    multipartTypedOutput.addPart("name_first", firstName);
                    multipartTypedOutput.addPart("name_last", lastName);
                    multipartTypedOutput.addPart("mobile_phone", mobilePhone);
                    multipartTypedOutput.addPart("city", city);
                    multipartTypedOutput.addPart("postCode", postCode);
                    multipartTypedOutput.addPart("address1", address1);
                    multipartTypedOutput.addPart("address2", address2);
                    multipartTypedOutput.addPart("address3", address3);
                    multipartTypedOutput.addPart("contact", contact);
                    multipartTypedOutput.addPart("gender", gender);
                    multipartTypedOutput.addPart("purchase_place", where_did_you_buy);
                    multipartTypedOutput.addPart("purchase_date", when_did_you_buy);
                    multipartTypedOutput.addPart("product_code", new TypedString("aaa"));
                    multipartTypedOutput.addPart("device_token", device_token);
                    // Stored before the request goes out so the response handler can save exactly
                    // the values that were sent.
                    RegisterWarrantyActivity.this.pendingForm = form;
                    // A response is handed to onLoadedResult and a failure to onError; onCompleted
                    // does nothing.
                    api.submitRegistration(multipartTypedOutput, Schedulers.io(), AndroidSchedulers.mainThread()).subscribe(new Observer<RegistrationResponse>() {
                        @Override
                        public void onCompleted() {
                        }

                        @Override
                        public void onError(Throwable e) {
                            RegisterWarrantyActivity.this.onError(e);
                        }

                        @Override
                        public void onNext(RegistrationResponse response) {
                            RegisterWarrantyActivity.this.onLoadedResult(response);
                        }
                    });
                    // The push opt-in tag follows the checkbox as soon as Next is tapped, whatever
                    // the request's later outcome.
                    if (form.contact.equals("1")) {
                        PushTags.addOptInTag();
                    } else {
                        PushTags.removeOptInTag();
                    }
                    AnalyticsTracker.trackWarrantySubmit();
                }
            }
        });
        this.contactCheckBox.setChecked(AppPreferences.isCanContact());
        this.termsText.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the bundled warranty terms in WebViewActivity.
                RegisterWarrantyActivity.this.startActivity(WebViewActivity.createIntentForRawResource(RegisterWarrantyActivity.this, R.raw.warranty));
                AnalyticsTracker.trackWarrantyTermsClick();
            }
        });
        this.emailEdit.setText(AppPreferences.getEmail());
        this.firstNameEdit.setText(AppPreferences.getFirstname());
        this.lastNameEdit.setText(AppPreferences.getSurname());
        // A saved number takes precedence; only when it is empty does the line number from
        // TelephonyManager fill the field.
        String phoneNumber = AppPreferences.getPhoneNumber();
        if (phoneNumber.length() == 0) {
           phoneNumber = ((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
        }
        this.phoneEdit.setText(phoneNumber);
        this.addressLine1Edit.setText(AppPreferences.getAddress1());
        this.addressLine2Edit.setText(AppPreferences.getAddress2());
        this.addressLine3Edit.setText(AppPreferences.getAddress3());
        this.editTextCity.setText(AppPreferences.getCity());
        this.editTextPostcode.setText(AppPreferences.getPostcode());
        // Hides the soft keyboard if a field has focus once prefilling is done.
        View view = getCurrentFocus();
        if (view != null) {
            ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * The enabled state and the label change together: valid shows the "next" string and invalid
     * shows errorMessage. validateForm must therefore run first so that the message matches the
     * current failure.
     */
    protected void setNextEnabled(boolean enabled) {
        this.nextLayout.setEnabled(enabled);
        if (enabled) {
            this.nextButtonText.setText(R.string.next);
        } else {
            this.nextButtonText.setText(this.errorMessage);
        }
    }

    boolean validateForm() {
        if (this.selectedTitle.equals("")) {
            this.errorMessage = "Please enter a title";
        } else if ((this.firstNameEdit.getText().toString().length() <= 0 || Pattern.matches("^[\\p{L} .'-]+$", this.firstNameEdit.getText().toString())) && this.lastNameEdit.getText().toString().length() != 0 && (this.lastNameEdit.getText().toString().length() <= 0 || Pattern.matches("^[\\p{L} .'-]+$", this.lastNameEdit.getText().toString()))) {
            if (!Patterns.EMAIL_ADDRESS.matcher(this.emailEdit.getText().toString()).matches()) {
                this.errorMessage = "Please enter a valid email";
            } else if (Patterns.PHONE.matcher(this.phoneEdit.getText().toString()).matches()) {
                // Lengths count every character, spaces included, so a city of " a" has length 2
                // and passes.
                if (this.editTextCity.getText().length() < 2) {
                    this.errorMessage = "Please enter a valid city";
                } else if (this.editTextPostcode.getText().length() < 4) {
                    this.errorMessage = "Please enter a valid post code";
                } else if (this.addressLine1Edit.getText().length() < 2) {
                    this.errorMessage = "Please enter a valid address";
                } else {
                    return true;
                }
            } else {
                this.errorMessage = "Please enter a valid phone number";
            }
        } else {
            this.errorMessage = "Please enter a valid name";
        }
        return false;
    }

    /**
     * Inflates the action_article menu.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.action_article, menu);
        return true;
    }

    public void onPause() {
        super.onPause();
    }

    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Lets a loader supply the form that a successful response will save.
     */
    @Override
	public void onLoaded(ProductRegistration registration) {
		this.pendingForm = registration;
	}

	@Override
	public void onLoadedResult(RegistrationResponse response) {
		// Any status of zero or more counts as success; a negative status leaves the screen open
		// with no message.
		if (response.status.intValue() >= 0) {
			// The registered flag is set even when pendingForm is null, in which case nothing else
			// is saved and the screen stays open.
			AppPreferences.markRegistered();
			if (this.pendingForm != null) {
				AppPreferences.setTitleId(this.pendingForm.title);
				AppPreferences.setFirstname(this.pendingForm.firstName);
				AppPreferences.setSurname(this.pendingForm.lastName);
				AppPreferences.setEmail(this.pendingForm.email);
				AppPreferences.setPhoneNumber(this.pendingForm.mobilePhone);
				AppPreferences.setAddress1(this.pendingForm.address1);
				AppPreferences.setAddress2(this.pendingForm.address2);
				AppPreferences.setAddress3(this.pendingForm.address3);
				AppPreferences.setCity(this.pendingForm.city);
				AppPreferences.setPostcode(this.pendingForm.postCode);
				// Contact code "1" is stored as true, and any other code as false.
				AppPreferences.setCanContact(this.pendingForm.contact.equals("1"));
				AppPreferences.setLastPhone(this.pendingForm.lastPhone);
				// The screen closes only after every value has been saved.
				finish();
				return;
			}
			return;
		}
	}

	@Override
	public void onError(Throwable throwable) {
		// The form is not cleared, so the user can tap Next again after the dialog.
		ErrorDialogs.showErrorDialog(this);
	}
}
