/*
 * Turns rapid screen on and off broadcasts into an emergency alarm. onCreate starts location
 * updates, registers a receiver for screen changes and listens to the proximity sensor. Each
 * screen change counts as a press, and three presses inside a 3000 ms window trigger. A proximity
 * event within the last four seconds makes the trigger a logged false alarm. Otherwise
 * AsyncPlaySiren runs, and when features 4 and 2 are both on, a notification and an SMS carrying a
 * location message go to three emergency numbers. onDestroy removes every registration made in
 * onCreate.
 */
package extra.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.util.Log;

import com.nordabex.BackgroundService;
import com.oblatix.preferencehelper.PreferenceHelper;
import com.utils.Utils;

public class PowerButtonService extends Service implements SensorEventListener{

	public static Boolean serviceCreated = false;
	Context context;
	/**
	 * Reset to zero on the third press or when the window timer finishes.
	 */
	public Integer pressCount = 0;
	public boolean withinPressWindow = true;
	CountDownTimer pressWindow;
	private LocationManager mLocationManager;
	double latitideValue, longitudeValue;
	String latitude = "";
	String longitude ="";
	String message ="Unknown Location";
	public BroadcastReceiver mReceiver;
	private SensorManager mSensorManager;
	private Sensor mSensor;
	/**
	 * Wall-clock time of the latest proximity event of any value, checked against the third press.
	 */
	long timestampOfProximitySensor;

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public void onSensorChanged(SensorEvent event) {
		timestampOfProximitySensor = System.currentTimeMillis();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		context = this;
		GETLOCATION();
		serviceCreated = true;
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		// Each power-button press toggles the screen, so screen on and screen off broadcasts each
		// count as one press.
		mReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				pressCount++;
				if(pressCount == 1){
					withinPressWindow = true;
					// The first press opens a 3000 ms window, cancelling an earlier one still
					// running; when it ends the count goes back to zero.
					if(pressWindow != null) pressWindow.cancel();
					pressWindow = new CountDownTimer(3000, 1000){
						public void onTick(long milliLeft){}
						public void onFinish(){
							Log.e("PEOPLE", "TIMEOUT FINISHED");
							withinPressWindow = false;
							pressCount=0;
						}
					}.start();
				}
				// Example: presses at 0, 1.2 and 2.5 s reach 3 before the timer ends, so the alarm
				// path runs and the count restarts; the still-running timer later only resets it
				// again.
				if(pressCount == 3 && withinPressWindow){
					pressCount=0;
					withinPressWindow = true;
					// Whole seconds, truncated: a proximity event 3999 ms earlier gives 3 and is a
					// false alarm, while 4000 ms gives 4 and rings.
					long DIFF = (System.currentTimeMillis() - timestampOfProximitySensor)/1000;
					Log.e("PEOPLE", "POWER BUTTON PRESSED 3 TIMES--"+DIFF);
					if(DIFF < 4){
						Log.e("PEOPLE", "ITS A FALSE ALARM");
					}else{
						Log.e("PEOPLE", "RING THE ALARM");
						new AsyncPlaySiren().execute();
					// Check the features
						if(Utils.getStatusOfFeature(4, context)){
							// getSMSMessage is rebuilt for each of the three numbers, so the
							// location lookup runs three times.
							if(Utils.getStatusOfFeature(2, context)){
								// Create Notification
								Utils.createNotification(context);
								// Send SMS
								Utils.sendSMS(Utils.stringSplitAndReturn(PreferenceHelper.getEmrgncyNo1(context),0),
										getSMSMessage(),context);
								Utils.sendSMS(Utils.stringSplitAndReturn(PreferenceHelper.getEmrgncyNo2(context),0),
										getSMSMessage(), context);
								Utils.sendSMS(Utils.stringSplitAndReturn(PreferenceHelper.getEmrgncyNo3(context),0),
										getSMSMessage(), context);
							}
							
						}
					}
				}
			}
		};
		// Screen on and off broadcasts reach only receivers registered in code, not ones declared
		// in the manifest.
		registerReceiver(mReceiver, filter);
		mSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		mSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
		mSensorManager.registerListener(this, mSensor, SensorManager.SENSOR_DELAY_NORMAL);
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// mLocationManager is always set here because onCreate calls GETLOCATION first.
		unregisterReceiver(mReceiver);
		mSensorManager.unregisterListener(this);
		mLocationManager.removeUpdates(locationListenerNetwork);
		mLocationManager.removeUpdates(locationListenerGPS);
		super.onDestroy();
	}
	/**
	 * This function is to return Emergency message with location
	 */
	private String getSMSMessage(){
		// Online, the geocoded address is used with literal "null" text removed, staying empty if
		// the lookup throws. Offline, a map URL is used. An empty result or one containing
		// "Service not Available" also falls back to the map URL.
		String address = "";
		double[] LatLon = getLastKnownLatLong();
		if(LatLon != null){
			if(Utils.isOnline(context)){
				try{
				address = Utils.getAddressFromLatLon(context,LatLon[0],LatLon[1]).replace("null", "");
				}catch(Exception e){
				}
			}else{
				// Offline Call
				address = Utils.getMapUrl(LatLon[0]+","+LatLon[1]);
			}
			if(address.length() < 1 || address.contains("Service not Available")){
				address = Utils.getMapUrl(LatLon[0]+","+LatLon[1]);
			}
			Log.e("PEOPLE",address);
		}else{
			address = "Unknown Location";
		}
	       return PreferenceHelper.getEmrgncyMessage(context)+" "+address;
	}

	// Get Location part...

	private void GETLOCATION(){
		mLocationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		// Both providers report at most every 35 ms with no minimum distance, and the listeners
		// store each fix in the latitude and longitude fields.
		mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 35, 0, locationListenerNetwork);
		mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 35, 0, locationListenerGPS);
	}
	private double[] getLastKnownLatLong(){
		double[] returnValue = null;
			try{
			// Only the network provider is read. A null fix makes getLatitude throw, which is
			// logged and yields null, so getSMSMessage writes "Unknown Location".
			Location lastKnownLocation =  mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			returnValue = new double[]{lastKnownLocation.getLatitude(),lastKnownLocation.getLongitude()};
			}catch(Exception e){
				Log.e("PEOPLE",e.toString());
			}
		return returnValue;
	}
	private final LocationListener locationListenerNetwork = new LocationListener() {

		public void onLocationChanged(Location location) {

			if(location != null){
				latitideValue = location.getLatitude();
				longitudeValue = location.getLongitude();
				latitude = location.getLatitude()+"";
				longitude = location.getLongitude()+"";
			}

		}
 
		public void onProviderDisabled(String provider) {
		}
 
		public void onProviderEnabled(String provider) {
		}
 
		public void onStatusChanged(String provider, int status, Bundle extras) {		}
	};
	private final LocationListener locationListenerGPS = new LocationListener() {

		public void onLocationChanged(Location location) {

			if(location != null){
				latitideValue = location.getLatitude();
				longitudeValue = location.getLongitude();
				latitude = location.getLatitude()+"";
				longitude = location.getLongitude()+"";

				if(latitude.length() > 0 && longitude.length() > 0){
					
				}
			}

		}
 
		public void onProviderDisabled(String provider) {
		}
 
		public void onProviderEnabled(String provider) {
		}
 
		public void onStatusChanged(String provider, int status, Bundle extras) {		}
	};

	// Asynctask 
	public class AsyncPlaySiren extends AsyncTask<Void, Void, Void>{

		/**
		 * Ringer profile mode saved before the services start and restored in onPostExecute.
		 */
		int MODE = 0;
		@Override
		protected void onPreExecute() {
			if(Utils.getStatusOfFeature(4, context)){
				Utils.createNotification(context);
			}
			super.onPreExecute();
		}
		@Override
		protected Void doInBackground(Void... params) {
			try{
				MODE = Utils.getProfileMode(context);
				//Play the siren
				if(Utils.getStatusOfFeature(4, context)){
					if(Utils.getStatusOfFeature(0, context)){
						startService(new Intent(context, BackgroundService.class));
					}
					if(Utils.getStatusOfFeature(1, context)){
						// Activate the strobe light
						startService(new Intent(context, StrobeLightConfig.class));
					}
				}
				// Busy-waits about ten seconds so the started services keep running.
				long start = System.currentTimeMillis() ;
				while(10000 + start - System.currentTimeMillis() > 0);
			}catch(Exception e){
			}finally{
				// Both services are stopped even if they were never started or an exception
				// occurred.
				stopService(new Intent(context, BackgroundService.class));
				stopService(new Intent(context, StrobeLightConfig.class));
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			Utils.setProfileMode(context, MODE);
			super.onPostExecute(result);
		}
		
	}
}
