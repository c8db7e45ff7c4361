/*
 * Stores the app's user profile, purchase details, run timestamps and reading state as key-value
 * pairs in one named SharedPreferences file, reached through getPreferences() on every call. Each
 * setter opens an editor, writes a single key and commits. Each getter reads that key back with a
 * fixed default: an empty string, zero, false or an empty set, except notifications, which default
 * to enabled. Seen articles are kept as one delimited string that setSeenArticles and
 * addSeenArticle build and isArticleUnseen splits apart. The first-run time is written only once.
 */
package com.pelrofen.mygalaxy.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.pelrofen.mygalaxy.MyGalaxyApplication;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AppPreferences {
    public static final String TAG = AppPreferences.class.getSimpleName();

    /**
     * Name of the shared preferences file. Every key below lives in this one file, so changing the
     * name would leave all previously stored values unreachable.
     */
    private static final String PREFS_MY_GALAXY = "myGalaxyPreferences";
    /**
     * These are the key strings as written to storage. Renaming any of them orphans the value
     * already saved under the old name, and its getter would fall back to its default.
     */
    private static final String PROPERTY_REGISTRATION = "is_registered";
    private static final String PROPERTY_EMAIL = "email";
    private static final String PROPERTY_NOTIFICATIONS_ENABLED = "notifications_enabled";
    private static final String PROPERTY_TITLE_ID = "title_id";
    private static final String PROPERTY_FIRST_NAME = "firstname";
    private static final String PROPERTY_SURNAME = "surname";
    private static final String PROPERTY_DOB = "DOB";
    private static final String PROPERTY_GENDER = "gender";
    private static final String PROPERTY_ADDRESS1 = "address1";
    private static final String PROPERTY_ADDRESS2 = "address2";
    private static final String PROPERTY_ADDRESS3 = "address3";
    private static final String PROPERTY_CITY = "city";
    private static final String PROPERTY_POSTCODE = "postcode";
    private static final String PROPERTY_PHONE = "phoneNumber";
    private static final String PROPERTY_CAN_CONTACT = "can_contact";
    private static final String PROPERTY_CATEGORIES = "categories";

    private static final String PROPERTY_TARIFF = "tariff";
    private static final String PROPERTY_USAGE = "usage";
    private static final String PROPERTY_WHICH_PRODUCTS = "whichproducts";
    private static final String PROPERTY_LAST_PHONE = "lastphone";
    private static final String PROPERTY_WHERE_DID_YOU_BUY = "where_did_you_buy";
    private static final String PROPERTY_WHERE_DID_YOU_BUY_ID = "where_did_you_buy_id";
    private static final String PROPERTY_WHEN_DID_YOU_BUY = "when_did_you_buy";
    private static final String PROPERTY_LAST_APP_RUNTIME = "last_runtime";
    private static final String PROPERTY_FIRST_EVER_APP_RUNTIME = "first_ever_run_date";
    private static final String PROPERTY_NOTIFICATION_BADGE = "notification_badge";
    private static final String PROPERTY_UPDATE_REQUIRED = "update_required";
    private static final String PROPERTY_FAVOURITE_NEWS_ITEMS = "favourite_news_items";
    private static final String PROPERTY_SEEN_ARTICLES = "seen_articles";
    private static final String PROPERTY_IS_NEW_INSTALL = "new_install";
    private static final String PROPERTY_LAST_PROFILE_CHANGE = "last_profile_change";


    /**
     * Looks the preferences up through the application singleton on each call rather than caching
     * them. Callers therefore need no Context, but MyGalaxyApplication.getInstance() must already
     * be available whenever any accessor runs. MODE_MULTI_PROCESS makes the platform check the
     * file for changes made by other processes when it is fetched again.
     */
    private static SharedPreferences getPreferences() {
        return MyGalaxyApplication.getInstance().getSharedPreferences(PREFS_MY_GALAXY, Context.MODE_MULTI_PROCESS);
    }

    public static void markRegistered() {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(PROPERTY_REGISTRATION, true);
        // commit() writes synchronously before returning, so a read made right after any setter
        // here sees the new value.
        editor.commit();
    }

    public static void setWhereDidYouBuyId(int id) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt(PROPERTY_WHERE_DID_YOU_BUY_ID, id);
        editor.commit();
    }

    public static void setEmail(String email) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(PROPERTY_EMAIL, email);
        editor.commit();
    }

    /**
     * Flattens the list into one string with " , " after every id, replacing whatever was stored
     * before. For example, ["a1", "b2"] is saved as "a1 , b2 , ", the format that isArticleUnseen
     * and addSeenArticle depend on. An empty list stores the empty string.
     */
    public static void setSeenArticles(List<String> articles) {
        StringBuilder builder = new StringBuilder();
        for (String articleID : articles) {
            builder.append(articleID).append(" , ");
        }

        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(PROPERTY_SEEN_ARTICLES, builder.toString());
        editor.commit();
    }

    /**
     * Pairs with getCategories, which yields a new empty HashSet rather than null when nothing has
     * been saved.
     */
    public static void setCategories(Set<String> categories) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putStringSet(PROPERTY_CATEGORIES, categories);
        editor.commit();
    }

    /**
     * The gender is stored only as a boolean, and isMale() returns false when nothing has been
     * stored.
     */
    public static void setMale(boolean male) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(PROPERTY_GENDER, male);
        editor.commit();
    }

    /**
     * Usage, tariff and the where-did-you-buy id are plain ints whose getters default to 0, so a
     * stored 0 can't be told apart from no value.
     */
    public static void setUsage(int usage) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt(PROPERTY_USAGE, usage);
        editor.commit();
    }

    public static void setTitleId(String titleId) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(PROPERTY_TITLE_ID, titleId);
        editor.commit();
    }

    public static void setWhichProducts(Set<String> products) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putStringSet(PROPERTY_WHICH_PRODUCTS, products);
        editor.commit();
    }

    public static void setCanContact(boolean canContact) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(PROPERTY_CAN_CONTACT, canContact);
        editor.commit();
    }

    /**
     * Only markRegistered writes this flag, and only ever as true; nothing in this class sets it
     * back to false.
     */
    public static boolean isRegistered() {
        return getPreferences().getBoolean(PROPERTY_REGISTRATION, false);
    }

    /**
     * Like the other profile strings, an unset email reads back as the empty string.
     */
    public static String getEmail() {
        return getPreferences().getString(PROPERTY_EMAIL, "");
    }

    public static void setTariff(int tariff) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt(PROPERTY_TARIFF, tariff);
        editor.commit();
    }

    public static void setPhoneNumber(String phoneNumber) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(PROPERTY_PHONE, phoneNumber);
        editor.commit();
    }

    /**
     * getFavouriteNewsItems returns a new empty HashSet when this has never been called.
     */
    public static void setFavouriteNewsItems(Set<String> articleIds) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putStringSet(PROPERTY_FAVOURITE_NEWS_ITEMS, articleIds);
        editor.commit();
    }

    public static void setNotificationsEnabled(boolean enabled) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(PROPERTY_NOTIFICATIONS_ENABLED, enabled);
        editor.commit();
    }

    public static String getTitleId() {
        return getPreferences().getString(PROPERTY_TITLE_ID, "");
    }

    /**
     * Stored as a plain int with no bounds check; getNotificationBadge returns 0 until a value is
     * written.
     */
    public static void setNotificationBadge(int notificationCount) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putInt(PROPERTY_NOTIFICATION_BADGE, notificationCount);
        editor.commit();
    }

    public static void setAddress1(String address1) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(PROPERTY_ADDRESS1, address1);
        editor.commit();
    }

    public static void setUpdateRequired(boolean updateRequired) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(PROPERTY_UPDATE_REQUIRED, updateRequired);
        editor.commit();
    }

    public static String getPhoneNumber() {
        return getPreferences().getString(PROPERTY_PHONE, "");
    }

    public static void setAddress2(String address2) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(PROPERTY_ADDRESS2, address2);
        editor.commit();
    }

    public static String getAddress1() {
        return getPreferences().getString(PROPERTY_ADDRESS1, "");
    }

    public static void setAddress3(String address3) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(PROPERTY_ADDRESS3, address3);
        editor.commit();
    }

    public static String getAddress2() {
        return getPreferences().getString(PROPERTY_ADDRESS2, "");
    }

    public static void setCity(String city) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(PROPERTY_CITY, city);
        editor.commit();
    }

    public static String getAddress3() {
        return getPreferences().getString(PROPERTY_ADDRESS3, "");
    }

    public static void setPostcode(String postcode) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(PROPERTY_POSTCODE, postcode);
        editor.commit();
    }

    public static String getCity() {
        return getPreferences().getString(PROPERTY_CITY, "");
    }

    public static void setFirstname(String firstname) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(PROPERTY_FIRST_NAME, firstname);
        editor.commit();
    }

    public static String getPostcode() {
        return getPreferences().getString(PROPERTY_POSTCODE, "");
    }

    public static void setSurname(String surname) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(PROPERTY_SURNAME, surname);
        editor.commit();
    }

    /**
     * Like markRegistered, this only ever sets the flag to true, and isNewInstall returns false
     * until it has run.
     */
    public static void markNewInstall() {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putBoolean(PROPERTY_IS_NEW_INSTALL, true);
        editor.commit();
    }

    public static void setDob(String dob) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(PROPERTY_DOB, dob);
        editor.commit();
    }

    public static String getFirstname() {
        return getPreferences().getString(PROPERTY_FIRST_NAME, "");
    }

    public static void setWhereDidYouBuy(String whereDidYouBuy) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(PROPERTY_WHERE_DID_YOU_BUY, whereDidYouBuy);
        editor.commit();
    }

    public static String getSurname() {
        return getPreferences().getString(PROPERTY_SURNAME, "");
    }

    public static void setWhenDidYouBuy(String whenDidYouBuy) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(PROPERTY_WHEN_DID_YOU_BUY, whenDidYouBuy);
        editor.commit();
    }

    public static void setLastPhone(String lastPhone) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(PROPERTY_LAST_PHONE, lastPhone);
        editor.commit();
    }

    public static boolean isMale() {
        return getPreferences().getBoolean(PROPERTY_GENDER, false);
    }

    /**
     * The timestamp is kept as an opaque string. PushTags reads it back to build its first-opened
     * and last-opened tags, so it should be stored before those tag updates run.
     */
    public static void setLastRuntime(String timestamp) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(PROPERTY_LAST_APP_RUNTIME, timestamp);
        editor.commit();
    }

    public static boolean isCanContact() {
        return getPreferences().getBoolean(PROPERTY_CAN_CONTACT, false);
    }

    public static String getDob() {
        return getPreferences().getString(PROPERTY_DOB, "");
    }

    /**
     * PushTags.updateDeviceTags reads this value and writes a last-updated tag only when it is
     * non-empty.
     */
    public static void setLastProfileChange(String timestamp) {
        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(PROPERTY_LAST_PROFILE_CHANGE, timestamp);
        editor.commit();
    }

    public static Set<String> getCategories() {
        return getPreferences().getStringSet(PROPERTY_CATEGORIES, new HashSet<String>());
    }

    /**
     * Splits the stored string on commas with any surrounding whitespace, so "c3 , a1 , b2 , "
     * yields ["c3", "a1", "b2"]; String.split drops the trailing empty piece left by the final
     * separator. It returns false on the first exact match and true otherwise. With nothing
     * stored, the split yields one empty string, so every non-empty id counts as unseen.
     */
    public static boolean isArticleUnseen(String articleId) {
        String seenArticlesConcat = getPreferences().getString(PROPERTY_SEEN_ARTICLES, "");

        String[] split = seenArticlesConcat.split("\\s*,\\s*");
        List<String> seenArticles = Arrays.asList(split);

        for (String seenArticle : seenArticles) {
            if (seenArticle.equals(articleId)) {
                return false;
            }
        }

        return true;
    }

    public static String getWhereDidYouBuy() {
        return getPreferences().getString(PROPERTY_WHERE_DID_YOU_BUY, "");
    }

    /**
     * Prepends the new id and its " , " separator to the stored string. Adding "c3" to "a1 , b2 ,
     * " gives "c3 , a1 , b2 , ", and adding it to an empty store gives "c3 , ". Ids aren't checked
     * for duplicates, and an id that contains a comma would be split apart when read back.
     */
    public static void addSeenArticle(String articleID) {
        String articlesConcat = articleID + " , " + getPreferences().getString(PROPERTY_SEEN_ARTICLES, "");

        SharedPreferences.Editor editor = getPreferences().edit();
        editor.putString(PROPERTY_SEEN_ARTICLES, articlesConcat);
        editor.commit();
    }

    /**
     * 0 doubles as the value returned when no id has been stored.
     */
    public static int getWhereDidYouBuyId() {
        return getPreferences().getInt(PROPERTY_WHERE_DID_YOU_BUY_ID, 0);
    }

    public static String getWhenDidYouBuy() {
        return getPreferences().getString(PROPERTY_WHEN_DID_YOU_BUY, "");
    }

    public static Set<String> getWhichProducts() {
        return getPreferences().getStringSet(PROPERTY_WHICH_PRODUCTS, new HashSet<String>());
    }

    public static int getUsage() {
        return getPreferences().getInt(PROPERTY_USAGE, 0);
    }

    public static int getTariff() {
        return getPreferences().getInt(PROPERTY_TARIFF, 0);
    }

    public static String getLastPhone() {
        return getPreferences().getString(PROPERTY_LAST_PHONE, "");
    }

    public static boolean isNewInstall() {
        return getPreferences().getBoolean(PROPERTY_IS_NEW_INSTALL, false);
    }

    public static String getLastRuntime() {
        return getPreferences().getString(PROPERTY_LAST_APP_RUNTIME, "");
    }

    /**
     * Unlike the other boolean flags, this one defaults to true, so notifications count as enabled
     * until setNotificationsEnabled(false) is called.
     */
    public static boolean isNotificationsEnabled() {
        return getPreferences().getBoolean(PROPERTY_NOTIFICATIONS_ENABLED, true);
    }

    public static int getNotificationBadge() {
        return getPreferences().getInt(PROPERTY_NOTIFICATION_BADGE, 0);
    }

    public static Set<String> getFavouriteNewsItems() {
        return getPreferences().getStringSet(PROPERTY_FAVOURITE_NEWS_ITEMS, new HashSet<String>());
    }

    public static void recordFirstEverRun() {
        //if it already exists then we dont need to add it again since it is the first ever run
        if (getFirstEverRunDate().isEmpty()) {
            // The first call stores the current epoch milliseconds, e.g. "1500000000000". Any
            // later call finds that non-empty value and leaves it untouched.
            String firstRunMillis = String.valueOf(System.currentTimeMillis());//the timestamp in millis from 1970 as a String
            SharedPreferences.Editor editor = getPreferences().edit();
            editor.putString(PROPERTY_FIRST_EVER_APP_RUNTIME, firstRunMillis);
            editor.commit();
        }
    }

    /**
     * An empty string means recordFirstEverRun has not stored anything yet; otherwise this is the
     * decimal millisecond count written there.
     */
    public static String getFirstEverRunDate() {
        return getPreferences().getString(PROPERTY_FIRST_EVER_APP_RUNTIME, "");
    }

    public static String getLastProfileChange() {
        return getPreferences().getString(PROPERTY_LAST_PROFILE_CHANGE, "");
    }

    public static boolean isUpdateRequired() {
        return getPreferences().getBoolean(PROPERTY_UPDATE_REQUIRED, false);
    }
}
