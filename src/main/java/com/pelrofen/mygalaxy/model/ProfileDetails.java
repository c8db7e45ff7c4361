package com.pelrofen.mygalaxy.model;

/**
 * The profile as PushTags.setProfileTags turns it into push tags. The defaults are the unset
 * values: no gender, no last device, no date of birth and a basic profile.
 */
public final class ProfileDetails {

    public boolean registered;
    /**
     * A new profile counts as basic until this is set otherwise.
     */
    public boolean isBasicProfile = true;

    public String firstName;
    public String lastName;
    public String email;
    public String imei;
    /**
     * Empty rather than null when unset, as are lastDevice and samsungOsVersion.
     */
    public String gender = "";

    public String purchasePlace;
    public String purchaseDate;
    public String whereBought;
    /** Month numbered from 0. */
    public int whenBoughtMonth;
    public String whenBoughtYear;
    public String lastDevice = "";

    public String handsetModel;
    public String androidVersion;
    public String samsungOsVersion = "";
    public String manufacturer;
    public String networkOperator;
    public String appVersion;
    public String googleAccount;
    public String samsungAccount;

    public int deviceUse;
    public int tariff;
    public boolean ownsAudio;
    public boolean ownsSmartphone;
    public boolean ownsCamera;
    public boolean ownsTablet;
    public boolean ownsHomeAppliance;
    public boolean ownsTv;
    public boolean ownsWearable;
    public boolean ownsBluRay;

    /**
     * "DD" and "YYYY" mark an unset day and year, alongside dobMonth -1.
     */
    public String dobDay = "DD";
    /** Month numbered from 0, or -1 when unset. */
    public int dobMonth = -1;
    public String dobYear = "YYYY";

    public boolean allNotificationsOff;
    public boolean optIn;
}
