/*
 * Handles the outcome of the save request. A response is cast to RegistrationResponse, the form is
 * stored through the fragment's saveProfile, and the response is then passed to the callback; an
 * error goes straight to the callback.
 */
package com.pelrofen.mygalaxy.fragment;

import com.pelrofen.mygalaxy.model.RegistrationResponse;

import rx.Observer;

final class SaveObserver implements Observer {
    final ProfileFragment fragment;

    SaveObserver(ProfileFragment fragment) {
        this.fragment = fragment;
    }

    public final void onCompleted() {
    }
    public final void onError(Throwable error) {
        new StringBuilder("Error received: ").append(error.getMessage());
        fragment.callback.onError(error);
    }
    public final void onNext(Object t) {
        RegistrationResponse result = (RegistrationResponse) t;
        fragment.saveProfile();
        fragment.callback.onLoadedResult(result);
    }
}
