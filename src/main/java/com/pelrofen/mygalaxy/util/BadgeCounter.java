package com.pelrofen.mygalaxy.util;

import android.content.Context;
import android.content.Intent;

/**
 * Broadcasts the launcher badge count. As a singleton, it keeps the first context passed for all
 * later calls, so an application context suits it.
 */
public class BadgeCounter {

	public static final String CLASS_NAME = BadgeCounter.class.getName();
	private static BadgeCounter instance;
	private Context context;
	
	private BadgeCounter(final Context context) {
		this.context = context;
	}
	
	public static BadgeCounter getInstance(final Context context) {
		if (instance == null) {
			instance = new BadgeCounter(context);
		}
		return instance;
	}
	
	public final void updateBadgeCount(final int badgeCount) {
	    // The package must have a launcher activity. Without one, getLaunchIntentForPackage
	    // returns null and the class-name lookup throws.
	    Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE"); //$NON-NLS-1$
	    // used to hold the badge count string
	    intent.putExtra("badge_count", badgeCount); //$NON-NLS-1$
	    // used to hold the package name
	    intent.putExtra("badge_count_package_name", context.getPackageName()); //$NON-NLS-1$
	    // used to hold the activity that is called when the app icon is clicked
	    intent.putExtra("badge_count_class_name", //$NON-NLS-1$
	            context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent().getClassName());
	    context.sendBroadcast(intent);
	}
}
