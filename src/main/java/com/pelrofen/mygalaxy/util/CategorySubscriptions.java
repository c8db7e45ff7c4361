/*
 * Defines the six notification categories and saves the user's choices. getCategories builds a new
 * list in a fixed order on each call; each Category holds a name string, a description string,
 * three drawables and a string key. saveCategories starts from the set returned by r.a().j.g().
 * For each category it adds one tag and removes the other, depending on the selected flag. It
 * stores only the selected opt-in tags in preferences and passes the edited set to r.a().j.a.
 */
package com.pelrofen.mygalaxy.util;

import com.pelrofen.mygalaxy.R;
import com.pelrofen.mygalaxy.model.Category;
import com.urbanairship.r;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class CategorySubscriptions {
	/**
	 * Build categories
	 * 
	 * @return list of categories
	 */
	public static List<Category> getCategories() {
		// A new list and new Category objects are made on each call, so a caller can change
		// selected flags without affecting other callers.
		List<Category> categories = new ArrayList<Category>();

		categories.add(new Category(R.string.family,
				R.string.categories_family_description,
				R.drawable.img_category_family,
				R.drawable.ic_category_family,
				R.drawable.ic_category_family_blue,
				"family"));

		categories.add(new Category(
				R.string.entertainment,
				R.string.categories_entertainment_description,
				R.drawable.img_category_entertainment,
				R.drawable.ic_category_entertainment,
				R.drawable.ic_category_entertainment_blue,
				"entertainment"));

		categories.add(new Category(R.string.sport,
				R.string.categories_sport_description,
				R.drawable.img_category_sport,
				R.drawable.ic_category_sport,
				R.drawable.ic_category_sport_blue,
				"sport"));

		categories.add(new Category(
				R.string.lifestyle,
				R.string.categories_lifestyle_description,
				R.drawable.img_category_lifestyle,
				R.drawable.ic_category_lifestyle,
				R.drawable.ic_category_lifestyle_blue,
				"lifestyle"));

		categories.add(new Category(
				R.string.business,
				R.string.categories_business_description,
				R.drawable.img_category_business,
				R.drawable.ic_category_business,
				R.drawable.ic_category_business_blue,
				"business"));

		categories.add(new Category(
				R.string.technology,
				R.string.categories_technology_description,
				R.drawable.img_category_technology,
				R.drawable.ic_category_tech,
				R.drawable.ic_category_tech_blue,
				"technology"));

		return categories;
	}

	/**
	 * Save Categories
	 * @param categories
	 */
	public static void saveCategories(List<Category> categories) {
		// get the current subs
		Set<String> previousSet = r.a().j.g();
		// Collects only the opt-in tags of selected categories; this is what preferences keep,
		// while the edited set carries both kinds of tag.
		Set<String> newSet = new HashSet<String>();

		// swap the opt-in and opt-out tag of each category
		for (Category category : categories) {
			// For example, with family selected and sport not, family's opt-in tag is added and
			// its opt-out tag removed, sport gets the reverse, and preferences receive only
			// family's opt-in tag.
			if (category.selected) {
				newSet.add(category.optInTag);

				// Editing previousSet in place requires it to be mutable; tags that belong to no
				// category in the list are passed on unchanged.
				previousSet.add(category.optInTag);
				previousSet.remove(category.optOutTag);
			} else {
				previousSet.add(category.optOutTag);
				previousSet.remove(category.optInTag);
			}
		}

		// store in prefs
		AppPreferences.setCategories(newSet);

		// subscribe/unsubscribe
		r.a().j.a(previousSet);
	}
}
