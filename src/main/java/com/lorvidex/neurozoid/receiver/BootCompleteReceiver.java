/*
 * Schedules a repeating wake-up alarm that broadcasts to AlarmReceiver every five minutes, and
 * lets other code cancel it. Scheduling and cancelling both build the PendingIntent through
 * getAlarmPendingIntent, so the same target, action and request code identify the alarm and cancel
 * removes the one that was set.
 */
package com.lorvidex.neurozoid.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.lorvidex.neurozoid.util.Logger;

public class BootCompleteReceiver extends BroadcastReceiver {

    /**
     * Milliseconds: 5 * 60 * 1000 = 300000, which the log shows as 300 sec.
     */
    private static final int INTERVAL = 5 * 60 * 1000;   // 5 minutes

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Logger.log(String.format("action - %s, interval - %d sec", intent != null ? intent.getAction() : "<null>", INTERVAL / 1000));

            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent alarmIntent = getAlarmPendingIntent(context);

            // Set the alarm to start at 5 minute from now.
            Logger.log("Set AlarmReceiver to be fired every interval sec...");
            // Elapsed-realtime wakeup timing fires even while the device sleeps and ignores
            // wall-clock changes; the first run comes one interval after this call.
            alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + INTERVAL, INTERVAL, alarmIntent);

        } catch (Exception ex) {
            Logger.log(ex);
        }
    }


    public static void cancelAlarm(Context context) {
        try {
            Logger.log("Cancelling AlarmReceiver...");

            AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

            PendingIntent alarmIntent = getAlarmPendingIntent(context);
            alarmMgr.cancel(alarmIntent);
        } catch (Exception ex) {
            Logger.log(ex);
        }
    }

    private static PendingIntent getAlarmPendingIntent(Context context) {
        Intent alarmInt = new Intent(context, AlarmReceiver.class);
        alarmInt.setAction("com.lorvidex.neurozoid.action.ALARM_EVENT");
        return PendingIntent.getBroadcast(context, 0, alarmInt, 0);
    }
}
