/*
 * Receives a broadcast and compares its action with a fixed string; neither outcome does further
 * work.
 */
package extra.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // SOMEACTION is an instance field, set at construction before any broadcast arrives.
        if(SOMEACTION.equals(action))
            return;
    }
    private final String SOMEACTION = "packagename.ACTION";
}
