/*
 * Runs an optional countdown of seconds on a background thread before a session starts, then hands
 * control back on the UI thread. doInBackground decides whether to wait from three things: the
 * last session end time stored by SettingsMain, the session type and forceDelay. It pushes each
 * remaining second to the counter view through runOnUiThread. onPostExecute swaps the counter view
 * back for the label and calls countdownFinished on the callback. Both text views must be set
 * through their setters before the task is executed, since both methods dereference them.
 */
package com.lorvidex.neurozoid.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

import com.lorvidex.neurozoid.activity.SettingsMain;
import com.lorvidex.neurozoid.callback.CountdownTaskCallback;
import com.lorvidex.neurozoid.util.Logger;

import java.util.Date;

public class CountdownTask extends AsyncTask<Void, Void, Void> {

    /**
     * Last value pushed to the counter view; the loop never resets it, so after a full run from 3
     * it stays at 1, and it keeps its old value when no delay happens.
     */
    private int currentCounterValue;

    private TextView txtCountdownValue = null;
    private TextView txtCountdownLabel = null;

    private Activity activity = null;

    private int sessionType = 0;

    private CountdownTaskCallback callback = null;

    private boolean forceDelay = false;

    private int countdownValue;

    public CountdownTask(final Activity activity, final CountdownTaskCallback callback, final int countdownValue, final boolean forceDelay) {
        this.activity = activity;
        this.callback = callback;
        this.countdownValue = countdownValue;
        this.forceDelay = forceDelay;
    }

    @Override
    protected Void doInBackground(final Void... params) {
        Thread.currentThread().setName("Countdown");
        // session type 4 never needs a delay
        boolean isDelayNeed = sessionType != 4;

        // Delay is needed only if the last session ended less than 5 seconds ago
        if (isDelayNeed) {
            long lastSessionEndTime = SettingsMain.getLastSessionEndTime(this.activity);
            long now = new Date().getTime();
            Logger.log("now - " + now + ", lastSessionEndTime - " + lastSessionEndTime);

            // For example, a session that ended 3000 ms ago gives 3000 < 5000 and a delay, while
            // one that ended 6000 ms ago gives none.
            isDelayNeed = now - lastSessionEndTime < 5000;
        }

        int i = countdownValue;

        // Start countdown
        if (isDelayNeed) {
            // Show counter textbox
            activity.runOnUiThread(
                    new Runnable() {

                        public void run() {
                            txtCountdownValue.setVisibility(View.VISIBLE);
                            txtCountdownLabel.setVisibility(View.GONE);
                        }
                    }
            );
        }

        // Applied after the visibility switch, so forceDelay alone runs the countdown loop while
        // the counter view keeps whatever visibility it had.
        if (forceDelay) {
            isDelayNeed = true;
        }

        while (i > 0) {
            Logger.log("Down counter - " + i);

            if (!isDelayNeed) {
                break;
            }
            if (isCancelled()) {
                break;
            }
            if (isDelayNeed) {
                // Copied because i is decremented on this thread before the posted runnable may
                // run on the UI thread.
                final int countdownValue = i;
                currentCounterValue = i;
                activity.runOnUiThread(
                        new Runnable() {

                            public void run() {
                                txtCountdownValue.setText(String.valueOf(countdownValue));
                            }
                        }
                );
            }

            try {
                Thread.sleep(1000);
                i--;
            } catch (InterruptedException e) {
                Logger.log(e);
                break;
            }
        }

        return null;
    }

    /**
     * AsyncTask calls this on the UI thread only when the task was not cancelled, so a cancelled
     * countdown raises no callback.
     */
    @Override
    protected void onPostExecute(Void v) {
        super.onPostExecute(v);

        Logger.log("Countdown finished, starting session...");

        // Hide counter textbox
        txtCountdownValue.setVisibility(View.GONE);
        txtCountdownLabel.setVisibility(View.VISIBLE);

        // Raise callback
        if (callback != null) {
            callback.countdownFinished();
        }
    }

    public void setTxtCountdownValue(TextView txtCountdownValue) {
        this.txtCountdownValue = txtCountdownValue;
    }

    public void setTxtCountdownLabel(TextView txtCountdownLabel) {
        this.txtCountdownLabel = txtCountdownLabel;
    }

    public void setSessionType(int sessionType) {
        this.sessionType = sessionType;
    }

    public int getCountdownValue() {
        return countdownValue;
    }

    public void setCountdownValue(int countdownValue) {
        this.countdownValue = countdownValue;
    }

    public int getCurrentCounterValue() {
        return currentCounterValue;
    }

    public void setCurrentCounterValue(int currentCounterValue) {
        this.currentCounterValue = currentCounterValue;
    }
}
