/*
 * Runs an emergency screen that, after the user presses the panic button, raises a notification,
 * vibrates, plays a siren through a background service, texts a location message and can call up
 * to three stored numbers in turn. onResume starts network and GPS location updates, and each fix
 * starts a background address lookup that fills the address text and stops the spinning button.
 * The siren task waits ten seconds, restores the phone's profile mode, shows the thanks layout for
 * three seconds and may then start the call chain. The call-state listener moves the chain from
 * one number to the next using a line index kept in preferences, and the ASYNC_STOPPED flag tells
 * the siren task whether stopSiren has already reset the layout.
 */
package com.dorderen.panicalert;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordabex.BackgroundService;
import com.oblatix.preferencehelper.PreferenceHelper;
import com.slidingsupport.BaseActivity;
import com.utils.Utils;

public class PanicButtonScreen extends BaseActivity implements SensorEventListener {

	LinearLayout linearLayout_panic;
	RelativeLayout relative_thanks;
	Button button_stop;
	Button button_anim;
	TextView textViewAddress;
	String latitude = "";
	String longitude = "";
	/**
	 * Holds the last coordinates as "lat,lon" or a looked-up address; the location listeners and
	 * panicButtonPressed overwrite it.
	 */
	String message = "Unknown Location";
	private LocationManager mLocationManager;
	private SensorManager mSensorManager;
	private Sensor mSensor;
	Context context;
	TelephonyManager telephonyManager;
	PhoneStateListener listener;
	Handler handler;
	Runnable myRunnable;
	/**
	 * Set by stopSiren so the siren task's onPostExecute does not start the thanks sequence a
	 * second time; that method clears it after every run.
	 */
	private boolean ASYNC_STOPPED = false;
	double latitideValue, longitudeValue = 0;

	public PanicButtonScreen() {
		super(R.string.properties);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setSlidingActionBarEnabled(true);
		getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		setTitle(R.string.properties);
		setContentView(R.layout.sosbutton);
		// Must run before the animation and visibility calls below, because they use the views
		// that init looks up.
		init();
		Animation an = AnimationUtils.loadAnimation(this, R.anim.rotate);
		// The spin runs until a location is known; GETLOCATION or AsyncGetAddress.onPostExecute
		// clears it.
		an.setRepeatCount(Animation.INFINITE);
		button_anim.startAnimation(an);
		// Case 1 shows only the panic layout.
		handleLayoutVisibility(1);
		Toast.makeText(context, "Standard SMS charges are applicable for message sending through Panic button.", Toast.LENGTH_LONG).show();
		registerTelephonyManager();
		getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		// The dialog appears on every launch until acceptance is stored in preferences.
		if (!PreferenceHelper.getTermsAndCondition(context))
			termsAndCondDialog();
	}

	/**
	 * to initialize objects of all views
	 */
	private void init() {
		// Kept as a field so the listeners and inner task classes can reach the activity.
		context = this;
		button_stop = (Button) findViewById(R.id.button_stop);
		linearLayout_panic = (LinearLayout) findViewById(R.id.linearLayout_panic);
		relative_thanks = (RelativeLayout) findViewById(R.id.relative_thanks);
		button_anim = (Button) findViewById(R.id.button_anim);
		textViewAddress = (TextView) findViewById(R.id.textViewAddress);
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		// Registered in onResume and unregistered in onPause.
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
	}

	/**
	 * 
	 * Register Telephony Manager and call the next emergency number once a call goes off hook
	 * 
	 */
	private void registerTelephonyManager() {
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		listener = new PhoneStateListener() {
			@Override
			public void onCallStateChanged(int state, String incomingNumber) {
				String stateString = "N/A";
				switch (state) {
				case TelephonyManager.CALL_STATE_OFFHOOK:
					stateString = "Off Hook";
					break;
				case TelephonyManager.CALL_STATE_IDLE:
					stateString = "Idle";
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					stateString = "Ringing";
					break;
				}
				Log.e("PEOPLE", stateString + "###" + PreferenceHelper.getLine(context));
				if (stateString != null && stateString.contains("Off Hook")) {
					if (PreferenceHelper.getLine(context) != 0)
						callNumbers(PreferenceHelper.getLine(context) + 1);
				}
			}
		};
		// Stays registered until onDestroy switches it to LISTEN_NONE.
		telephonyManager.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	/**
	 * to unregister location listeners and the call-state listener
	 */
	@Override
	protected void onDestroy() {
		// mLocationManager is assigned in GETLOCATION, which onResume calls.
		mLocationManager.removeUpdates(locationListenerNetwork);
		mLocationManager.removeUpdates(locationListenerGPS);
		telephonyManager.listen(listener, PhoneStateListener.LISTEN_NONE);
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		getSupportMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {

		switch (item.getItemId()) { // Handle item selection

		// "settings" opens SettingsScreen.
		case R.id.settings:
			// A null view is passed because launchSettings ignores its argument.
			launchSettings(null);
			break;

		case R.id.share:
			Utils.shareApp(context);
			break;

		}

		// Selected items also fall through to the superclass handler.
		return super.onOptionsItemSelected(item);
	}

	/**
	 * this will provide you last known location on the basis of provider
	 * 
	 * @param provider
	 * @return double[] dbl where dbl[0] is latitude and dbl[1] is longitude, or null
	 */
	private double[] getLastKnownLatLong(String provider) {
		double dbl[] = null;
		Location location;
		// When there is no last known fix, getLastKnownLocation returns null and the latitude call
		// throws; the catch below turns that into a null result.
		try {
			location = mLocationManager.getLastKnownLocation(provider);
			dbl = new double[] { location.getLatitude(), location.getLongitude() };
		} catch (Exception e) {
			Log.e("PEOPLE", e.toString());
			dbl = null;
		}
		return dbl;
	}

	/**
	 * show siren , vibrate phones , send messages to the emergency numbers
	 */
	public void panicButtonPressed(View v) {

		Boolean EMRGNCYNO = false;
		String EMRGNCY1 = Utils.stringSplitAndReturn(PreferenceHelper.getEmrgncyNo1(context), 0);
		String EMRGNCY2 = Utils.stringSplitAndReturn(PreferenceHelper.getEmrgncyNo2(context), 0);
		String EMRGNCY3 = Utils.stringSplitAndReturn(PreferenceHelper.getEmrgncyNo3(context), 0);

		// The alert goes ahead if at least one of the three numbers passes Utils.isGood; otherwise
		// only a toast is shown.
		if (Utils.isGood(EMRGNCY1) || Utils.isGood(EMRGNCY2) || Utils.isGood(EMRGNCY3))
			EMRGNCYNO = true;
		else
			EMRGNCYNO = false;

		if (EMRGNCYNO) {

			Utils.createNotification(context);
			Utils.vibratePhoneForThisTime(context);
			// Starts the siren task and returns at once; the rest of this method runs while the
			// task waits.
			PLAYSIREN(context);
			// Case 2 hides the panic layout and shows only the stop button.
			handleLayoutVisibility(2);

			String MESSAGE = "";
			// Uses the network provider's last known fix, not the listener fields.
			double[] i = getLastKnownLatLong("network");
			MESSAGE = PreferenceHelper.getEmrgncyMessage(context) + " ";

			// Online with an address longer than two characters, the address is appended. Online
			// with no usable address, nothing follows the trailing space. Offline with fix 12.5,
			// 45.25, message becomes "12.5,45.25" and its map URL is appended. With no fix,
			// "Unknown Location" is appended.
			if (i != null) {
				if (Utils.isOnline(context)) {
					String adr = Utils.getAddressFromLatLon(context, i[0], i[1]);
					if (adr != null && adr.length() > 2) {
						message = adr;
						MESSAGE += message;
					}
				} else {
					message = i[0] + "," + i[1];
					MESSAGE += Utils.getMapUrl(message);

				}
			} else {
				MESSAGE += "Unknown Location";
			}
			try {
				Log.e("MUMBAI", "the message ---" + MESSAGE);
				// Feature index 2 gates texting; an exception thrown while sending is logged and
				// the alert carries on.
				if (Utils.getStatusOfFeature(2, context)) {
					Utils.sendSMS(Utils.stringSplitAndReturn(PreferenceHelper.getEmrgncyNo1(context), 0), MESSAGE, context);
					Utils.sendSMS(Utils.stringSplitAndReturn(PreferenceHelper.getEmrgncyNo2(context), 0), MESSAGE, context);
					Utils.sendSMS(Utils.stringSplitAndReturn(PreferenceHelper.getEmrgncyNo3(context), 0), MESSAGE, context);
				}
				PreferenceHelper.getEmrgncyMessage(context);
			} catch (Exception e) {
				Log.e("MUMBAI", "the message ---" + e.toString());
			}

		} else {
			Utils.raiseToast(context, "No Emeregncy Numbers added");
		}

	}

	/**
	 * stop siren and hide relative emergency dialog message layout
	 * 
	 * @param v
	 */
	public void stopSiren(View v) {
		// Cancels any layout switch still pending from an earlier three-second sequence.
		if (handler != null && myRunnable != null)
			handler.removeCallbacks(myRunnable);
		// Shows the thanks layout now and the panic layout three seconds later.
		hideElementsFor3Seconds(0, 1);
		// Stops the siren service without waiting for the siren task's ten-second wait to finish.
		stopService(new Intent(context, BackgroundService.class));
		ASYNC_STOPPED = true;
	}

	/***
	 * 
	 * Looks up the address of the provider's last known location and shows it
	 */
	private class AsyncGetAddress extends AsyncTask<Void, Void, Void> {
		public AsyncGetAddress(String provider) {
			this.provider = provider;
		}

		/**
		 * Provider name passed to getLastKnownLatLong, "network" or "gps".
		 */
		String provider = "";
		String ADDRESS = "";

		@Override
		protected Void doInBackground(Void... params) {
			// Reads the provider's last known location again rather than taking the fix that
			// triggered the task.
			double[] i = getLastKnownLatLong(provider);

			if (i != null) {
				if (Utils.isOnline(context)) {
					try {
						ADDRESS = Utils.getAddressFromLatLon(context, i[0], i[1]);
						// Removes any literal "null" text from the joined address.
						ADDRESS = ADDRESS.replace("null", "");
					} catch (Exception e) {
						ADDRESS = "";
					}
				} else {
					ADDRESS = i[0] + " , " + i[1];
				}

				// Falls back to raw coordinates, e.g. "12.5 , 45.25", when the lookup gave nothing
				// or reported "Service not Available".
				if (ADDRESS.length() < 1 || ADDRESS.contains("Service not Available")) {
					ADDRESS = i[0] + " , " + i[1];
				}
				Log.e("PEOPLE", ADDRESS);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Runs on the UI thread, so the view is updated here; if no fix was found, ADDRESS is
			// still empty and the text is cleared.
			textViewAddress.setText(ADDRESS);
			button_anim.clearAnimation();
			super.onPostExecute(result);
		}

	}

	private void callEmergencyNumbers() {
		callNumbers(1);

	}

	/**
	 * Dials the number for lineNo if it is good and stores lineNo; otherwise it recurses to the
	 * next line. Example: numbers[0] empty and numbers[1] good gives callNumbers(1) →
	 * callNumbers(2), which stores 2 and dials numbers[1]. If no number is good, nothing is stored
	 * or dialed; lineNo values outside 1 to 3 do nothing.
	 */
	private void callNumbers(final int lineNo) {
		String[] numbers = Utils.numbers(context);
		switch (lineNo) {
		case 1:
			if (Utils.isGood(numbers[0])) {
				PreferenceHelper.setLine(context, lineNo);
				Utils.callNumbers(context, numbers[0]);
			} else {
				callNumbers(2);
			}
			break;
		case 2:
			if (Utils.isGood(numbers[1])) {
				PreferenceHelper.setLine(context, lineNo);
				Utils.callNumbers(context, numbers[1]);
			} else {
				callNumbers(3);
			}
			break;
		case 3:
			if (Utils.isGood(numbers[2])) {
				PreferenceHelper.setLine(context, lineNo);
				Utils.callNumbers(context, numbers[2]);
			}
			break;

		}
	}

	/**
	 * Class which initiate SIREN AT BACKGROUND
	 * 
	 */
	public class AsyncPlaySiren extends AsyncTask<Void, Void, Void> {
		/**
		 * Profile mode saved before the siren so onPostExecute can restore it; it stays 0 if
		 * reading it throws.
		 */
		int MODE = 0;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(Void... v) {
			try {
				MODE = Utils.getProfileMode(context);
				// Feature index 0 gates the siren service; the wait and the stop below run either
				// way.
				if (Utils.getStatusOfFeature(0, context))
					context.startService(new Intent(context, BackgroundService.class));
				// Keeps this background thread busy for 10000 ms by polling the clock, so the
				// siren plays for about ten seconds.
				long t = System.currentTimeMillis();
				long end = t + 10000;
				while (System.currentTimeMillis() < end)
					;
				context.stopService(new Intent(context, BackgroundService.class));
			} catch (Exception e) {
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			Utils.setProfileMode(context, MODE);
			// Skipped when stopSiren has already shown the thanks sequence.
			if (!ASYNC_STOPPED)
				hideElementsFor3Seconds(0, 1);
			ASYNC_STOPPED = false;

			if (Utils.getStatusOfFeature(3, context)) {
				callEmergencyNumbers();
			}
			super.onPostExecute(result);
		}

	}

	/**
	 * start the siren task in background
	 * 
	 * @param context
	 */
	private void PLAYSIREN(Context context) {
		new AsyncPlaySiren().execute();
	}

	/***
	 * 
	 * To open settings screen
	 */
	public void launchSettings(View v) {
		Intent i = new Intent(this, SettingsScreen.class);
		startActivity(i);
	}

	/***
	 * 
	 * Location updates from Network provider
	 */
	private final LocationListener locationListenerNetwork = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
				latitideValue = location.getLatitude();
				longitudeValue = location.getLongitude();
				latitude = location.getLatitude() + "";
				longitude = location.getLongitude() + "";
				if (latitude.length() > 0 && longitude.length() > 0) {
					message = latitude + "," + longitude;
					latitideValue = location.getLatitude();
					longitudeValue = location.getLongitude();
					new AsyncGetAddress("network").execute();
				}
			}
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};
	/***
	 * 
	 * Location updates from gps provider
	 */
	private final LocationListener locationListenerGPS = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (location != null) {
				latitideValue = location.getLatitude();
				longitudeValue = location.getLongitude();
				latitude = location.getLatitude() + "";
				longitude = location.getLongitude() + "";
				if (latitude.length() > 0 && longitude.length() > 0) {
					message = latitude + "," + longitude;
					latitideValue = location.getLatitude();
					longitudeValue = location.getLongitude();
					new AsyncGetAddress("gps").execute();
				}
			}
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {

		}

		public void onProviderEnabled(String provider) {
		}

		public void onProviderDisabled(String provider) {
		}
	};

	/***
	 * 
	 * Manages the Layout Visibility
	 * 
	 * @param caseNo
	 */
	private void handleLayoutVisibility(int caseNo) {
		switch (caseNo) {
		case 0:
			linearLayout_panic.setVisibility(View.GONE);
			button_stop.setVisibility(View.GONE);
			relative_thanks.setVisibility(View.VISIBLE);
			break;
		case 1:
			linearLayout_panic.setVisibility(View.VISIBLE);
			button_stop.setVisibility(View.GONE);
			relative_thanks.setVisibility(View.GONE);
			break;
		case 2:
			linearLayout_panic.setVisibility(View.GONE);
			button_stop.setVisibility(View.VISIBLE);
			relative_thanks.setVisibility(View.GONE);
			break;
		}
	}

	/***
	 * 
	 * @param case1
	 * @param case2
	 * 
	 *            To change elements Visibility for 3 seconds
	 */
	private void hideElementsFor3Seconds(int case1, final int case2) {
		handleLayoutVisibility(case1);
		// Each call replaces handler and myRunnable, so stopSiren can cancel only the latest
		// pending switch.
		handler = new Handler();
		myRunnable = new Runnable() {
			@Override
			public void run() {
				handleLayoutVisibility(case2);
			}
		};
		// The second layout appears after 3000 ms.
		handler.postDelayed(myRunnable, 3000);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {

	}

	/**
	 * to pause sensor and location updates while activity is invisible
	 */
	@Override
	protected void onPause() {
		// Undoes what onResume registers, so sensor and location updates run only while the screen
		// is in the foreground.
		mSensorManager.unregisterListener(this);
		mLocationManager.removeUpdates(locationListenerNetwork);
		mLocationManager.removeUpdates(locationListenerGPS);
		super.onPause();
	}

	/**
	 * register sensor while activity is in foreground
	 */
	@Override
	protected void onResume() {
		// Location updates are requested again on every resume because onPause removes them.
		GETLOCATION();
		mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
		super.onResume();
	}

	/***
	 * 
	 * to start listening location for emergency
	 */
	private void GETLOCATION() {
		mLocationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// Asks for updates at least 30 ms apart, with a minimum distance of 0.
		mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 30, 0, locationListenerNetwork);
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 30, 0, locationListenerGPS);
		try {
			// Shows the last network fix at once, before any listener callback arrives.
			double dbl[] = getLastKnownLatLong("network");
			if (dbl != null) {
				textViewAddress.setText(dbl[0] + "," + dbl[1]);
				button_anim.clearAnimation();
			}
		} catch (Exception e) {
		}
	}

	/**
	 * show disclaimer dialog while the terms are not yet accepted
	 */
	public void termsAndCondDialog() {

		final Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.dialog_terms_con);
		dialog.setTitle("Disclaimer..");
		// Not cancelable, so only the two buttons can close it.
		dialog.setCancelable(false);
		Button dialogButton = (Button) dialog.findViewById(R.id.dialogButtonOK);
		dialogButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Stores acceptance so onCreate skips the dialog on later launches.
				PreferenceHelper.setTermsAndCondition(context, true);
			}
		});

		Button dialogButtonDisaree = (Button) dialog.findViewById(R.id.dialogButtonDisaree);
		dialogButtonDisaree.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Stores refusal and closes the screen, so the dialog appears again on the next
				// launch.
				PreferenceHelper.setTermsAndCondition(context, false);
				finish();
			}
		});

		dialog.show();
	}
}
