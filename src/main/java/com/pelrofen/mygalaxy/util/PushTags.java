/*
 * Keeps the device's set of tags in step with the user's profile, device details and in-app
 * actions. Every public method follows one pattern: it takes the set returned by r.a().j.g(),
 * edits it in place, and passes the whole set to r.a().j.a(...), so each call hands over the full
 * set rather than a single tag. setProfileTags clears every tag that matches its prefixes before
 * adding fresh ones, while updateDeviceTags and updateLastOpened replace only the first match for
 * each prefix. The time-based tags take their values from AppPreferences, so the last runtime and
 * profile change time should be stored before these updates run.
 */
package com.pelrofen.mygalaxy.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.pelrofen.mygalaxy.model.ProfileDetails;
import com.urbanairship.push.k;
import com.urbanairship.r;

import java.util.Iterator;
import java.util.Set;

public class PushTags {
    private static final String TAG = PushTags.class.getSimpleName();

    /**
     * Indexed directly by ProfileDetails.deviceUse, so valid values are 0 to 3. For example, 2
     * yields "profile_deviceuse_work-15", and 0 maps to the empty string. Any other index throws
     * ArrayIndexOutOfBoundsException in setProfileTags.
     */
    private static final String[] DEVICE_USE_TAGS = {
            "",
            "profile_deviceuse_personal",
            "profile_deviceuse_work-15",
            "profile_deviceuse_both-30"
    };

    /**
     * Indexed directly by ProfileDetails.tariff, with a valid range of 0 to 5. For example, 3
     * yields "profile_tariffvalue_16-30", and 0 maps to the empty string.
     */
    private static final String[] TARIFF_TAGS = {
            "",
            "profile_tariffvalue_payg",
            "profile_tariffvalue_0-15",
            "profile_tariffvalue_16-30",
            "profile_tariffvalue_31-34",
            "profile_tariffvalue_35+",
    };
    /**
     * Zero-based: index 0 is january and 11 is december, so any month field used as an index must
     * already be 0 to 11.
     */
    private static final String[] MONTH_NAMES = {
            "january", "february", "march", "april",
            "may", "june", "july", "august",
            "september", "october", "november", "december"
    };

    /**
     * Shared body of the single-tag helpers: read the set, add one tag, and pass the whole set
     * back. Unlike addTag, it doesn't skip empty strings.
     */
    private static void addTagNow(String tag) {
        k pushTags = r.a().j;
        Set<String> uaTags = pushTags.g();
        uaTags.add(tag);
        pushTags.a(uaTags);
    }

    private static void removeTagNow(String tag) {
        k pushTags = r.a().j;
        Set<String> uaTags = pushTags.g();
        uaTags.remove(tag);
        pushTags.a(uaTags);
    }

    /**
     * Replaces the last-opened tag with one built from AppPreferences.getLastRuntime(). If no
     * runtime has been stored, the new tag is just "profile_last_opened_" with no suffix.
     */
    public static void updateLastOpened() {
        Set<String> uaTags = r.a().j.g();

        // remove existing last opened tag
        for (String tag : uaTags) {
            if (tag.contains("profile_last_opened_")) {
                uaTags.remove(tag);
                // Stopping right after the removal means the for-each iterator is never advanced
                // over a set it has just modified. It also means only the first matching tag is
                // removed.
                break;
            }
        }

        // add new last opened tag
        String lastDateString = AppPreferences.getLastRuntime();
        uaTags.add("profile_last_opened_" + lastDateString);

        // update tags
        r.a().j.a(uaTags);
    }

    /**
     * Rebuilds all profile tags from dbProfile. gender, samsungOsVersion, lastDevice, dobDay and
     * dobYear have equals called on them, so they must be non-null.
     */
    public static void setProfileTags(ProfileDetails dbProfile) {
        // remove old tags
        Set<String> uaTags = r.a().j.g();
        uaTags.remove("profile_sex_male");
        uaTags.remove("profile_sex_female");
        uaTags.remove("profile_owns_audio");
        uaTags.remove("profile_owns_blu-ray");
        uaTags.remove("profile_owns_camera");
        uaTags.remove("profile_owns_home-appliance");
        uaTags.remove("profile_owns_smartphone");
        uaTags.remove("profile_owns_tablet");
        uaTags.remove("profile_owns_tv");
        uaTags.remove("profile_owns_wearable");
        uaTags.remove("all_notifications_off");
        // Prefix-based tags are cleared with the iterator's own remove(), which allows deletion
        // mid-iteration, so every match is removed. Matching uses contains, so the prefix may
        // appear anywhere in a tag. Some prefixes cleared here, such as surname, email and the
        // account prefixes, are never added back by this method.
        Iterator<String> uaTagsIterator = uaTags.iterator();
        while (uaTagsIterator.hasNext()) {
            String tag = uaTagsIterator.next();
            if (tag.contains("profile_firstname_")) {
                uaTagsIterator.remove();
                continue;
            }
            if (tag.contains("profile_surname_")) {
                uaTagsIterator.remove();
                continue;
            }
            if (tag.contains("profile_email_")) {
                uaTagsIterator.remove();
                continue;
            }
            if (tag.contains("profile_wherebought_")) {
                uaTagsIterator.remove();
                continue;
            }
            if (tag.contains("profile_whenboughtmonth_")) {
                uaTagsIterator.remove();
                continue;
            }
            if (tag.contains("profile_whenboughtyear_")) {
                uaTagsIterator.remove();
                continue;
            }
            if (tag.contains("profile_lastdevice_")) {
                uaTagsIterator.remove();
                continue;
            }
            if (tag.contains("profile_dobday_")) {
                uaTagsIterator.remove();
                continue;
            }
            if (tag.contains("profile_dobmonth_")) {
                uaTagsIterator.remove();
                continue;
            }
            if (tag.contains("profile_dobyear_")) {
                uaTagsIterator.remove();
                continue;
            }
            if (tag.contains("profile_devicedata_androidversion_")) {
                uaTagsIterator.remove();
                continue;
            }
            if (tag.contains("profile_devicedata_samsungosversion_")) {
                uaTagsIterator.remove();
                continue;
            }
            if (tag.contains("profile_devicedata_handsetmodel_")) {
                uaTagsIterator.remove();
                continue;
            }
            if (tag.contains("profile_devicedata_imei_")) {
                uaTagsIterator.remove();
                continue;
            }
            if (tag.contains("profile_devicedata_googleaccount_")) {
                uaTagsIterator.remove();
                continue;
            }
            if (tag.contains("profile_devicedata_samsungaccount_")) {
                uaTagsIterator.remove();
                continue;
            }
            if (tag.contains("profile_deviceuse")) {
                uaTagsIterator.remove();
                continue;
            }
            if (tag.contains("profile_tariffvalue")) {
                uaTagsIterator.remove();
                continue;
            }
        }
        // Saving a profile also clears new_open; addNewOpen can set it again.
        uaTags.remove("new_open");

        // send new tags
        uaTags.add("profile_firstname_" + dbProfile.firstName);
        // Only the exact strings "male" and "female" produce a sex tag; any other value leaves
        // both sex tags removed.
        if (dbProfile.gender.equals("male")) {
            uaTags.add("profile_sex_male");
        } else if (dbProfile.gender.equals("female")) {
            uaTags.add("profile_sex_female");
        } else {
            // unknown gender?
            new StringBuilder("setProfileUATags() called with: profile = [").append(dbProfile).append("]");
        }
        uaTags.add("profile_wherebought_" + dbProfile.whereBought);
        // whenBoughtMonth indexes MONTH_NAMES directly, so it must be between 0 and 11.
        uaTags.add("profile_whenboughtmonth_" + MONTH_NAMES[dbProfile.whenBoughtMonth]);
        uaTags.add("profile_whenboughtyear_" + dbProfile.whenBoughtYear);
        uaTags.add("profile_devicedata_androidversion_" + dbProfile.androidVersion);
        uaTags.add("profile_devicedata_handsetmodel_" + dbProfile.handsetModel);
        uaTags.add("profile_devicedata_imei_" + dbProfile.imei);
        if (dbProfile.allNotificationsOff) {
            uaTags.add("all_notifications_off");
        }
        // Opt-in is removed in its false branch because it isn't in the removal list above,
        // whereas all_notifications_off already was.
        if (dbProfile.optIn) {
            uaTags.add("profile_optin");
        } else {
            uaTags.remove("profile_optin");
        }
        // An empty string counts as absent for these two fields, so no tag with a bare prefix is
        // added for them.
        if (!dbProfile.samsungOsVersion.equals("")) {
            uaTags.add("profile_devicedata_samsungosversion_" + dbProfile.samsungOsVersion);
        }
        if (!dbProfile.lastDevice.equals("")) {
            uaTags.add("profile_lastdevice_" + dbProfile.lastDevice);
        }
        // usage, tariff, owned products and date of birth are only tagged for full profiles
        if (!dbProfile.isBasicProfile) {
            // When deviceUse or tariff is 0, the entry added from the table is the empty string.
            uaTags.add(DEVICE_USE_TAGS[dbProfile.deviceUse]);
            uaTags.add(TARIFF_TAGS[dbProfile.tariff]);
            if (dbProfile.ownsAudio) {
                uaTags.add("profile_owns_audio");
            }
            if (dbProfile.ownsSmartphone) {
                uaTags.add("profile_owns_smartphone");
            }
            if (dbProfile.ownsCamera) {
                uaTags.add("profile_owns_camera");
            }
            if (dbProfile.ownsTablet) {
                uaTags.add("profile_owns_tablet");
            }
            if (dbProfile.ownsHomeAppliance) {
                uaTags.add("profile_owns_home-appliance");
            }
            if (dbProfile.ownsTv) {
                uaTags.add("profile_owns_tv");
            }
            if (dbProfile.ownsWearable) {
                uaTags.add("profile_owns_wearable");
            }
            if (dbProfile.ownsBluRay) {
                uaTags.add("profile_owns_blu-ray");
            }
            // "DD", "YYYY" and a negative month mark unset parts of the date of birth, and each
            // part is tagged on its own. A profile with only the year set therefore gets just a
            // dobyear tag.
            if (!dbProfile.dobDay.equals("DD")) {
                uaTags.add("profile_dobday_" + dbProfile.dobDay);
            }
            if (dbProfile.dobMonth >= 0) {
                uaTags.add("profile_dobmonth_" + MONTH_NAMES[dbProfile.dobMonth]);
            }
            if (!dbProfile.dobYear.equals("YYYY")) {
                uaTags.add("profile_dobyear_" + dbProfile.dobYear);
            }
        }

        // save tags
        r.a().j.a(uaTags);
    }

    /**
     * Differs from addTagNow only in ignoring empty strings; tag must be non-null because length()
     * is called on it.
     */
    public static void addTag(String tag) {
        if (tag.length() > 0) {
            Set<String> uaTags = r.a().j.g();
            uaTags.add(tag);
            r.a().j.a(uaTags);
        }
    }

    public static void addRegisterWarrantyOpen() {
        addTagNow("register_warranty_open");
    }

    public static void addRegisterWarrantySubmit() {
        addTagNow("register_warranty_submit");
    }

    public static void addNewEnrol() {
        addTagNow("new_enrol");
    }

    /**
     * new_open and profile_optin are the action tags that have matching remove methods here;
     * setProfileTags also clears new_open.
     */
    public static void addNewOpen() {
        addTagNow("new_open");
    }

    public static void removeNewOpen() {
        removeTagNow("new_open");
    }

    public static void addMenuMyProfile() {
        addTagNow("menu_myprofile");
    }

    /**
     * Adds a handset-model tag without removing any older one; setProfileTags is what clears all
     * tags with this prefix.
     */
    public static void addHandsetModelTag() {
        addTagNow("profile_devicedata_handsetmodel_" + DeviceUtils.getDeviceModel());
    }

    public static void addOptInTag() {
        addTagNow("profile_optin");
    }

    public static void removeOptInTag() {
        removeTagNow("profile_optin");
    }

    public static void removeTag(String tag) {
        if (tag.length() > 0) {
            Set<String> uaTags = r.a().j.g();
            uaTags.remove(tag);
            r.a().j.a(uaTags);
        }
    }

    /**
     * Refreshes the app version, Android release and network operator tags, adds a first-opened
     * tag once, and stamps a last-updated tag. It reads the set once, edits it, and passes it back
     * once at the end.
     */
    public static void updateDeviceTags(Context context) {

        // get current all current tags
        Set<String> uaTags = r.a().j.g();

        // get current versionName
        String appVersion = "";
        try {
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package can't be found, appVersion stays empty and the version tags below
            // carry an empty suffix.
            e.printStackTrace();
        }
        if (appVersion.length() > 0) {
            String[] appVersionParts = appVersion.split("\\.");
            if (appVersionParts.length >= 3) {
                appVersion = TextUtils.join(".", new String[]{appVersionParts[0], appVersionParts[1], appVersionParts[2]});
            }
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperatorName = telephonyManager.getNetworkOperatorName();
        // An empty operator name becomes "nonetwork", and spaces are stripped from any other name,
        // so "My Net" becomes "MyNet".
        if (networkOperatorName.length() == 0) {
            networkOperatorName = "nonetwork";
        } else {
            networkOperatorName = networkOperatorName.replaceAll(" ", "");
        }
        String androidVersion = Build.VERSION.RELEASE;

        //check for keys and add/update values
        boolean appTagFound = false;
        // Each of these three loops finds the first tag with its prefix and swaps it only if the
        // stored value differs. It breaks at once because the set may have just been modified. The
        // found flags then decide which tags still need adding below.
        for (String tag : uaTags) {
            if (tag.contains("profile_devicedata_appversion_")) {
                appTagFound = true;
                String currentValue = tag.replace("profile_devicedata_appversion_", "");
                if (!currentValue.equals(appVersion)) {
                    // Need to update version
                    uaTags.remove(tag);
                    uaTags.add("profile_devicedata_appversion_" + appVersion);
                }
                break;
            }
        }
        boolean networkTagFound = false;
        for (String tag : uaTags) {
            if (tag.contains("profile_devicedata_network_")) {
                networkTagFound = true;
                String currentValue = tag.replace("profile_devicedata_network_", "");
                if (!currentValue.equals(networkOperatorName)) {
                    // Need to update network operator
                    uaTags.remove(tag);
                    uaTags.add("profile_devicedata_network_" + networkOperatorName);
                }
                break;
            }
        }
        boolean androidVersionFound = false;
        for (String tag : uaTags) {
            if (tag.contains("profile_devicedata_androidversion_")) {
                androidVersionFound = true;
                String currentValue = tag.replace("profile_devicedata_androidversion_", "");
                if (!currentValue.equals(androidVersion)) {
                    // Need to update version
                    uaTags.remove(tag);
                    uaTags.add("profile_devicedata_androidversion_" + androidVersion);
                }
                break;
            }
        }
        // Prefixes with no existing tag are added only after all three loops, so these additions
        // can't disturb the searches.
        if (!appTagFound) {
            uaTags.add("profile_devicedata_appversion_" + appVersion);
        }
        if (!androidVersionFound) {
            uaTags.add("profile_devicedata_androidversion_" + androidVersion);
        }
        if (!networkTagFound) {
            uaTags.add("profile_devicedata_network_" + networkOperatorName);
        }

        // check if first opened tag exists
        boolean isFirstOpenedTagMissing = true;
        // The first-opened tag is written once and never replaced; its value is the last runtime
        // stored when this runs.
        for (String tag : uaTags) {
            if (tag.contains("profile_first_opened_")) {
                isFirstOpenedTagMissing = false;
                break;
            }
        }
        // add if missing
        if (isFirstOpenedTagMissing) {
            String lastDateString = AppPreferences.getLastRuntime();
            uaTags.add("profile_first_opened_" + lastDateString);
            new StringBuilder("updateBackgroundUATags: stored first open datestamp: ").append(lastDateString);
        }

        // A last_updated tag is only written when a profile change time is recorded and a
        // last_opened tag already exists.
        String lastProfileChange = AppPreferences.getLastProfileChange();
        if (lastProfileChange.length() > 0) {
            // check if last_opened tag exists
            boolean isLastOpenedTagMissing = true;
            // A last-opened tag normally comes from updateLastOpened, so if this method runs
            // before that one, no last-updated tag is written.
            for (String tag : uaTags) {
                if (tag.contains("profile_last_opened_")) {
                    isLastOpenedTagMissing = false;
                    break;
                }
            }
            // update tag
            if (!isLastOpenedTagMissing) {
                // Only the first old last-updated tag is removed before the new one is added, and
                // the break keeps the loop from continuing over the modified set.
                for (String tag : uaTags) {
                    if (tag.contains("profile_last_updated_")) {
                        uaTags.remove(tag);
                        break;
                    }
                }
                uaTags.add("profile_last_updated_" + lastProfileChange);
            }
        }

        // send tags to UA
        r.a().j.a(uaTags);
    }

    /**
     * The splash-screen and support methods from here on each add one fixed tag through addTagNow,
     * and none of those tags has a remove method in this class.
     */
    public static void addSplashScreenSupportedView() {
        addTagNow("splash_screen_supported_view");
    }

    public static void addSplashScreenSupportedClickDownload() {
        addTagNow("splash_screen_supported_click_download");
    }

    public static void addSplashScreenUnsupportedView() {
        addTagNow("splash_screen_unsupported_view");
    }

    public static void addSplashScreenUnsupportedClickEmail() {
        addTagNow("splash_screen_unsupported_click_email");
    }

    public static void addSplashScreenUnsupportedClickSupport() {
        addTagNow("splash_screen_unsupported_click_support");
    }

    public static void addSplashScreenUnsupportedClickFacebook() {
        addTagNow("splash_screen_unsupported_click_facebook");
    }

    public static void addSplashScreenUnsupportedClickTwitter() {
        addTagNow("splash_screen_unsupported_click_twitter");
    }

    public static void addSplashScreenUnsupportedClickInsta() {
        addTagNow("splash_screen_unsupported_click_insta");
    }

    public static void addSplashScreenUnsupportedClickYoutube() {
        addTagNow("splash_screen_unsupported_click_youtube");
    }

    public static void addSupportFacebook() {
        addTagNow("support_facebook");
    }

    public static void addSupportEmail() {
        addTagNow("support_email");
    }

    public static void addSupportStoreLocator() {
        addTagNow("support_storelocator");
    }

    public static void addSupportTweet() {
        addTagNow("support_tweet");
    }

    public static void addSupportWrite() {
        addTagNow("support_write");
    }

    public static void addSupportContactUs() {
        addTagNow("support_contactus");
    }
}
