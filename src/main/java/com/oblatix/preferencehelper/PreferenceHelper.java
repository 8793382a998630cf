/*
 * Stores and reads the app's settings as static key/value pairs in one private SharedPreferences
 * file. Every setter opens the file, writes one key through a fresh editor and calls commit, which
 * persists the change before returning. Every getter reads that key back with a fixed default for
 * when it was never set. The methods share no state besides that file, so calls may come in any
 * order, and a read after a setter returns sees the new value.
 */
package com.oblatix.preferencehelper;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceHelper {
	/**
	 * Name of the single preferences file every method opens in MODE_PRIVATE; changing it leaves
	 * values saved under the old name unreachable.
	 */
	public static final String SHARED_PREFERENCE = "sharedpreference";

	/**
	 * These strings are the stored key names, so renaming one loses existing values. Each key must
	 * also keep the type its setter writes, or the typed getter throws on old data.
	 */
	public static final String DEVICE_IMEI = "deviceimei";
	public static final String DEVICE_WIFI = "devicewifi";

	public static final String FIRST_TIME = "firsttime";
	public static final String APP_SHORTKUT_ADDED = "appshortkutadded";
	public static final String TERMS_COND_AGREE = "termsandcondagree";

	public static final String EMERGENCY_MESSAGE = "emergencymessage";

	public static final String EMERGENCY_NO_1 = "emergency_no_1";
	public static final String EMERGENCY_NO_2 = "emergency_no_2";
	public static final String EMERGENCY_NO_3 = "emergency_no_3";

	public static final String LINE_NUMBER = "linenumber";

	// USER_IMEI
	public static void setImei(Context context, String imei) {
		SharedPreferences myPrefs = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = myPrefs.edit();
		prefsEditor.putString(DEVICE_IMEI, imei);
		// The same open, edit, put and commit sequence repeats in every setter below; the boolean
		// returned by commit is not checked.
		prefsEditor.commit();
	}

	public static String getImei(Context context) {
		SharedPreferences myPrefs = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE);
		// Returns the empty string when no IMEI was ever stored.
		String temp = myPrefs.getString(DEVICE_IMEI, "");
		return temp;
	}

	// USER_WIFI
	public static void setWiFi(Context context, String wifi) {
		SharedPreferences myPrefs = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = myPrefs.edit();
		prefsEditor.putString(DEVICE_WIFI, wifi);
		prefsEditor.commit();
	}

	public static String getWiFi(Context context) {
		SharedPreferences myPrefs = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE);
		// Uses the same empty-string default as getImei.
		String temp = myPrefs.getString(DEVICE_WIFI, "");
		return temp;
	}

	// EMERGENCY_MESSAGE
	public static void setEmrgncyMessage(Context context, String message) {
		SharedPreferences myPrefs = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = myPrefs.edit();
		prefsEditor.putString(EMERGENCY_MESSAGE, message);
		prefsEditor.commit();
	}

	public static String getEmrgncyMessage(Context context) {
		SharedPreferences myPrefs = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE);
		String message = myPrefs.getString(EMERGENCY_MESSAGE, "I am in trouble,"
				+ "I am at ");
		return message;
	}

	// EMERGENCY NUMBER 1
	public static void setEmrgncyNo1(Context context, String message) {
		SharedPreferences myPrefs = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = myPrefs.edit();
		prefsEditor.putString(EMERGENCY_NO_1, message);
		prefsEditor.commit();
	}

	public static String getEmrgncyNo1(Context context) {
		SharedPreferences myPrefs = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE);
		// An unset slot returns a two-line placeholder rather than an empty string, so a check for
		// empty cannot detect that no contact was stored.
		String message = myPrefs.getString(EMERGENCY_NO_1, "Click here to add\n"
				+ "Contact 1");
		return message;
	}

	// EMERGENCY NUMBER 2
	public static void setEmrgncyNo2(Context context, String message) {
		SharedPreferences myPrefs = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = myPrefs.edit();
		prefsEditor.putString(EMERGENCY_NO_2, message);
		prefsEditor.commit();
	}

	public static String getEmrgncyNo2(Context context) {
		SharedPreferences myPrefs = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE);
		// Same placeholder pattern as slot 1, ending in Contact 2.
		String message = myPrefs.getString(EMERGENCY_NO_2, "Click here to add\n"
				+ "Contact 2");
		return message;
	}

	// EMERGENCY NUMBER 3
	public static void setEmrgncyNo3(Context context, String message) {
		SharedPreferences myPrefs = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = myPrefs.edit();
		prefsEditor.putString(EMERGENCY_NO_3, message);
		prefsEditor.commit();
	}

	public static String getEmrgncyNo3(Context context) {
		SharedPreferences myPrefs = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE);
		// Same placeholder pattern, ending in Contact 3.
		String message = myPrefs.getString(EMERGENCY_NO_3, "Click here to add\n"
				+ "Contact 3");
		return message;
	}

	// LINE_NUMBER
	public static void setLine(Context context, int line) {
		SharedPreferences myPrefs = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = myPrefs.edit();
		// Stored as an int, unlike the string-valued keys, so only getLine reads it safely.
		prefsEditor.putInt(LINE_NUMBER, line);
		prefsEditor.commit();
	}

	public static int getLine(Context context) {
		SharedPreferences myPrefs = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE);
		// Returns 0 when unset, so a stored 0 cannot be told apart from never set.
		int line = myPrefs.getInt(LINE_NUMBER, 0);
		return line;
	}

	// FIRST TIME
	public static void setFirstTime(Context context, boolean isFirstTime) {
		SharedPreferences myPrefs = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = myPrefs.edit();
		prefsEditor.putBoolean(FIRST_TIME, isFirstTime);
		prefsEditor.commit();
	}

	public static boolean getFirstTime(Context context) {
		SharedPreferences myPrefs = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE);
		// Defaults to true, so a fresh install reads as a first run until setFirstTime stores
		// false.
		boolean isFirstTime = myPrefs.getBoolean(FIRST_TIME, true);
		return isFirstTime;
	}

	// APP_SHORTKUT_ADDED
	public static void setAppShortkutAdded(Context context, boolean add) {
		SharedPreferences myPrefs = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = myPrefs.edit();
		prefsEditor.putBoolean(APP_SHORTKUT_ADDED, add);
		prefsEditor.commit();
	}

	public static boolean getAppShortkutAdded(Context context) {
		SharedPreferences myPrefs = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE);
		// Stays false until setAppShortkutAdded stores true.
		boolean wasAdded = myPrefs.getBoolean(APP_SHORTKUT_ADDED, false);
		return wasAdded;
	}

	// TERMS_COND_AGREE
	public static void setTermsAndCondition(Context context, boolean addedOrNot) {
		SharedPreferences myPrefs = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = myPrefs.edit();
		prefsEditor.putBoolean(TERMS_COND_AGREE, addedOrNot);
		prefsEditor.commit();
	}

	public static boolean getTermsAndCondition(Context context) {
		SharedPreferences myPrefs = context.getSharedPreferences(
				SHARED_PREFERENCE, Context.MODE_PRIVATE);
		// Defaults to false, so agreement must be stored explicitly before this returns true.
		boolean alwaysRun = myPrefs.getBoolean(TERMS_COND_AGREE, false);
		return alwaysRun;
	}
}
