/*
 * Periodic alarm handler that tries to start the uploader and cancels the repeating alarm from
 * BootCompleteReceiver when nothing was started.
 */
package com.lorvidex.neurozoid.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lorvidex.neurozoid.util.Logger;

import java.util.Date;

public class AlarmReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			Logger.log(String.format("action - %s, time - %tc", intent != null ? intent.getAction() : "<null>",new Date()));

            // Passing false makes the check query connectivity itself; started is false when
            // offline, when the loaded session list is empty, or when the check fails.
            boolean started = NetworkChangeReceiver.checkStartUploader(context, false);
            if (!started) {
                // nothing to upload, stop the periodic alarm
                BootCompleteReceiver.cancelAlarm(context);
            }
		} catch (Exception ex) {
			Logger.log(ex);
		}
	}
}
