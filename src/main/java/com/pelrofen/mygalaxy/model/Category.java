/*
 * Builds one push category from its resource ids and a short tag, and reads only once, when
 * constructed, whether its opt-in tag is among the saved categories.
 */
package com.pelrofen.mygalaxy.model;

import com.pelrofen.mygalaxy.util.AppPreferences;

/**
 * A push notification category. It is selected when its opt-in tag is among the saved categories.
 */
public final class Category {

    public final int nameResId;
    public final int descriptionResId;
    public final int imageResId;
    public final int unselectedImageResId;
    public final int selectedImageResId;
    public final String optInTag;
    public final String optOutTag;
    public boolean selected;

    public Category(int nameResId, int descriptionResId, int imageResId, int unselectedImageResId,
                    int selectedImageResId, String tag) {
        this.nameResId = nameResId;
        this.descriptionResId = descriptionResId;
        this.imageResId = imageResId;
        this.unselectedImageResId = unselectedImageResId;
        this.selectedImageResId = selectedImageResId;
        // A tag of "sport" gives "category_sport_optin" here and "category_sport_optout" below.
        this.optInTag = "category_" + tag + "_optin";
        this.optOutTag = "category_" + tag + "_optout";
        // Set only here, so later changes to the saved categories don't update an existing
        // instance.
        this.selected = AppPreferences.getCategories().contains(optInTag);
    }
}
