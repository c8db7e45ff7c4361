package com.pelrofen.mygalaxy.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Patterns;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Find details about the device that may be useful for
 * our services
 *
 */
public final class DeviceUtils {

	public static String getOsVersion() {
		// e.g. release "5.0" on SDK 21 gives "5.0-21".
		return Build.VERSION.RELEASE + "-" + Build.VERSION.SDK_INT;
	}

	/**
	 * devices inbuilt email accounts
	 *
	 * @param context
	 * @return
	 */
	public static ArrayList<String> getAccountEmails(final Context context) {
		// Keeps only account names that match the email pattern.
		ArrayList<String> accountEmails = new ArrayList<String>();
		Pattern emailPattern = Patterns.EMAIL_ADDRESS; // API level 8
		Account[] accounts = AccountManager.get(context).getAccounts();
		for (Account account : accounts) {
			if (emailPattern.matcher(account.name).matches()) {
				accountEmails.add(account.name);
			}
		}

		// kill dupes
		Set<String> emailSet = new HashSet<String>();
		// Passing through a HashSet drops duplicates but loses the account order.
		emailSet.addAll(accountEmails);
		accountEmails.clear();
		accountEmails.addAll(emailSet);

		return accountEmails;
	}

	/**
	 * format a date timestamp into the form 20131007
	 *
	 * @param timeStamp
	 * @return
	 */
	public static String formatDate(final long timeStamp) {
		// Returns null if formatting throws. The default time zone applies, so one timestamp can
		// give different days across zones. A new formatter is made on each call, so no
		// SimpleDateFormat instance is shared.
		String date = null;
		try {
			// format the date
			SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
			// parsing the date
			date = (formatter.format(new Date(timeStamp)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return date;
	}

	/**
	 * Return the device but with alternative names if we are an emulator
	 *
	 * @return the device model number
	 */
	public static String getDeviceModel() {
		String model = "";

		// on emulators and the listed test devices report GT-I9505, otherwise the real model
		if (Build.PRODUCT.equals("sdk_x86") //$NON-NLS-1$
				|| Build.MODEL.equals("Nexus 4") //$NON-NLS-1$
				|| Build.MODEL.equals("Nexus 5") //$NON-NLS-1$
				|| Build.MODEL.equals("Nexus 6") //$NON-NLS-1$
				|| Build.MODEL.equals("GT-P6810") //$NON-NLS-1$
				|| Build.MODEL.equals("Android SDK built for x86")) { //$NON-NLS-1$
			model = "GT-I9505";
		} else {
			model = Build.MODEL;
		}

		return model;
	}

	/**
	 * Get the current google account
	 * <p>
	 * Will get the first account of the type google
	 *
	 * @return the current google user's account name
	 */
	public static String getGoogleAccountName(final Context context) {
		// Empty rather than null when there is no account of type com.google. Otherwise the first
		// one found is returned.
		String googleAccountName = "";
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.get(context).getAccounts();
		Account[] gAccounts = accountManager.getAccountsByType("com.google"); //$NON-NLS-1$
		if (gAccounts.length > 0) {
			googleAccountName = gAccounts[0].name;
		}
		return googleAccountName;
	}

	/**
	 * Get Samsung email account
	 * <p>
	 * Will get the first email account of the type samsung on your device
	 *
	 * @return the email of type samsung
	 */
	public static String getSamsungEmailAccount(final Context context) {
		// Empty rather than null when there is no account of the type below. Otherwise the first
		// one found is returned.
		String emailAccountName = ""; //$NON-NLS-1$
		AccountManager accountManager = AccountManager.get(context);
		Account[] accounts = accountManager.get(context).getAccounts();
		Account[] samsungAccounts = accountManager.getAccountsByType("com.samsung.android.email"); //$NON-NLS-1$
		if (samsungAccounts.length > 0) {
			emailAccountName = samsungAccounts[0].name;
		}
		return emailAccountName;
	}

	/**
	 * Get the device id, or the model and serial number when there is none
	 *
	 * @param context  the Android context
	 *
	 * @return the device id or serial number
	 */
	public static String getDeviceIdOrSerial(final Context context) {
		// Falls back when the id is null or "0", e.g. model GT-I9505 and serial X give
		// "GT-I9505=X". The model comes from getDeviceModel, so emulators and listed devices
		// report the substitute.
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		if (deviceId == null || deviceId.equals("0")) { //$NON-NLS-1$
			deviceId = getDeviceModel() + "=" + Build.SERIAL; //$NON-NLS-1$
		}

		return deviceId;
	}

	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	/**
	 * @return the name of the network operator, empty when there is none
	 */
	public static String getNetworkOperator(final Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getNetworkOperatorName();
	}

	/**
	 * @return the app's versionName, empty when it cannot be read
	 */
	public static String getAppVersion(final Context context) {
		try {
			// Flags 0 request only the basic package info, which includes versionName.
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return ""; //$NON-NLS-1$
		}
	}
}
