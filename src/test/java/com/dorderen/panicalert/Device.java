/*
 * Holds the Robolectric shadows and the static state the tests drive the app with. Geo answers
 * from the address field, Sms logs outgoing texts into the sms list, and Contacts serves rows from
 * the contacts list. reset must run before each test, because these statics otherwise carry over
 * from the last one. waitForTasks orders the main looper and the AsyncTask serial executor, so
 * assertions see work that crossed threads.
 */
package com.dorderen.panicalert;

import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowSmsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

/** The test's device: geocoder answers, the SMS log, contacts, network and location fixes. */
public class Device {
	/**
	 * Synchronized because texts may be added from background task threads while the test thread
	 * reads the list.
	 */
	public static final List<String> sms = Collections.synchronizedList(new ArrayList<String>());
	private static String address;
	/**
	 * Each row is {contact id, name, number, type code}; several rows may share an id to give one
	 * contact several numbers.
	 */
	static final List<String[]> contacts = new ArrayList<>();

	/** Answers every lookup with {@link #address}, or no address when it is null. */
	@Implements(Geocoder.class)
	public static class Geo {
		@Implementation
		protected List<Address> getFromLocation(double lat, double lon, int max) {
			List<Address> list = new ArrayList<>();
			if (address != null) {
				Address a = new Address(Locale.getDefault());
				a.setAddressLine(0, address);
				list.add(a);
			}
			return list;
		}
	}

	/** Keeps every SMS as "number: text"; the texts here fit in one part. */
	@Implements(SmsManager.class)
	public static class Sms extends ShadowSmsManager {
		@Implementation
		protected ArrayList<String> divideMessage(String text) {
			// Returns one part for any length, so every text reaches sendTextMessage and is logged
			// there.
			return new ArrayList<>(Collections.singletonList(text));
		}

		@Override
		@Implementation
		protected void sendTextMessage(String to, String sc, String text, PendingIntent sent, PendingIntent delivered) {
			// The number is kept exactly as passed, spaces included, so assertions see it as the
			// app stored it.
			sms.add(to + ": " + text);
		}
	}

	/** Contacts rows {id, name, number, type}, served for both the contact and the phone tables. */
	public static class Contacts extends ContentProvider {
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// A path containing "phones" is treated as the phone table; any other path is treated
			// as the contact list.
			boolean phones = uri.getPath().contains("phones");
			// The id comes from the first selection argument or, failing that, from the digits of
			// the selection text, so "contact_id = 2" gives "2". With neither, id is null and
			// phone queries match nothing.
			String id = args != null ? args[0] : selection == null ? null : selection.replaceAll("\\D", "");
			// _id and contact_id both get the contact id, has_phone_number is always "1", data1
			// holds the number and data2 the type code.
			MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "contact_id", "display_name",
					"has_phone_number", "data1", "data2" });
			List<String> seen = new ArrayList<>();
			// Phone queries keep every row with the id. Contact queries keep only the first row
			// per id, because seen.add runs only after the not-seen check and then always returns
			// true.
			for (String[] c : contacts)
				if (phones ? c[0].equals(id) : !seen.contains(c[0]) && seen.add(c[0]))
					cursor.addRow(new Object[] { c[0], c[0], c[1], "1", c[2], c[3] });
			return cursor;
		}

		public boolean onCreate() { return true; }
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	public static void reset() {
		sms.clear();
		contacts.clear();
		address = null;
		// Registers a new provider on the contacts authority each time, so queries reach the
		// current contacts list.
		ShadowContentResolver.registerProviderInternal("com.android.contacts", new Contacts());
		// Makes the app see an SMS-capable phone.
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE)).setIsSmsCapable(true);
	}

	public static void address(String line) {
		address = line;
	}

	public static void offline() {
		// A null active network makes Utils.isOnline return false.
		shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/** The last network fix, or none for null. */
	public static void fix(Double lat, Double lon) {
		Location location = null;
		// lon must be non-null whenever lat is; fix(null, null) clears the last known fix.
		if (lat != null) {
			location = new Location(LocationManager.NETWORK_PROVIDER);
			location.setLatitude(lat);
			location.setLongitude(lon);
		}
		shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
	}

	/** Runs what the main thread has queued, waits for the AsyncTasks it started, then runs what they posted. */
	public static void waitForTasks() throws Exception {
		// The first idle runs queued main-thread work, which may hand tasks to the executor.
		shadowOf(Looper.getMainLooper()).idle();
		// The serial executor runs tasks in submission order, so once this empty marker has run,
		// every task queued before it has finished.
		FutureTask<Void> marker = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(marker);
		// Waits at most 60 seconds; a timeout throws and fails the test.
		marker.get(60, TimeUnit.SECONDS);
		// The second idle delivers the results the tasks posted back, such as onPostExecute.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
