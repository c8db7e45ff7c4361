/*
 * First screen of the app. It sends a registered user on to MainActivity, asking for location
 * permission first on a new install, or else shows the registration form. An integer state, saved
 * across recreation, chooses between showing RegisterFragment and opening MainActivity;
 * onLoadedResult advances it after a registration is accepted. Permission results for phone state
 * (101), location (102) and accounts (103) are handled here and passed back to the form through
 * registerFragment. onLoaded must run before onLoadedResult so that the accepted profile can be
 * copied into AppPreferences.
 */
package com.pelrofen.mygalaxy.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.pelrofen.mygalaxy.R;
import com.pelrofen.mygalaxy.model.ProductRegistration;
import com.pelrofen.mygalaxy.model.RegistrationResponse;
import com.pelrofen.mygalaxy.callback.LoadCallback;
import com.pelrofen.mygalaxy.fragment.ProgressFragment;
import com.pelrofen.mygalaxy.fragment.RegisterFragment;
import com.pelrofen.mygalaxy.util.AppPreferences;
import com.pelrofen.mygalaxy.util.ErrorDialogs;

public class StartupActivity extends ToolbarActivity implements LoadCallback {
    public static final String TAG = StartupActivity.class.getSimpleName();

    /**
     * Static, so once the location request has been answered it stays true for the rest of the
     * process, and later launches skip the request.
     */
    private static boolean locationPermissionGranted = false;

    private boolean restoredFromState = false;

    /**
     * Holds one of the StartupState constants; it starts as STATE_FRAGMENT unless a saved value
     * says otherwise.
     */
    private int state;

    private RegisterFragment registerFragment;
    private ProgressFragment progressFragment;

    private ProductRegistration profile;

    /**
     * Integer constants for the two startup steps.
     */
    static final class StartupState {
        public static final int STATE_FRAGMENT = 1;
        public static final int STATE_MAIN = 2;

        private static final int[] VALUES = new int[] {STATE_FRAGMENT, STATE_MAIN};

        /**
         * Every input maps to STATE_MAIN, so a successful registration always advances to opening
         * MainActivity.
         */
        public static int resolveState(final int state) {
            switch (state) {
                case STATE_FRAGMENT:
                    return STATE_MAIN;

                default:
                    return STATE_MAIN;
            }
        }

        /**
         * Returns a copy, so callers cannot change the shared array.
         */
        public static int[] values() {
            return VALUES.clone();
        }

        protected StartupState() {

        }
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        restoredFromState = savedInstanceState != null;

        setContentView(R.layout.activity_startup);
        // A restored form is found here, so a permission result that arrives before onResume reaches it.
        registerFragment = (RegisterFragment) getSupportFragmentManager().findFragmentByTag(RegisterFragment.TAG);

        if (savedInstanceState != null) {
            // onSaveInstanceState writes 0 for STATE_FRAGMENT and 1 for STATE_MAIN; returning
            // early keeps the restored value from being overwritten below.
            final int savedState = savedInstanceState.getInt("saved_state");
            switch (savedState) {
                case 0:
                    state = StartupState.STATE_FRAGMENT;
                    return;

                case 1:
                    state = StartupState.STATE_MAIN;
                    return;

                // Any other saved value falls through to the default below.
                default:
                    break;
            }
        }

        state = StartupState.STATE_FRAGMENT;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        // Maps state to its bundle code: STATE_MAIN becomes 1, and anything else 0.
        int savedState = 0;
        switch (state) {
            case StartupState.STATE_MAIN:
                savedState = 1;
                break;
        }
        outState.putInt("saved_state", savedState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // Back is handled when the key is released and the event is consumed, so it goes no
        // further than onBackPressed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onBackPressed();
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();

        // This runs on every resume, so returning from a permission prompt or the settings page
        // re-evaluates where to go.
        if (AppPreferences.isRegistered()) {
            continueStartup(true);
        } else {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            final FragmentTransaction transaction = fragmentManager.beginTransaction();

            // A ProgressFragment already restored by the fragment manager is reused. A new one is
            // added, without a container, only when none exists, which avoids a duplicate on each
            // resume.
            progressFragment = (ProgressFragment) fragmentManager.findFragmentByTag(ProgressFragment.TAG);

            if (progressFragment == null) {
                transaction.add(new ProgressFragment(), ProgressFragment.TAG);
                transaction.commit();
            }

            continueStartup(false);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * For a registered user, the location request happens only when no answer has been recorded in
     * this process and AppPreferences reports a new install; otherwise MainActivity opens at once.
     * Below API 23 permissions are granted at install, so MainActivity opens directly.
     */
    private void continueStartup(final boolean registered) {
        if (registered) {
            if (!locationPermissionGranted && AppPreferences.isNewInstall()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    final boolean granted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
                    if (granted) {
                        openMain();
                    } else {
                        // The answer arrives in onRequestPermissionsResult under code 102.
                        requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 102);
                    }
                } else {
                    openMain();

                }
            } else {
                openMain();
            }
        } else { // creating a new user
            final FragmentManager fragmentManager = getSupportFragmentManager();

            // STATE_FRAGMENT shows the registration form; STATE_MAIN, reached after a successful
            // registration, opens MainActivity without a transition animation.
            switch (state) {

                case StartupState.STATE_FRAGMENT:
                    // Reuses a form already held by the fragment manager; replace fills
                    // content_frame only when none exists.
                    registerFragment = (RegisterFragment) fragmentManager.findFragmentByTag(RegisterFragment.TAG);

                    if (registerFragment == null) {
                        final FragmentTransaction transaction = fragmentManager.beginTransaction();
                        registerFragment = new RegisterFragment();
                        transaction.replace(R.id.content_frame, registerFragment, RegisterFragment.TAG);
                        transaction.commit();
                    }
                    break;

                case StartupState.STATE_MAIN:
                    final Intent intent = new Intent(this, MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                    overridePendingTransition(0, 0);
                    finish();
                    break;

            }
        }
    }

    /**
     * Finishing removes this screen from the back stack, so back from MainActivity does not return
     * here.
     */
    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request codes match those passed to requestPermissions in this class: 101 phone
        // state, 102 location, 103 accounts.
        switch (requestCode) {
            case 101: {
                // An empty result array, which the platform delivers when a request is
                // interrupted, is treated as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    registerFragment.submitRegistration();
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // When the system says a rationale should be shown, a dialog offers to ask
                        // again or exit. Otherwise the app's system settings page opens and this
                        // screen finishes.
                        if (shouldShowRequestPermissionRationale(Manifest.permission.READ_PHONE_STATE)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setView(LayoutInflater.from(this).inflate(R.layout.dialog_no_permission_confirmation_phone, null));
                            builder.setCancelable(true);
                            builder.setPositiveButton("Ask me again", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                        // Asking again re-enters this method with code 101.
                                        requestPermissions(new String[]{Manifest.permission.READ_PHONE_STATE}, 101);
                                    }
                                }
                            });
                            builder.setNegativeButton("Exit the app", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    Toast.makeText(StartupActivity.this, "Phone state permission denied", Toast.LENGTH_SHORT).show();
                                    finish();
                                }
                            });
                            AlertDialog alert = builder.create();
                            // A tap outside the dialog does not close it, but back still can
                            // because the dialog is cancelable.
                            alert.setCanceledOnTouchOutside(false);
                            alert.show();
                        } else {
                            Toast.makeText(this, "Phone state permission denied", Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent();
                            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                            startActivity(intent);
                            finish();
                        }
                    }
                }

                break;
            }

            case 102: {
                // Set for any answer, granted or not, so MainActivity opens either way and the
                // prompt is not repeated in this process.
                locationPermissionGranted = true;
                openMain();

                break;
            }

            case 103: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    registerFragment.loadFoundAddresses();
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // On a denial where a rationale should be shown, "yes" moves focus to the
                        // email field and "no" runs checkAccountsPermission, which asks again.
                        // Otherwise the email field gets focus directly.
                        if (shouldShowRequestPermissionRationale(Manifest.permission.GET_ACCOUNTS)) {
                            AlertDialog.Builder builder = new AlertDialog.Builder(this);
                            builder.setView(LayoutInflater.from(this).inflate(R.layout.dialog_no_permission_confirmation_contact, null));
                            builder.setCancelable(true);
                            builder.setPositiveButton("yes", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                    registerFragment.focusEmailField();
                                }
                            });
                            builder.setNegativeButton("no", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                    checkAccountsPermission();
                                }
                            });
                            AlertDialog alert = builder.create();
                            alert.setCanceledOnTouchOutside(false);
                            alert.show();
                        } else {
                            registerFragment.focusEmailField();
                        }
                    } else {
                        registerFragment.focusEmailField();
                    }
                }
                break;
            }
        }
    }


    @Override
    public void onLoaded(final ProductRegistration profile) {
        // Kept until onLoadedResult so that the accepted profile can be saved.
        this.profile = profile;
    }

    @Override
    public void onLoadedResult(final RegistrationResponse response) {
        new StringBuilder("response received: ").append(response);

        // A non-negative status counts as success.
        if (response.status >= 0) {
            AppPreferences.markRegistered();
            // Moves to STATE_MAIN, so the continueStartup call below takes the branch that opens
            // MainActivity.
            state = StartupState.resolveState(state);

            if (profile != null) {
                AppPreferences.setFirstname(profile.firstName);
                AppPreferences.setSurname(profile.lastName);
                AppPreferences.setEmail(profile.email);
                // Any gender other than "male", in any letter case, is stored as false.
                AppPreferences.setMale(profile.gender.equalsIgnoreCase("male"));
                AppPreferences.setWhereDidYouBuy(profile.purchasePlace);
                AppPreferences.setWhenDidYouBuy(profile.purchaseDate);
                AppPreferences.setLastPhone(profile.lastPhone);

                // Navigation happens only when a profile was received. Without one, the user is
                // marked registered but stays here until the next resume, which then takes the
                // registered path.
                continueStartup(false);
            }

        } else {
            new StringBuilder("Error: ").append(response.statusText);

            // Clearing submitted lets the form be sent again.
            if (registerFragment != null) {
                registerFragment.submitted = false;
            }
        }
    }

    @Override
    public void onError(final Throwable throwable) {
        new StringBuilder("Error: ").append(throwable.getLocalizedMessage());
        // Shows a generic error dialog and re-enables submission, leaving the user on the form.
        ErrorDialogs.showErrorDialog(this);

        if (registerFragment != null) {
            registerFragment.submitted = false;
        }
    }

    /**
     * Leads to loadFoundAddresses once GET_ACCOUNTS is available: directly below API 23 or when it
     * is already granted, otherwise through a request whose answer returns under code 103.
     */
    public void checkAccountsPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            // Pre-Marshmallow
            registerFragment.loadFoundAddresses();
        } else {
            final boolean granted = ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED;
            if (granted) {
                registerFragment.loadFoundAddresses();
            } else {
                requestPermissions(new String[] {Manifest.permission.GET_ACCOUNTS}, 103);
            }
        }
    }


}
