/*
 * For every broadcast delivered to it, logs a line and shows a long toast, without checking the
 * intent's action or extras.
 */
package com.oblatix.preferencehelper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

public class BackGroundService extends BroadcastReceiver {
	
    @Override
    public void onReceive(Context context, Intent intent) {
    	Log.e("newlog", "Power button is pressed.");
        Toast.makeText(context, "power button clicked",
                Toast.LENGTH_LONG).show();
    }
}
