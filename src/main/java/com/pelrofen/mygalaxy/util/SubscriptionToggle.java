package com.pelrofen.mygalaxy.util;

import com.pelrofen.mygalaxy.model.Favourite;

import java.util.HashSet;
import java.util.Set;

public final class SubscriptionToggle {

	/**
	 * Toggle the given favourite in shared prefs and
	 * add or remove its push tag to match.
	 *
	 * @param favourite  the item to toggle
	 */
	public static void toggleSubscription(final Favourite favourite) {
		// A new HashSet copies the stored items, so the set from prefs is not modified before it
		// is saved back.
		Set<String> favouriteItems = new HashSet<String>(
				AppPreferences.getFavouriteNewsItems());

		// The stored favourites and the push tag change together, keeping the tag present exactly
		// when the id is stored.
		if (isSubscribed(favourite.id)) {
			// remove from the favourites
			favouriteItems.remove(favourite.id);
			// deal with UA
			PushTags.removeTag(favourite.tag);
		} else {
			// add to the favourites
			favouriteItems.add(favourite.id);
			// deal with UA
			PushTags.addTag(favourite.tag);
		}
		// set shared pref
		AppPreferences.setFavouriteNewsItems(favouriteItems);
	}

	/**
	 * Is this article stored as a favourite?
	 *
	 * @param itemId  An id represents the {@link Favourite#id}
	 * @return  True if already a favorite
	 */
	public static boolean isSubscribed(final String itemId) {
		return AppPreferences.getFavouriteNewsItems().contains(itemId);
	}
}
