/*
 * Starts the session service when the device is online and stored ECG sessions exist. A
 * connectivity broadcast passes isOnline true only after its own check succeeds, while callers
 * passing false get the check made inside. The service is started with an nz_online extra set to
 * true, and the three-argument form can also stop it when no sessions are loaded. Any failure is
 * logged and reported as not started.
 */
package com.lorvidex.neurozoid.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lorvidex.neurozoid.data.EcgSession;
import com.lorvidex.neurozoid.data.NeuroZoidDatabase;
import com.lorvidex.neurozoid.service.SessionService;
import com.lorvidex.neurozoid.util.Logger;

import java.util.Date;
import java.util.List;

public class NetworkChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        Logger.log(String.format("action - %s, time - %tc", intent != null ? intent.getAction() : "<null>", new Date()));

        boolean isOnline = isOnline(context);

        if (isOnline) {
            checkStartUploader(context, true);
        }
    }

    public static boolean checkStartUploader(Context context, boolean isOnline) {
        return checkStartUploader(context, isOnline, false);
    }

    public static boolean checkStartUploader(Context context, boolean isOnline, boolean isStopServiceIfNotNeed) {
        boolean started = false;

        try {
            // Short-circuit: a true argument skips the connectivity query, so a caller should pass
            // true only after confirming a connection.
            if (isOnline || isOnline(context)) {
                List<EcgSession> sessions = new NeuroZoidDatabase(context).loadEcgSessions(false);
                Logger.log("Sessions: count - " + sessions.size());
                if (sessions.size() > 0) {
                    Intent uIntent = new Intent(context, SessionService.class);
                    uIntent.putExtra("nz_online", true);
                    context.startService(uIntent);
                    started = true;
                } else if (isStopServiceIfNotNeed) {
                    Intent uIntent = new Intent(context, SessionService.class);
                    context.stopService(uIntent);
                }
            }
        } catch (Exception ex) {
            Logger.log(ex);
        }

        // True only when a start request was sent; it does not confirm that the service actually
        // ran.
        return started;
    }

    public static boolean isOnline(Context context) {
        boolean isOnline = false;
        try {
            ConnectivityManager cm =
                    (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            // No active network counts as offline; a thrown exception also yields false.
            isOnline = netInfo != null && netInfo.isConnected();

            Logger.log("isOnline - " + isOnline);

        } catch (Exception ex) {
            Logger.log(ex);
            isOnline = false;
        }

        return isOnline;
    }
}
