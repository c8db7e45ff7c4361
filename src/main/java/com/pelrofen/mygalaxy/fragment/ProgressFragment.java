package com.pelrofen.mygalaxy.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.pelrofen.mygalaxy.callback.LoadCallback;
import com.pelrofen.mygalaxy.model.ProductRegistration;

/**
 * Headless fragment that outlives the activity's recreation while a registration is sent. It keeps
 * the submitted registration, and its host activity, the LoadCallback, receives the result.
 */
public class ProgressFragment extends Fragment {

    public static final String TAG = ProgressFragment.class.getName();

    /**
     * Holds the registration being submitted until its answer arrives.
     */
    public static final class RegistrationStore {
        ProductRegistration registration;

        public void save(ProductRegistration registration) {
            this.registration = registration;
        }
    }

    public final RegistrationStore registrationStore = new RegistrationStore();

    /**
     * The attached activity; null while none is attached.
     */
    LoadCallback callback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps this instance, and so the stored registration, across activity recreation.
        // onAttach then points callback at the new activity.
        setRetainInstance(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement LoadCallback, or this cast throws ClassCastException.
        callback = (LoadCallback) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that a result arriving between activities is dropped instead of reaching a
        // destroyed one.
        callback = null;
    }
}
