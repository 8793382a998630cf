/*
 * Shows a trouble message built from cell tower data passed in the intent's KEY string array. When
 * online, a background task gets the tower fields and posts a result to the handler, which shows
 * an address or the raw coordinates. When offline, the tower fields are shown directly. The
 * activity finishes as soon as it is paused.
 */
package com.dorderen.panicalert;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.widget.TextView;

import com.nordabex.AsyncTaskForTowerToLoc;
import com.nordabex.UIHandler;
import com.utils.Utils;

public class LocationViaSMSActivity extends Activity {
	ProgressDialog pdialg;
	TextView textView;
	Context context;
	UIHandler uiHandler=new UIHandler(){

		@Override
		public void handleMessage(Message msg) {
			// The result text must be two comma-separated numbers; for example "12.5,45.0" gives
			// latitude 12.5 and longitude 45.0 for the address lookup.
			if(msg!=null && msg.obj!=null){
				String RESPONSE=msg.obj.toString();
				pdialg.dismiss();
				if(RESPONSE!=null){
					Log.e("MUMBAI","the message"+RESPONSE);
					String[] latLong = RESPONSE.split(",");
					String ADDRESS = Utils.getAddressFromLatLon(context, Double.parseDouble(latLong[0]),
							Double.parseDouble(latLong[1]));
					RESPONSE= "I am in trouble, I am at "+RESPONSE;
					// An address of five characters or fewer is not used, so the coordinates are
					// shown instead.
					if(ADDRESS!=null && ADDRESS.length()>5){
						ADDRESS= "I am in trouble, I am at "+ADDRESS;
						textView.setText(ADDRESS);

					} else {
						textView.setText(RESPONSE);
					}
				}
			}
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.locationmain);
		
		textView=(TextView) findViewById(R.id.textView1_message);
		context=this;
		uiHandler.setApplicationContext(getApplicationContext());
		pdialg=new ProgressDialog(context);
		pdialg.setCancelable(false);
		pdialg.setMessage("Fetching location...");
		String[] ARRAY= getIntent().getExtras().getStringArray("KEY");
		// Indices 0 to 4 are read, so fewer than five entries leave the message empty.
		if(ARRAY!=null && ARRAY.length>4){
			if(Utils.isOnline(context)){
				pdialg.show();
				// Arguments go in the order 0, 4, 3, 2, 1, which the offline text labels as RAT,
				// cell id, LAC, MCC and MNC.
				new AsyncTaskForTowerToLoc(this, uiHandler, ARRAY[0], ARRAY[4], ARRAY[3], ARRAY[2], ARRAY[1]).execute();
			} else {
				Log.e("MUMBAI", "I am at Cell Tower id-"
						+ ARRAY[4] + ",LAC - " + ARRAY[3] + ",MNC - " + ARRAY[1]
								+ ",MCC - " + ARRAY[2] + ",RAT- "+ARRAY[0]);
				
				textView.setText( "I am at Cell Tower id-"
						+ ARRAY[4] + ",LAC - " + ARRAY[3] + ",MNC - " + ARRAY[1]
								+ ",MCC - " + ARRAY[2]+ ",RAT- "+ARRAY[0]);
			}
		}
		super.onCreate(savedInstanceState);
	}
	@Override
	protected void onDestroy() {
		pdialg.dismiss();
		finish();
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		finish();
		super.onPause();
	}
}
