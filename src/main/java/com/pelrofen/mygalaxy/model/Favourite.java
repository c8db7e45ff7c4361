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

    /** Title. */
    public String b;
    /** Description. */
    public String c;
    /** Share URL. */
    public String d;
    /** Image URL. */
    public String e;
    /** Spotlight article. */
    public boolean i;
    /** Dark text on a light image. */
    public boolean j;
    /** Sent date, in ms. */
    public long m;
    /** Video article. */
    public boolean p;

    public Favourite(c_2 message) {
        Bundle extras = message.getExtras();

        this.message = message;
        id = message.getMessageId();
        tag = extras.getString("tag", "");
        // An article with no type goes to latest.
        type = extras.getString("type", "");
        pinned = Boolean.parseBoolean(extras.getString("pinned"));
        favourite = AppPreferences.getFavouriteNewsItems().contains(id);
        unseen = AppPreferences.isArticleUnseen(id);

        b = message.getTitle();
        c = extras.getString("description");
        d = extras.getString("share_url");
        e = extras.getString("image");
        i = Boolean.parseBoolean(extras.getString("spotlight"));
        j = Boolean.parseBoolean(extras.getString("dark"));
        m = message.e;
        p = Boolean.parseBoolean(extras.getString("video"));
    }
}
