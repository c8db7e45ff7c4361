/*
 * Sends Google Analytics events for user actions across the app, one static method per action.
 * Each public method fixes a category, action and label and passes them to sendEvent, which gets
 * the tracker from the application singleton and sends one event hit. Only
 * trackCategoryNotification and trackArticleClick take input. The first maps a category's name
 * resource to a category string and its selected flag to On or Off; the second uses the article id
 * as the label. No state is kept between calls.
 */
package com.pelrofen.mygalaxy.util;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.pelrofen.mygalaxy.MyGalaxyApplication;
import com.pelrofen.mygalaxy.R;
import com.pelrofen.mygalaxy.model.Category;

public class AnalyticsTracker {

    public static final String SIMPLE_NAME = AnalyticsTracker.class.getSimpleName();

    /**
     * Impression and submit share the Click action and the Walkthrough label, so reports tell them
     * apart by category alone.
     */
    public static void trackRegisterImpression() {
        sendEvent("Reg_Impression", "Click", "Walkthrough");
    }

    public static void trackRegisterSubmit() {
        sendEvent("Reg_Submit", "Click", "Walkthrough");
    }

    /**
     * Splash events name the screen, supported or unsupported, in the category and the tapped call
     * to action in the label.
     */
    public static void trackSplashDownloadClick() {
        sendEvent("SplashScreen_Supported", "Click", "DownloadCTA");
    }

    public static void trackSplashEmailClick() {
        sendEvent("SplashScreen_Unsupported", "Click", "EmailCTA");
    }

    public static void trackSplashSupportClick() {
        sendEvent("SplashScreen_Unsupported", "Click", "SupportCTA");
    }

    public static void trackSplashFacebookClick() {
        sendEvent("SplashScreen_Unsupported", "Click", "FacebookCTA");
    }

    public static void trackSplashTwitterClick() {
        sendEvent("SplashScreen_Unsupported", "Click", "TwitterCTA");
    }

    public static void trackSplashYoutubeClick() {
        sendEvent("SplashScreen_Unsupported", "Click", "YoutubeCTA");
    }

    public static void trackSplashInstaClick() {
        sendEvent("SplashScreen_Unsupported", "Click", "InstaCTA");
    }

    /**
     * This and trackFullProfile both use the Profile label and differ only in category.
     */
    public static void trackInitialProfile() {
        sendEvent("Initial_Profile", "Click", "Profile");
    }

    /**
     * A null category, or a name resource other than the six cases, sends nothing; a technology
     * category with selected true sends Category_Technology, On, Notifications.
     */
    public static void trackCategoryNotification(Category category) {
        if (category != null) {
            // Each case matches one of the categories built by
            // CategorySubscriptions.getCategories, keyed by its name resource.
            switch(category.nameResId) {
                case R.string.business:
                    sendEvent("Category_Business", category.selected ? "On" : "Off", "Notifications");
                    break;
                case R.string.entertainment:
                    sendEvent("Category_Entertainment", category.selected ? "On" : "Off", "Notifications");
                    break;
                case R.string.family:
                    sendEvent("Category_Family", category.selected ? "On" : "Off", "Notifications");
                    break;
                case R.string.lifestyle:
                    sendEvent("Category_Lifestyle", category.selected ? "On" : "Off", "Notifications");
                    break;
                case R.string.sport:
                    sendEvent("Category_Sport", category.selected ? "On" : "Off", "Notifications");
                    break;
                case R.string.technology:
                    sendEvent("Category_Technology", category.selected ? "On" : "Off", "Notifications");
                    break;
            }
        }
    }

    /**
     * The caller's item id becomes the label, so each article is counted separately under one
     * category.
     */
    public static void trackArticleClick(String itemId) {
        sendEvent("articleClicked", "Click", itemId);
    }

    /**
     * Every event passes through here; the application instance and its tracker are used without
     * null checks, so both must exist before any track call.
     */
    private static void sendEvent(String category, String action, String label) {
        Tracker tracker = MyGalaxyApplication.getInstance().getTracker();
        tracker.send(
                new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .build());
    }

    public static void trackFullProfile() {
        sendEvent("Full_Profile", "Click", "Profile");
    }

    /**
     * Plain and spotlight content-tile events differ by category, and each method fixes its own
     * label as written.
     */
    public static void trackContentTile() {
        sendEvent("Content_Tile", "Click", "Feed");
    }

    public static void trackSpotlightContentTile() {
        sendEvent("Spotlight_Content_Tile", "Click", "Feed");
    }

    public static void trackContentTileSave() {
        sendEvent("Content_Tile_Save", "Click", "Save");
    }

    public static void trackSpotlightContentTileSave() {
        sendEvent("Spotlight_Content_Tile_Save", "Click", "Feed");
    }

    public static void trackContentTileShare() {
        sendEvent("Content_Tile_Share", "Click", "Icon");
    }

    public static void trackSpotlightContentTileShare() {
        sendEvent("Spotlight_Content_Tile_Share", "Click", "Feed");
    }

    /**
     * All taskbar events share the Content_Taskbar label and name the button in the category.
     */
    public static void trackTaskbarMenu() {
        sendEvent("Taskbar_Menu", "Click", "Content_Taskbar");
    }

    public static void trackTaskbarSave() {
        sendEvent("Taskbar_Save", "Click", "Content_Taskbar");
    }

    public static void trackTaskbarShare() {
        sendEvent("Taskbar_Share", "Click", "Content_Taskbar");
    }

    public static void trackTaskbarBack() {
        sendEvent("Taskbar_Back", "Click", "Content_Taskbar");
    }

    /**
     * Menu events carry the Menu label and name the destination in the category.
     */
    public static void trackMenuFeed() {
        sendEvent("Menu_Feed", "Click", "Menu");
    }

    public static void trackMenuProfile() {
        sendEvent("Menu_Profile", "Click", "Menu");
    }

    public static void trackMenuContact() {
        sendEvent("Menu_Contact", "Click", "Menu");
    }

    /**
     * Contact-screen events all use the Contact Us label and name the channel in the category.
     */
    public static void trackStoreLocatorClick() {
        sendEvent("ContactUs_StoreLocator", "Click", "Contact Us");
    }

    public static void trackTweetClick() {
        sendEvent("ContactUs_Tweet", "Click", "Contact Us");
    }

    public static void trackCallUsClick() {
        sendEvent("ContactUs_CallUs", "Click", "Contact Us");
    }

    public static void trackFacebookContactClick() {
        sendEvent("ContactUs_Facebook", "Click", "Contact Us");
    }

    public static void trackWriteToUsClick() {
        sendEvent("ContactUs_Write", "Click", "Contact Us");
    }

    public static void trackEmailClick() {
        sendEvent("ContactUs_Email", "Click", "Contact Us");
    }

    /**
     * Warranty open and submit share the Register device warranty label.
     */
    public static void trackWarrantyOpen() {
        sendEvent("Warranty_open", "Click", "Register device warranty");
    }

    public static void trackWarrantySubmit() {
        sendEvent("Warranty_submit", "Click", "Register device warranty");
    }

    /**
     * Terms and privacy policy clicks are both filed under the Support label.
     */
    public static void trackWarrantyTermsClick() {
        sendEvent("WarrantyTerms", "Click", "Support");
    }

    public static void trackPrivacyPolicyClick() {
        sendEvent("Privacy_Policy", "Click", "Support");
    }

    public static void trackNotificationProfileClick() {
        sendEvent("My_notification", "Click", "Profile");
    }
}
