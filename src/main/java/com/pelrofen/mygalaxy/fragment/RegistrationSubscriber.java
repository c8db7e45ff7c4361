package com.pelrofen.mygalaxy.fragment;

import com.pelrofen.mygalaxy.callback.LoadCallback;
import com.pelrofen.mygalaxy.model.RegistrationResponse;

import rx.Subscriber;

/**
 * Hands a registration's answer to the activity attached to the ProgressFragment: first the stored
 * registration, then the response or the error.
 */
final class RegistrationSubscriber extends Subscriber<RegistrationResponse> {
    private final ProgressFragment fragment;

    RegistrationSubscriber(ProgressFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onCompleted() {
    }

    @Override
    public void onError(Throwable e) {
        // Read once, so a detach after the null check can't null it mid-delivery. With no activity
        // attached, the result is dropped.
        LoadCallback callback = fragment.callback;
        if (callback != null) {
            // onLoaded always comes first. The stored registration is null if save was never
            // called.
            callback.onLoaded(fragment.registrationStore.registration);
            callback.onError(e);
        }
    }

    @Override
    public void onNext(RegistrationResponse response) {
        LoadCallback callback = fragment.callback;
        if (callback != null) {
            callback.onLoaded(fragment.registrationStore.registration);
            callback.onLoadedResult(response);
        }
    }
}
