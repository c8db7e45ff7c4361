/*
 * Gson-mapped product registration in which every field is a public String written under the JSON
 * key in its SerializedName, not its Java name; for example firstName becomes name_first. By
 * default, Gson leaves out fields that are null when serializing.
 */
package com.pelrofen.mygalaxy.model;

import com.google.gson.annotations.SerializedName;

public final class ProductRegistration {

    @SerializedName("title")
    public String title;

    @SerializedName("name_first")
    public String firstName;

    @SerializedName("name_last")
    public String lastName;

    /**
     * JSON keys are case-sensitive, so this capitalised key must stay "Gender" to match the other
     * side.
     */
    @SerializedName("Gender")
    public String gender;

    @SerializedName("purchase_place")
    public String purchasePlace;

    @SerializedName("purchase_date")
    public String purchaseDate;

    @SerializedName("city")
    public String city;

    @SerializedName("postCode")
    public String postCode;

    @SerializedName("address1")
    public String address1;

    @SerializedName("address2")
    public String address2;

    @SerializedName("address3")
    public String address3;

    @SerializedName("email")
    public String email;

    @SerializedName("contact")
    public String contact;

    @SerializedName("imei")
    public String imei;

    @SerializedName("model_no")
    public String modelNo;

    @SerializedName("serial_no")
    public String serialNo;

    @SerializedName("mobile_phone")
    public String mobilePhone;

    @SerializedName("last_phone")
    public String lastPhone;

    @SerializedName("device_token")
    public String deviceToken;

}
