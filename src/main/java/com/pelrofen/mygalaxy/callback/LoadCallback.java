/*
 * Declares the three results a registration load can report: a loaded registration, a registration
 * response, or an error.
 */
package com.pelrofen.mygalaxy.callback;

import com.pelrofen.mygalaxy.model.ProductRegistration;
import com.pelrofen.mygalaxy.model.RegistrationResponse;

/**
 * Receives the results of a registration load.
 */
public interface LoadCallback {
    
    public void onLoaded(ProductRegistration productRegistration);
    
    public void onLoadedResult(RegistrationResponse registrationResponse);
    
    public void onError(Throwable e);
}
