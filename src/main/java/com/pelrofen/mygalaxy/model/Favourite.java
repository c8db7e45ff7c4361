package com.pelrofen.mygalaxy.model;

import android.os.Bundle;

import com.pelrofen.mygalaxy.util.AppPreferences;
import com.urbanairship.richpush.c_2;

/**
 * One inbox article, read from a rich push message and its extras. The favourite and unseen flags
 * start from the saved favourites and the seen articles.
 */
public final class Favourite {

    public String id;
    public String tag;
    public String type;
    public boolean favourite;
    public boolean pinned;
    public boolean unseen;
    public c_2 message;

    public String title;
    public String description;
    public String shareUrl;
    public String imageUrl;
    /** Spotlight article. */
    public boolean spotlight;
    /** Dark text on a light image. */
    public boolean darkText;
    /** Sent date, in ms. */
    public long sentDate;
    /** Video article. */
    public boolean video;

    public Favourite(c_2 message) {
        Bundle extras = message.getExtras();

        this.message = message;
        id = message.getMessageId();
        // A missing tag or type becomes an empty string, never null.
        tag = extras.getString("tag", "");
        // An article with no type goes to latest.
        type = extras.getString("type", "");
        // parseBoolean gives false for a missing extra and for anything but "true", ignoring case.
        pinned = Boolean.parseBoolean(extras.getString("pinned"));
        // Both flags are read from preferences once, at construction. Later changes there don't
        // update this object.
        favourite = AppPreferences.getFavouriteNewsItems().contains(id);
        unseen = AppPreferences.isArticleUnseen(id);

        title = message.getTitle();
        // These stay null when the extra is absent.
        description = extras.getString("description");
        shareUrl = extras.getString("share_url");
        imageUrl = extras.getString("image");
        spotlight = Boolean.parseBoolean(extras.getString("spotlight"));
        darkText = Boolean.parseBoolean(extras.getString("dark"));
        sentDate = message.e;
        video = Boolean.parseBoolean(extras.getString("video"));
    }
}
