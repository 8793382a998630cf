/*
 * Static helpers with no state of their own. Contact slots are read from PreferenceHelper as
 * "number\nname" texts, cut to their number line and checked by isGood before any SMS or call uses
 * them. Feature switches live in the app's shared preferences and the ringer mode in AudioManager,
 * so callers can save a mode and put it back. setAlarmManager schedules a one-shot broadcast, so
 * the periodic wake-up continues only while it keeps being called again. The location helpers turn
 * coordinates into one address line or a map query text.
 */
package com.utils;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Vibrator;
import android.telephony.SmsManager;
import android.widget.Toast;

import com.oblatix.preferencehelper.PreferenceHelper;

import extra.service.MyBroadcastreceiver;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Helpers shared by the screens and services: stored contacts, SMS and calls, location text,
 * device feedback and the feature switches.
 */
public class Utils {
	/**
	 * A fixed id, so every createNotification call replaces the same notification instead of
	 * stacking new ones.
	 */
	public static final int NOTIFICATION_ID = 1;
	/**
	 * In milliseconds: 3000 gives a three-second buzz.
	 */
	public static final long VIBRATE_TIME = 3000;
	/** How long until MyBroadcastreceiver is woken again to keep the power-button service up. */
	public static final long ALARM_INTERVAL = 15 * 60 * 1000;
	/** Feature switches: 0 siren, 1 strobe light, 2 SMS, 3 ring the numbers, 4 power-button alarm. */
	public static final String FEATURE = "feature_";

	/**
	 * Returns line n (0 based) of a stored "number\nname" text, or "" when it has no such line.
	 */
	public static String stringSplitAndReturn(String text, int n) {
		// The pattern accepts both \n and \r\n endings, and split drops trailing empty strings.
		// For "98200\nX", n=0 gives "98200", n=1 gives "X" and n=2 falls through to "".
		String[] lines = text.split("\\r?\\n");
		// The bounds check covers a missing line; n must not be negative.
		return n < lines.length ? lines[n] : "";
	}

	/**
	 * A dialable number: digits with an optional leading + and spaces or dashes, more than 4
	 * digits, and not the ten zeros that stand for no number.
	 */
	public static boolean isGood(String number) {
		// Surrounding spaces are trimmed away. Letters, parentheses and a + that is not first make
		// the pattern fail, so "98-20(1)" is rejected.
		if (number == null || !number.trim().matches("\\+?[0-9 \\-]+"))
			return false;
		// Only digits are counted. "+91 98200 54321" gives 12 digits and passes; "12-34" gives 4
		// and fails.
		String digits = number.replaceAll("[^0-9]", "");
		return digits.length() > 4 && !digits.contains("0000000000");
	}

	/** The number line of each of the three stored contacts. */
	public static String[] numbers(Context context) {
		// Entry i is the unvalidated number line of slot i+1; callers pass each one through
		// isGood.
		return new String[] { stringSplitAndReturn(PreferenceHelper.getEmrgncyNo1(context), 0),
				stringSplitAndReturn(PreferenceHelper.getEmrgncyNo2(context), 0),
				stringSplitAndReturn(PreferenceHelper.getEmrgncyNo3(context), 0) };
	}

	/**
	 * Returns true as soon as any one slot passes isGood; all three must fail for false.
	 */
	public static boolean checkValidityOfEmgContact(Context context) {
		for (String number : numbers(context))
			if (isGood(number))
				return true;
		return false;
	}

	/** Sends text to number, in parts when it is longer than one SMS; a bad number gets nothing. */
	public static void sendSMS(String number, String text, Context context) {
		// An invalid number returns silently, so the caller gets no sign that nothing was sent.
		if (!isGood(number))
			return;
		SmsManager smsManager = SmsManager.getDefault();
		// divideMessage splits the text by the SMS length limit; a single part means the plain
		// single send is enough.
		ArrayList<String> parts = smsManager.divideMessage(text);
		if (parts.size() > 1)
			smsManager.sendMultipartTextMessage(number, null, parts, null, null);
		else
			smsManager.sendTextMessage(number, null, text, null, null);
	}

	public static void callNumbers(Context context, String number) {
		// The number goes into the tel: URI exactly as stored, spaces included, and is not checked
		// here. ACTION_CALL dials at once and needs the CALL_PHONE permission.
		Intent intent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number));
		// Needed because context may be a Service or the Application rather than an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	@SuppressWarnings("deprecation")
	public static void createNotification(Context context) {
		// The notification has no content intent; setWhen stamps it with the moment of this call.
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(android.R.drawable.ic_dialog_alert).setContentTitle("Panic Alert")
				.setContentText("Panic alert is on").setWhen(System.currentTimeMillis()).build();
		NotificationManager manager = (NotificationManager) context
				.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.notify(NOTIFICATION_ID, notification);
	}

	@SuppressWarnings("deprecation")
	public static void vibratePhoneForThisTime(Context context) {
		((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(VIBRATE_TIME);
	}

	public static void raiseToast(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	public static void shareApp(Context context) {
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("text/plain");
		// The store query is built from the running package name, so it follows whatever package
		// the app is installed under.
		share.putExtra(Intent.EXTRA_TEXT, "Panic Alert sounds a siren and sends your location to your "
				+ "emergency contacts: market://details?id=" + context.getPackageName());
		context.startActivity(Intent.createChooser(share, "Share via"));
	}

	@SuppressWarnings("deprecation")
	public static boolean isOnline(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = manager.getActiveNetworkInfo();
		// No active network gives null, which counts as offline.
		return info != null && info.isConnected();
	}

	/**
	 * The first address the Geocoder finds, as one line; "" when there is none, and the
	 * exception's message when the lookup fails (e.g. "Service not Available").
	 */
	@SuppressWarnings("deprecation")
	public static String getAddressFromLatLon(Context context, double lat, double lon) {
		try {
			// Asks for at most one result. Geocoder lookups block while they run, so this belongs
			// off the main thread.
			List<Address> addresses = new Geocoder(context, Locale.getDefault()).getFromLocation(lat, lon, 1);
			if (addresses == null || addresses.isEmpty())
				return "";
			Address address = addresses.get(0);
			StringBuilder line = new StringBuilder();
			// getMaxAddressLineIndex is inclusive, hence <=. Lines "A", "B", "C" give "A, B, C".
			// An address with no lines gives -1, so the loop is skipped.
			for (int i = 0; i <= address.getMaxAddressLineIndex(); i++)
				line.append(i > 0 ? ", " : "").append(address.getAddressLine(i));
			return line.toString();
		} catch (Exception e) {
			return e.getMessage();
		}
	}

	public static String getMapUrl(String latLon) {
		// latLon is appended without encoding, so callers pass plain "lat,lon" text such as
		// "19.076,72.8777".
		return "http://maps.google.com/maps?q=" + latLon;
	}

	public static int getProfileMode(Context context) {
		// Returns one of the AudioManager RINGER_MODE_ constants, so it can be saved before the
		// siren forces normal mode and passed back to setProfileMode later.
		return ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).getRingerMode();
	}

	public static void setProfileMode(Context context, int mode) {
		((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setRingerMode(mode);
	}

	/** Each feature is on unless its switch in the app's preferences is set off. */
	public static boolean getStatusOfFeature(int feature, Context context) {
		// The key is FEATURE plus the number; for example, switch 3 (ringing) is stored as
		// "feature_3".
		return context.getSharedPreferences(PreferenceHelper.SHARED_PREFERENCE, Context.MODE_PRIVATE)
				.getBoolean(FEATURE + feature, true);
	}

	/** Wakes MyBroadcastreceiver again after ALARM_INTERVAL, which restarts the power-button service. */
	public static void setAlarmManager(Context context) {
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so calling this again
		// moves the single pending alarm rather than adding another.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0,
				new Intent(context, MyBroadcastreceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// The RTC_WAKEUP alarm fires only once and wakes the device. The 15-minute cycle (900000
		// ms) therefore goes on only if this is called again.
		alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + ALARM_INTERVAL, pendingIntent);
	}
}
