/*
 * Starts PowerButtonService and schedules the alarm through Utils.setAlarmManager whenever any
 * broadcast reaches this receiver.
 */
package extra.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.utils.Utils;

public class MyBroadcastreceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent  i = new Intent(context, PowerButtonService.class);
		// Starting a running service again does not rerun its onCreate.
		context.startService(i);
        Utils.setAlarmManager(context);
	}
	
}
