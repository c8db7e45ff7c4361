package com.pelrofen.mygalaxy.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson-mapped registration reply; the boxed Integer status stays null when the key is missing.
 */
public final class RegistrationResponse {

    @SerializedName("status")
    public Integer status;

    @SerializedName("status_text")
    public String statusText;
}
