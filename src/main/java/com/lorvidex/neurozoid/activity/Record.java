/*
 * Runs the on-screen side of a recording session that SessionService carries out. onResume binds
 * to the service and registers this activity's Messenger, and IncomingHandler turns the service's
 * replies into label updates, dialogs and data for a drawing thread on a SurfaceView. When the
 * intent has the "countdown" extra, a countdown starts once the service is bound, and
 * countdownFinished then sends the start request. The service's start message shows the graph,
 * whose surface callback creates a CvtDrawThread for live sessions or an EcgDrawThread otherwise.
 * The end of a session, or an error, leads to the Result screen, to a save-or-discard dialog, or
 * to closing the screen. Session type 4 is a reader mode: it has no device and shows several live
 * streams, with a sliding legend and add/remove requests that the service confirms.
 */
package com.lorvidex.neurozoid.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorvidex.neurozoid.R;
import com.lorvidex.neurozoid.backend.WcfHandler;
import com.lorvidex.neurozoid.backend.result.BackendResult;
import com.lorvidex.neurozoid.callback.CountdownTaskCallback;
import com.lorvidex.neurozoid.callback.ProcessExceptionCallback;
import com.lorvidex.neurozoid.callback.ReaderLiveStreamsLoaderCallback;
import com.lorvidex.neurozoid.data.BluetoothDeviceInfo;
import com.lorvidex.neurozoid.data.EcgPacket;
import com.lorvidex.neurozoid.data.LiveStream;
import com.lorvidex.neurozoid.data.Subject;
import com.lorvidex.neurozoid.data.live.LiveData;
import com.lorvidex.neurozoid.data.live.LiveDataMulti;
import com.lorvidex.neurozoid.draw.CvtDrawThread;
import com.lorvidex.neurozoid.draw.DrawThread;
import com.lorvidex.neurozoid.draw.EcgDrawThread;
import com.lorvidex.neurozoid.exception.LiveSessionCommandErrorException;
import com.lorvidex.neurozoid.exception.LiveSessionCommandTimeout;
import com.lorvidex.neurozoid.exception.LiveSessionMultiThreadException;
import com.lorvidex.neurozoid.exception.LiveSessionNotConnectedException;
import com.lorvidex.neurozoid.exception.LiveSessionSingleThreadException;
import com.lorvidex.neurozoid.exception.SessionCancelledException;
import com.lorvidex.neurozoid.exception.SessionFinshedException;
import com.lorvidex.neurozoid.exception.UsernameOrPasswordInvalidException;
import com.lorvidex.neurozoid.service.SessionService;
import com.lorvidex.neurozoid.task.CountdownTask;
import com.lorvidex.neurozoid.task.ReaderLiveStreamsLoader;
import com.lorvidex.neurozoid.task.SessionTask;
import com.lorvidex.neurozoid.util.Constants;
import com.lorvidex.neurozoid.util.Logger;
import com.lorvidex.neurozoid.util.NotifyManager;
import com.lorvidex.neurozoid.util.ProcessException;
import com.lorvidex.neurozoid.util.ProgressUtil;
import com.lorvidex.neurozoid.widget.LegendListAdapter;

import java.lang.ref.WeakReference;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

/**
 * Record class represents process of holding connection to bluetooth device
 * and getting parameters from it.
 */
public class Record extends ActivityBaseNoActionBar
        implements SurfaceHolder.Callback, CountdownTaskCallback, ReaderLiveStreamsLoaderCallback {

    /**
     * Request codes passed to startActivityForResult and matched in onActivityResult.
     * RESULT_CODE_NO and RESULT_CODE_YES are the result codes onActivityResult compares against
     * when the Confirm screen returns.
     */
    public static final int REQUEST_CODE_CONFIRM_STOP = 1;
    public static final int REQUEST_CODE_CONFIRM_RESTART = 2;
    public static final int REQUEST_CODE_RESULT_SCREEN = 3;
    public static final int RESULT_CODE_NO = 2;
    public static final int RESULT_CODE_YES = 3;
    /**
     * Intent extra key whose value is a string resource id, the question the Confirm screen is
     * asked to show.
     */
    public static final String REQUEST_CONFIRM_MSG_PARAM = "requestConfirmMessage";
    /**
     * Minimum gap in milliseconds that btnEvent_Click requires between two accepted event presses.
     */
    public static final long BUTTON_EVENT_MIN_DELAY = 500;

    /**
     * Set to the newest instance in onCreate and cleared in onDestroy, so getInstance returns null
     * once that instance is destroyed.
     */
    private static Record mInstance = null;
    /**
     * Replaced whenever createDrawThread runs. It stays null until the surface is created or live
     * data arrives, and much of the code checks for null before using it.
     */
    private DrawThread drawThread = null;
    /**
     * Non-null only while a countdown runs; onPause saves its current value into
     * currentCountdownValue and cancels it.
     */
    private CountdownTask countdownTask = null;
    private TextView tvCountdownLabel = null;
    private TextView tvCountdownValue = null;
    private RelativeLayout layoutCountdown = null;
    private TextView tvTime = null;
    private TextView tvBpm = null;
    private TextView tvCvt = null;
    private TextView tvStress = null;
    private TextView tvHr = null;
    private View layoutLiveCvt;
    private View layoutLiveStress;
    private View layoutLiveHr;
    private Button btnStop = null;
    private Button btnRestart = null;
    private Button btnEvent = null;
    private Button btnChangeView = null;
    private Button btnSelStreams = null;
    private Button btnChartLegend = null;
    private BluetoothDeviceInfo btDeviceInfo = null;
    private Subject subject = null;
    /**
     * Read from the intent. 4 selects reader mode (no device or subject, live forced on, many
     * streams); 1 and 3 take a session length from settings; 2 and 4 use the reader colour
     * palette.
     */
    private int sessionType = 0;
    /**
     * True means CVT/stress data streamed live, drawn by CvtDrawThread, with HR in the live panel;
     * false means an ECG graph and the BPM label. Updated by MSG_SESSION_LIVE_STATE.
     */
    private boolean sessionLive = false;
    /**
     * Set by MSG_SESSION_START and cleared by MSG_SESSION_ENDS_STOPPED and on every resume that
     * does not follow a stop confirmation. Time, BPM and graph updates are dropped while it is
     * false.
     */
    private boolean sessionStarted = false;
    /**
     * True while the stop Confirm screen is open, so that the onResume after it keeps the graph
     * data and the started flag; onResume clears it again.
     */
    private boolean confirmingStop = false;
    /**
     * Set when a restart is confirmed. The next MSG_SESSION_ERROR then starts a new countdown
     * instead of running the normal error handling.
     */
    private boolean restarting = false;
    /**
     * Kept here so that a newly created draw thread and the service both get the mode last chosen.
     */
    private int graphMode = DrawThread.MODE_STRESS;
    /**
     * Default until the service sends MSG_SESSION_FRAME_RATE; every new draw thread receives the
     * current value.
     */
    private int deviceFrameRate = 1000;
    /**
     * Streams shown in reader mode, and the list behind the legend adapter. Entries are added or
     * removed only when the service confirms a request.
     */
    private ArrayList<LiveStream> subjectsList = new ArrayList<>();
    /**
     * Streams asked for in ReaderLiveStreams_Success that await the service's confirmation. When
     * the add is confirmed, the stored object gets its graph colour and moves into subjectsList.
     */
    private ArrayList<LiveStream> requestedSubjectsList = new ArrayList<>();
    private LegendListAdapter legendListAdapter = null;
    // current countdown value, stored to be able to recover this counter after Activity resumed
    private int currentCountdownValue = 0;
    /**
     * True between onPause and onResume; confirmSaveResultOnError keeps postponing its dialog
     * while it is set.
     */
    private boolean isPaused = false;
    /**
     * Starts one full delay in the past so the very first press passes the gap check in
     * btnEvent_Click.
     */
    private long lastEventButtonPress = new Date().getTime() - BUTTON_EVENT_MIN_DELAY;
    /**
     * Blocks a second show/hide cycle of the legend while one is running.
     */
    boolean legendIsShowing = false;
    GridView gvLegend;
    /**
     * Session start time in milliseconds, supplied by MSG_SESSION_SET_START_TIME. In reader mode
     * with other than one stream, updateTime shows the time elapsed since it.
     */
    private long startTime;

    /**
     * This is the class that is able to handle messages.
     * Sent from service.
     * As best practice we create a static class to avoid memory leaks.
     */
    static class IncomingHandler extends Handler {
        /**
         * Kept across messages so a repeated "stopping" message does not open a second dialog, and
         * so the "stopped" message can dismiss the one that is showing.
         */
        private ProgressDialog stoppingProgressDialog = null;
        /**
         * At most one of each warning is created at a time. A low-battery message replaces an open
         * weak-signal dialog, and a weak-signal dialog is not opened while the battery dialog
         * exists.
         */
        private AlertDialog weakDialog = null;
        private AlertDialog batteryDialog = null;

        /**
         * Weak so that a pending service message does not keep a finished activity in memory; if
         * it has been collected, the message is only logged.
         */
        WeakReference<Record> activityRef;

        IncomingHandler(Record activity) {
            activityRef = new WeakReference<Record>(activity);
        }

        @Override
        public void handleMessage(Message msg) {

            // Null once the activity has been collected; the switch below is then skipped, so the
            // message is only logged.
            Record activity = activityRef.get();
            Bundle data = msg.getData();

            Logger.logd(String.format("Message: what - %d, arg1 - %d, arg2 - %d, bundle - %s",
                    msg.what, msg.arg1, msg.arg2, (data != null ? data.toString() : "<null>")));

            if (activity != null) {

                switch (msg.what) {
                    // The service reports that recording has begun: the countdown is hidden and
                    // the graph surface is shown.
                    case SessionService.MSG_SESSION_START:
                        Logger.log("MSG_SESSION_START");
                        activity.sessionStarted = true;
                        activity.updateUiForSessionStarted();
                        break;
                    case SessionService.MSG_SESSION_ENDS:
                        Logger.log("MSG_SESSION_ENDS");
                        // The start time defaults to 0 when absent and is handed on to the Result
                        // screen.
                        long tmStart = data.getLong("nz_tm_start", 0);
                        activity.startResultActivity(tmStart);
                        break;
                    case SessionService.MSG_SESSION_UPDATE_TIME:
                        // A time update that arrives before the start message was seen asks the
                        // service for its state with MSG_SESSION_GET_STATE, instead of showing the
                        // time.
                        if(activity.sessionStarted)
                            activity.updateTime(msg.arg1, msg.arg2);
                        else
                            activity.sendSessionGetState();
                        break;
                    case SessionService.MSG_SESSION_UPDATE_BPM:
                        if(activity.sessionStarted)
                            activity.updateBpm(msg.arg1);
                        break;
                    case SessionService.MSG_SESSION_UPDATE_GRAPH:
                        if (activity.sessionStarted) {
                            if(activity.drawThread != null) {
                                // A batch of LiveData values under "nz_data". Each one is added
                                // separately, so a value that throws is logged and the others
                                // still reach the graph.
                                List<LiveData> values = data.getParcelableArrayList("nz_data");
                                for(LiveData value : values) {
                                    try {
                                        activity.drawThread.addData(value, 0);
                                    } catch (Exception e) {
                                        Logger.log(e);
                                    }
                                }
                            }
                        }
                        break;
                    case SessionService.MSG_SESSION_ENDS_STOPPING:
                        // showing "Stopping..." dialog
                        Logger.log("MSG_SESSION_ENDS_STOPPING");
                        try {
                            // Leaves at once if the stopping dialog is already on screen, so
                            // repeats of this message create no further dialogs.
                            if(stoppingProgressDialog != null)
                                if(stoppingProgressDialog.isShowing())
                                    return;

                            stoppingProgressDialog = new ProgressDialog(activity);
                            stoppingProgressDialog.setMessage(activity.getResources()
                                    .getString(R.string.record_stoping_txt));
                            stoppingProgressDialog.setIndeterminate(true);
                            stoppingProgressDialog.setOwnerActivity(activity);
                            stoppingProgressDialog.setCancelable(false);
                            stoppingProgressDialog.setCanceledOnTouchOutside(false);
                            stoppingProgressDialog.show();
                        } catch (Exception e) {
                            Logger.log(e);
                        }
                        break;
                    case SessionService.MSG_SESSION_ENDS_STOPPED:
                        Logger.log("MSG_SESSION_ENDS_STOPPED");
                        activity.sessionStarted = false;
                        try {
                            if(stoppingProgressDialog != null) {
                                // The reference is kept after dismissal, so a later stopping
                                // message checks isShowing on the old dialog, finds it not showing
                                // and builds a new one.
                                if (stoppingProgressDialog.isShowing())
                                    stoppingProgressDialog.hide();
                                stoppingProgressDialog.dismiss();
                            }
                        } catch (Exception e) {
                            Logger.log(e);
                        }
                        break;
                    case SessionService.MSG_SESSION_ERROR:
                        Logger.log("MSG_SESSION_ERROR");
                        if (activity.restarting) {
                            // the stopped session has ended: count down and start a new one (starting drops the old data)
                            activity.restarting = false;
                            activity.getIntent().putExtra("countdown", true);
                            activity.checkStartCountdown();
                            break;
                        }
                        long tmStart1 = data.getLong("nz_tm_start", 0);
                        Logger.log("tmStart - " + tmStart1);

                        // Absent keys fall back to these defaults: no error, data treated as
                        // empty, session type 0, not live.
                        Exception error = null;
                        if (data != null && data.containsKey("nz_error")) {
                            error = (Exception) data.getSerializable("nz_error");
                        }
                        Logger.log("error - " + (error != null ? (error.getClass().getName() + ": " + error.getMessage()) : "<null>"));

                        boolean isDataEmpty = true;
                        if (data != null && data.containsKey("nz_error_data_empty")) {
                            isDataEmpty = data.getBoolean("nz_error_data_empty");
                        }
                        Logger.log("isDataEmpty - " + isDataEmpty);

                        int sessionType = 0;
                        if (data != null && data.containsKey("nz_session_type"))
                            sessionType = data.getInt("nz_session_type");

                        boolean sessionLive = false;
                        if (data != null && data.containsKey("nz_session_live"))
                            sessionLive = data.getBoolean("nz_session_live");

                        // Because && binds tighter than ||, this reads as (empty data and not
                        // live) or (type 2, 3 or 4 whose error is not finished, not-connected or
                        // cancelled). For example, type 3 with collected data and a timeout error
                        // takes this branch and shows an error, while type 1 with data and a
                        // cancel error goes to the save prompt further down.
                        if ((isDataEmpty && !sessionLive) ||
                                (sessionType == 2 || sessionType == 3 || sessionType == 4) &&
                                        !(error instanceof SessionFinshedException) &&
                                        !(error instanceof LiveSessionNotConnectedException)
                                        && !(error instanceof SessionCancelledException)
                                 ) {

                            // With no error, or with invalid credentials, the screen just closes;
                            // any other error is reported before closing.
                            if (error != null && !(error instanceof UsernameOrPasswordInvalidException)) {
                                final Activity hostActivity = activity;
                                Resources res = hostActivity.getResources();
                                String error_message = res.getString(R.string.uploader_notify_recording_error_text_offline);

                                // select proper message
                                boolean isCertError = false;
                                // These three exceptions get a connection message unless their
                                // cause is an SSLHandshakeException that itself has a
                                // CertificateException cause, which selects the certificate
                                // message. A timeout gets its own message, and any other error
                                // keeps the offline text.
                                if (error instanceof LiveSessionCommandErrorException
                                        || error instanceof LiveSessionMultiThreadException
                                        || error instanceof LiveSessionSingleThreadException) {
                                    Throwable cause = error.getCause();
                                    Throwable innerCause = cause != null ? cause.getCause() : null;

                                    if (cause != null && cause instanceof SSLHandshakeException) {
                                        if (innerCause != null && innerCause instanceof CertificateException) {
                                            isCertError = true;
                                            error_message = res.getString(R.string.err_certificate);
                                        } else
                                            error_message = res.getString(R.string.err_network_connect);
                                    } else
                                        error_message = res.getString(R.string.err_network_connect);
                                } else if(error instanceof LiveSessionCommandTimeout) {
                                    error_message = res.getString(R.string.err_network_timeout);
                                }

                                // For certificate errors, OK allows self-signed certificates both
                                // in WcfHandler and in the service (arg1 1) and retries the start
                                // without reinit; Cancel closes the screen.
                                if(isCertError) {
                                    new AlertDialog.Builder(activity)
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .setTitle(R.string.warning)
                                            .setMessage(error_message)
                                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    WcfHandler.getInstance().setAllowSelfSigned(true);
                                                    activity.sendMessageToService(SessionService.MSG_SESSION_SET_ALLOW_SELF_SIGNED_CERT, 1);
                                                    activity.sendSessionStart(false);
                                                }
                                            })
                                            .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    activity.finish();
                                                }
                                            })
                                            .show();
                                } else
                                    ProcessException.DoProcess(error, error_message, new ProcessExceptionCallback() {
                                        @Override
                                        public void onClosed() {
                                            hostActivity.finish();
                                            // Gets the id of the notification stored under the
                                            // "notify_session_ended" key through createNotify and
                                            // closes that notification.
                                            NotifyManager.getInstance().close(NotifyManager.getInstance().createNotify("", "", "notify_session_ended").getNotifyId());
                                        }
                                    });
                            } else {
                                activity.finish();
                            }
                        } else if (!(error instanceof LiveSessionNotConnectedException)) {
                            activity.confirmSaveResultOnErrorCounter = 0;
                            activity.confirmSaveResultOnErrorShown = false;
                            activity.confirmSaveResultOnError(error, tmStart1, sessionLive);
                        }
                        break;
                    case SessionService.MSG_SESSION_SIGNAL_WEAK:
                        Logger.log("MSG_SESSION_SIGNAL_WEAK");
                        // Yes stops the session; either button clears the reference so a later
                        // weak-signal message can open the dialog again.
                        if (weakDialog == null && batteryDialog == null)
                            weakDialog = new AlertDialog.Builder(activity)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setTitle(R.string.warning)
                                    .setMessage(R.string.record_signal_weak)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            activity.sendSessionStop();
                                            weakDialog = null;
                                        }
                                    })
                                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            weakDialog = null;
                                        }
                                    }).show();
                        break;
                    case SessionService.MSG_SESSION_BATTERY_LOW:
                        Logger.log("MSG_SESSION_BATTERY_LOW");
                        // Hides and drops any weak-signal dialog first, so only the battery
                        // warning stays; its single OK button stops the session.
                        if (weakDialog != null) {
                            weakDialog.hide();
                            weakDialog = null;
                        }
                        if (batteryDialog == null)
                            batteryDialog = new AlertDialog.Builder(activity)
                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setTitle(R.string.warning)
                                    .setMessage(R.string.record_battery_low)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                            activity.sendSessionStop();
                                            batteryDialog = null;
                                        }
                                    })
                                    .show();
                        break;
                    case SessionService.MSG_SESSION_CONNECTING_DEVICE:
                        Logger.log("MSG_SESSION_CONNECTING_DEVICE");
                        // arg1 is the connection attempt number. Values below 2 show the plain
                        // text; from 2 on, the number is formatted in, so attempt 3 shows the
                        // attempt text with 3.
                        if (msg.arg1 < 2) {
                            activity.tvCountdownLabel.setText(R.string.record_connecting_txt);
                        } else {
                            Resources res = activity.getResources();
                            String label = res.getString(R.string.record_connecting_attempt_txt);
                            activity.tvCountdownLabel.setText(String.format(label, msg.arg1));
                        }
                        break;
                    case SessionService.MSG_SESSION_CALIBRATING:
                        Logger.log("MSG_SESSION_CALIBRATING");
                        activity.tvCountdownLabel.setText(R.string.record_calibrating_txt);
                        break;
                    case SessionService.MSG_SESSION_CONNECTING_SERVER:
                        Logger.log("MSG_SESSION_CONNECTING_SERVER");
                        activity.tvCountdownLabel.setText(R.string.record_connecting_server_txt);
                        break;
                    case SessionService.MSG_SESSION_FRAME_RATE:
                        Logger.log("MSG_SESSION_FRAME_RATE");

                        Resources res = activity.getResources();

                        // Stored so that draw threads created later also start with this rate.
                        activity.deviceFrameRate = msg.arg1;

                        TextView tvFrameRate = (TextView)activity.findViewById(R.id.txt_frame_rate);
                        tvFrameRate.setText(String.format(res.getString(R.string.record_frame_rate), msg.arg1));

                        if(activity.drawThread != null)
                            activity.drawThread.setDeviceFrameRate(msg.arg1);

                        break;
                    case SessionService.MSG_SESSION_LIVE_DATA:
                        // Data flagged as "nz_live_history_mode" is taken only before the session
                        // has started, and unflagged data only after it has started. History thus
                        // fills the graph ahead of the start message, and stray history later is
                        // ignored.
                        if((activity.sessionStarted && !data.containsKey("nz_live_history_mode"))
                                || (!activity.sessionStarted && data.containsKey("nz_live_history_mode"))) {

                            LiveDataMulti serializable = null;
                            if(data.containsKey("nz_live_data_multi"))
                                serializable = (LiveDataMulti) data.getSerializable("nz_live_data_multi");

                            LiveData[] lds = serializable.getData();

                            if (lds != null && lds.length > 0) {
                                // The numeric labels use only the first entry of the batch; the
                                // whole batch goes to the graph below.
                                LiveData ld = lds[0];
                                Logger.logd("MSG_SESSION_LIVE_DATA: seq - " + ld.getSeq());
                                activity.updateLiveData(ld.getCvt(), ld.getStress(), serializable.getSubjectId());
                            }

                            // Creates the drawing thread on demand when live data arrives before
                            // the surface callback has made one.
                            if(activity.drawThread == null)
                                activity.createDrawThread();

                            if (activity.drawThread != null) {
                                try {
                                    activity.drawThread.addData(serializable);
                                } catch (Exception e) {
                                    Logger.log(e);
                                }
                            }
                        }
                        break;
                    case SessionService.MSG_SESSION_LIVE_STATE:
                        Logger.log("MSG_SESSION_LIVE_STATE");

                        // Any non-zero arg1 means live; the UI switches between the live panel and
                        // the BPM label.
                        activity.sessionLive = (msg.arg1 == 0 ? false : true);
                        activity.updateUiForLiveStateChange();
                        break;
                    case SessionService.MSG_SESSION_RECONNECT:
                        int session_type = 0;
                        if(data != null && data.containsKey("nz_session_type"))
                            session_type = data.getInt("nz_session_type");

                        // Reinit is requested for every session type except reader mode.
                        activity.sendSessionStart(session_type != 4);
                        break;
                    case SessionService.MSG_SESSION_GRAPH_MODE:
                        Logger.log("MSG_SESSION_GRAPH_MODE");

                        // The mode is always stored, but the thread and labels change only when a
                        // drawing thread exists; createDrawThread applies the stored mode later.
                        activity.graphMode = msg.arg1;
                        if(activity.drawThread != null) {
                            activity.drawThread.setMode(msg.arg1);
                            activity.updateLabelsForGraphModeChange();
                        }
                        break;
                    case SessionService.MSG_SESSION_LIVE_SUBJECT_CLOSE:
                        Logger.log("MSG_SESSION_LIVE_SUBJECT_CLOSE");
                        if (activity.drawThread != null) {
                            activity.drawThread.removeSubject(msg.arg1);
                        }
                        // Removes only the first stream with the closed subject id and refreshes
                        // the legend.
                        if (activity.subjectsList != null){
                            for(int i = 0; i < activity.subjectsList.size(); i++) {
                                LiveStream liveStream = activity.subjectsList.get(i);
                                if(liveStream.getSubjectId() == msg.arg1) {
                                    activity.subjectsList.remove(i);
                                    activity.legendListAdapter.notifyDataSetChanged();
                                    break;
                                }
                            }
                        }
                        break;
                    case SessionService.MSG_SESSION_ADD_SUBJECT_TO_READER:
                        Logger.log("MSG_SESSION_ADD_SUBJECT_TO_READER");
                        ProcessSubjectAddRemove(msg);
                        break;
                    case SessionService.MSG_SESSION_REMOVE_SUBJECT_FROM_READER:
                        Logger.log("MSG_SESSION_REMOVE_SUBJECT_FROM_READER");
                        ProcessSubjectAddRemove(msg);
                        break;
                    case SessionService.MSG_SESSION_SET_START_TIME:
                        if(data.containsKey("nz_session_start_time")) {
                            activity.startTime = data.getLong("nz_session_start_time");
                        }
                        break;
                }
            }
        }

        /**
         * arg1 non-zero means the service accepted the add or remove. The subject id comes from
         * "nz_subject_id", falls back to arg2, and is overridden by the id of an "nz_live_subject"
         * stream when one is present.
         */
        private void ProcessSubjectAddRemove(Message msg) {
            Record activity = activityRef.get();
            Bundle data = msg.getData();

            LiveStream streamObject = null;
            boolean isOk = msg.arg1 != 0;
            int subjectId = data.getInt("nz_subject_id", msg.arg2);
            if (data.containsKey("nz_live_subject")) {
                streamObject = (LiveStream) data.getSerializable("nz_live_subject");
                subjectId = streamObject.getSubjectId();
            }

            // On success, adding an id already listed and removing an id not listed both leave the
            // list as it is; only the labels are refreshed.
            if(isOk) {
                int index = -1;
                for(int i = 0; i < activity.subjectsList.size(); i++) {
                    LiveStream stream = activity.subjectsList.get(i);
                    if (stream.getSubjectId() == subjectId) {
                        index = i;
                        break;
                    }
                }

                if(index == -1) {
                    if(msg.what == SessionService.MSG_SESSION_ADD_SUBJECT_TO_READER) {
                        // The colour stays -1 when there is no drawing thread to assign one.
                        int color = -1;
                        if (activity.drawThread != null) {
                            color = activity.drawThread.addSubject(subjectId);
                        }

                        boolean isFound = false;

                        // The stream object kept from the selection request is preferred; the
                        // stream sent by the service is used only when no request matches.
                        for(LiveStream stream : activity.requestedSubjectsList) {
                            if(stream.getSubjectId() == subjectId) {
                                isFound = true;

                                stream.setColor(color);
                                activity.subjectsList.add(stream);
                                activity.legendListAdapter.notifyDataSetChanged();
                                break;
                            }
                        }
                        if(!isFound && streamObject != null) {
                            streamObject.setColor(color);
                            activity.subjectsList.add(streamObject);
                            activity.legendListAdapter.notifyDataSetChanged();
                        }
                    }
                } else {
                    if (msg.what == SessionService.MSG_SESSION_REMOVE_SUBJECT_FROM_READER) {
                        if (activity.drawThread != null) {
                            activity.drawThread.removeSubject(subjectId);
                        }
                        activity.subjectsList.remove(index);
                        activity.legendListAdapter.notifyDataSetChanged();
                    }
                }
                activity.updateLabelsForGraphModeChange();
                return;
            }

            LiveStream streamToProcess = null;
            // check if this stream is in subjects list. Remove it from the list if it's there
            for(LiveStream stream : activity.subjectsList) {
                if(stream.getSubjectId() == subjectId) {
                    streamToProcess = stream;
                    activity.subjectsList.remove(stream);
                    break;
                }
            }

            // check if there's an error
            String err = null;
            if(data != null && data.containsKey("nz_error")) {
                err = data.getString("nz_error");
            }

            // if this is a re-login error, then stop the session
            if(err != null) {
                if(err.equals("InvalidAuthToken")) {
                    err = activity.getResources().getString(R.string.err_network_connect);
                } else if(err.equals("LoginTokenExpired")) {
                    activity.sendSessionStop();
                    return;
                }
            }

            // show an error message here
            AlertDialog.Builder dlg = new AlertDialog.Builder(activity)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(R.string.warning)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    })
                    .setCancelable(false);

            // The resource stays 0, and the subject-specific text is left out, for any message
            // type other than add or remove.
            int msgId = 0;
            if(msg.what == SessionService.MSG_SESSION_ADD_SUBJECT_TO_READER) {
                msgId = R.string.record_add_subject_error;
            } else if(msg.what == SessionService.MSG_SESSION_REMOVE_SUBJECT_FROM_READER) {
                msgId = R.string.record_remove_subject_error;
            }

            String subjectName = streamToProcess != null ? streamToProcess.getSubjectName() : "";
            String dlgMsg = "";
            // The subject text is added only when the failed stream was in the list and has a
            // name.
            if(subjectName != null && !"".equals(subjectName) && msgId > 0) {
                dlgMsg = String.format(activity.getResources().getString(msgId), subjectName);
            }

            // show error info if any
            if(err != null && !"".equals(err)) {
                // The error text follows the subject text on a new line, or stands alone when
                // there is no subject text; with both empty the dialog has an empty message.
                dlgMsg = ("".equals(dlgMsg) ? "" :dlgMsg + "\n") + err;
            }

            dlg.setMessage(dlgMsg);
            dlg.show();
        }
    }

    /**
     * Passed as replyTo when registering with the service, so the service's messages reach
     * IncomingHandler. The handler is created with the activity, on the thread that builds it.
     */
    final Messenger messenger = new Messenger(new Record.IncomingHandler(this));

    public static Record getInstance() {
        return mInstance;
    }

    public void clearConfirmingStop() {
        confirmingStop = false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_record);

        // Published before the views are set up, so getInstance returns this activity as soon as
        // it is created.
        mInstance = this;

        tvTime = (TextView) findViewById(R.id.txt_time_remaining);
        tvBpm = (TextView) findViewById(R.id.txt_bpm);
        tvCvt = (TextView) findViewById(R.id.txt_live_data_cvt);
        tvStress = (TextView) findViewById(R.id.txt_live_data_stress);
        tvHr = (TextView) findViewById(R.id.txt_live_data_hr);
        // Negative values make the BPM and live labels show "-" until real values arrive.
        updateTime(-1, -1);
        updateBpm(-1);
        updateLiveData(-1, -1, 0);

        layoutCountdown = (RelativeLayout) findViewById(R.id.layout_countdown);
        tvCountdownLabel = (TextView) findViewById(R.id.txt_countdown_label);
        tvCountdownValue = (TextView) findViewById(R.id.txt_countdown_value);
        btnStop = (Button) findViewById(R.id.btn_stop);
        btnRestart = (Button) findViewById(R.id.btn_restart);
        btnEvent = (Button) findViewById(R.id.btn_event);
        btnChangeView = (Button) findViewById(R.id.btn_change_view);
        btnSelStreams = (Button) findViewById(R.id.btn_sel_streams);
        btnChartLegend = (Button)findViewById(R.id.btn_chart_legend);

        layoutLiveCvt = findViewById(R.id.layout_live_data_cvt);
        layoutLiveStress = findViewById(R.id.layout_live_data_stress);
        layoutLiveHr = findViewById(R.id.layout_live_data_hr);

        final Resources res = getResources();

        TextView tvFrameRate = (TextView)findViewById(R.id.txt_frame_rate);

        // The frame-rate label is hidden in release builds; otherwise it shows the configured rate
        // until the service reports the device's rate.
        if(ProcessException.isReleaseBuild()) {
            tvFrameRate.setVisibility(View.GONE);
        } else {
            tvFrameRate.setText(String.format(res.getString(R.string.record_frame_rate), String.valueOf(SettingsMain.getFrameRate(this))));
        }

        String subjectName = "";

        // getting activity parameters
        Intent i = getIntent();

        // Reader mode carries no device or subject extras, so both stay null for type 4.
        this.sessionType = i.getIntExtra("session_type", 0);

        if(this.sessionType != 4) {
            this.btDeviceInfo = (BluetoothDeviceInfo) i.getSerializableExtra("deviceAddress");
            this.subject = (Subject) i.getSerializableExtra("subject");
        } else {
            // force live mode for reading mode
            sessionLive = true;
        }

        SurfaceView svDiagram = (SurfaceView) findViewById(R.id.surface_diagram);
        // Kept hidden until updateUiForSessionStarted calls initializeGraph.
        svDiagram.setVisibility(View.GONE);

        if (btDeviceInfo != null && subject != null)
            subjectName = subject.getName();

        // The title is the session type's name, followed by " - " and the subject name when a
        // device and a subject were given.
        String subjectLabel = WcfHandler.getInstance().getSessionTypeName(sessionType);
        if (subjectName != null && !"".equals(subjectName))
            subjectLabel += " - " + subjectName;
        TextView tvTitle = (TextView) findViewById(R.id.txt_titlebar);
        tvTitle.setText(subjectLabel);
        LinearLayout layoutLiveData = (LinearLayout) findViewById(R.id.layout_live_data);

        layoutLiveData.setVisibility(View.GONE);

        // The length is used only to choose the label: a positive setting shows remaining time,
        // anything else shows elapsed time. Of the other types, only type 4 shows the live panel
        // here, because it is the only one that starts out live.
        int sessionTime = 0;
        if (sessionType == 1) {
            sessionTime = SettingsMain.getFatigueSessionTime(this);
        } else if (sessionType == 3) {
            sessionTime = SettingsMain.getRecoverySessionTime(this);
        } else if (sessionLive) {
            layoutLiveData.setVisibility(View.VISIBLE);
        }

        TextView tvTimeRemainLabel = (TextView) findViewById(R.id.txt_time_remaining_label);
        tvTimeRemainLabel.setText(sessionTime > 0 ? R.string.record_time_remaining : R.string.record_time_elapsed);

        // calculate screen width
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The legend is made one third of the screen width. For example, 1080 px at density 3 is
        // 360 dp, a third is 120 dp, and that converts back to 360 px.
        float dpWidth = displayMetrics.widthPixels / displayMetrics.density;

        // set layout width for legend grid view
        gvLegend = (GridView) findViewById(R.id.grid_view_legend);
        gvLegend.getLayoutParams().width = Math.round(DpToPix(Math.round(dpWidth / 3)));

        // process Reading mode specific
        ImageView imgRecIcon = (ImageView) findViewById(R.id.img_record_icon);
        if(sessionType == 4) {
            tvFrameRate.setVisibility(View.GONE);
            imgRecIcon.setVisibility(View.GONE);
            tvTime.setVisibility(View.GONE);
            tvTimeRemainLabel.setVisibility(View.GONE);

            legendListAdapter = new LegendListAdapter(this, R.layout.reader_legend_item, subjectsList);
            gvLegend.setAdapter(legendListAdapter);

            // After the first layout, when the width is known, the listener removes itself and
            // moves the grid left by its own width, so the legend starts off screen until
            // btnChartLegend_Click slides it in.
            final ViewTreeObserver vto = gvLegend.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    gvLegend.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    int width = gvLegend.getMeasuredWidth();
                    gvLegend.setX(-width);
                }
            });
        } else {
            // Outside reader mode there is no stream selection or legend, and the record icon
            // blinks instead.
            btnSelStreams.setVisibility(View.GONE);
            btnChartLegend.setVisibility(View.GONE);
            Animation animRecordBlink = AnimationUtils.loadAnimation(this, R.anim.record_blink);
            imgRecIcon.startAnimation(animRecordBlink);
            gvLegend.setVisibility(View.GONE);
        }

        if (SettingsMain.getEventSupported(this)) {
            btnEvent.setVisibility(View.VISIBLE);
        } else {
            btnEvent.setVisibility(View.GONE);
        }

        // Stays hidden until checkStartCountdown shows it after the service is bound.
        layoutCountdown.setVisibility(View.GONE);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // handling error
        if(intent.hasExtra("nz_error")) {
            finish();
        }
    }

    @Override
    protected void onResume() {

        super.onResume();

        // After returning from the stop confirmation, the graph is kept as it was. Otherwise
        // non-reader graphs are cleared and subject 0 is added back, so drawing starts empty.
        if(!confirmingStop) {
            if (drawThread != null && sessionType != 4) {
                drawThread.clearData();
                drawThread.addSubject(0);
            }
        }

        // Restarts a countdown that onPause interrupted, from the value saved there.
        proceedCountdown();

        isPaused = false;

        // Reset so that the next time update makes the activity ask the service for its state
        // after rebinding; the stop confirmation keeps the flag.
        if(!confirmingStop)
            sessionStarted = false;
        confirmingStop = false;

        // Binds on every resume; onStop unregisters and unbinds.
        bindSessionService();

        ProcessException.setContext(this);
    }

    private void proceedCountdown() {
        if(currentCountdownValue > 0) {
            // restore counter
            countdownTask = new CountdownTask(this, this, currentCountdownValue, true);
            countdownTask.setTxtCountdownValue(tvCountdownValue);
            countdownTask.setTxtCountdownLabel(tvCountdownLabel);
            countdownTask.setSessionType(sessionType);
            countdownTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        isPaused = true;

        try {
            if(countdownTask != null) {
                // The remaining count is saved before cancelling, so proceedCountdown can continue
                // from it on resume.
                currentCountdownValue = countdownTask.getCurrentCounterValue();
                countdownTask.cancel(true);
                countdownTask = null;
            }
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        unbindSessionService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        mInstance = null;
    }

    /**
     * Stopping session with confirmation.
     */
    public void btnStop_Click(View btn) {
        // Tells onResume, which runs when Confirm returns, to keep the graph data and the started
        // state.
        confirmingStop = true;

        Intent i = new Intent(this,Confirm.class);

        // Reader mode asks its own stop question.
        if(sessionType == 4) {
            i.putExtra(REQUEST_CONFIRM_MSG_PARAM, R.string.confirm_msg_stop_reading);
        } else {
            i.putExtra(REQUEST_CONFIRM_MSG_PARAM, R.string.confirm_msg_stop);
        }
        startActivityForResult(i, REQUEST_CODE_CONFIRM_STOP);
    }

    /**
     * Restart the session with confirmation.
     */
    public void btnRestart_Click(View btn)
    {
        Intent i = new Intent(this,Confirm.class);
        i.putExtra(REQUEST_CONFIRM_MSG_PARAM, R.string.confirm_msg_restart);
        // A confirmed restart sets the restarting flag and stops the session; the error message
        // that follows starts the new countdown.
        startActivityForResult(i, REQUEST_CODE_CONFIRM_RESTART);
    }

    public void btnEvent_Click(View btn)
    {
        // each press adds one event; presses closer than BUTTON_EVENT_MIN_DELAY are ignored
        long tmNow = new Date().getTime();
        // Ignored presses do not move the reference time. Presses at 1000 ms and 1300 ms: the
        // second is dropped (300 is not above 500); a press at 1600 ms is accepted (600 is above
        // 500).
        if (tmNow - lastEventButtonPress > Record.BUTTON_EVENT_MIN_DELAY) {
            lastEventButtonPress = tmNow;
            sendSessionEvent();
        }
    }

    public void btnChangeView_Click(View btn) {
        // Toggles between stress and CVT; without a drawing thread nothing changes.
        int mode = DrawThread.MODE_STRESS;
        if(drawThread != null){
            if(drawThread.getMode() == DrawThread.MODE_STRESS)
                mode = DrawThread.MODE_CVT;
            else
                mode = DrawThread.MODE_STRESS;

            setGraphMode(mode);
        }
    }

    /**
     * Stores the mode, applies it to the thread, tells the service, then updates the labels, in
     * that order.
     */
    private void setGraphMode(int graphMode) {
        this.graphMode = graphMode;
        if(drawThread != null)
            drawThread.setMode(graphMode);
        sendSessionGraphMode(graphMode);

        updateLabelsForGraphModeChange();
    }

    private void updateLabelsForGraphModeChange() {
        if(drawThread != null) {
            // HR stays visible, the panel for the current mode is shown, and the button names the
            // other mode; updateLabels may then hide all of them.
            layoutLiveHr.setVisibility(View.VISIBLE);

            if(drawThread.getMode() == DrawThread.MODE_STRESS) {
                layoutLiveCvt.setVisibility(View.GONE);
                layoutLiveStress.setVisibility(View.VISIBLE);
                btnChangeView.setText(R.string.button_record_view_cvt);
            } else {
                layoutLiveCvt.setVisibility(View.VISIBLE);
                layoutLiveStress.setVisibility(View.GONE);
                btnChangeView.setText(R.string.button_record_view_stress);
            }
        }

        updateLabels();
    }

    private void updateLabels() {
        // In reader mode the per-subject values are hidden unless exactly one stream is shown,
        // since with zero or several the numbers would belong to no single subject.
        if((sessionType == 4) && (subjectsList.size() != 1)) {
            layoutLiveCvt.setVisibility(View.GONE);
            layoutLiveStress.setVisibility(View.GONE);
            layoutLiveHr.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent d) {
        super.onActivityResult(requestCode, resultCode, d);

        if (requestCode == REQUEST_CODE_CONFIRM_STOP) {
            // Only YES stops the session; NO, a back press or any other code leaves it running.
            if (resultCode != RESULT_CODE_NO && resultCode == RESULT_CODE_YES) {
                sendSessionStop();
            }
        } else if (requestCode == REQUEST_CODE_CONFIRM_RESTART) {
            // The session is stopped first; the restarting flag turns the error message that
            // follows into a fresh countdown.
            if (resultCode == RESULT_CODE_YES) {
                restarting = true;
                sendSessionStop();
            }
        } else if (requestCode == REQUEST_CODE_RESULT_SCREEN) {
            // The Result screen's result code is passed on to this screen's caller, and this
            // screen closes.
            setResult(resultCode);
            finish();
        }
    }


    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Check if this was the Back button being pressed, then handle it
        boolean handled = false;
        // Back never closes the screen directly; it asks for stop confirmation the same way the
        // Stop button does.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            btnStop_Click(null);
            handled = true;
        } else {
            handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }


    private void sendSessionStart(boolean reinitSession) {
        try {
            // Every start carries the session type and the web socket library setting; outside
            // reader mode it also carries the device, the subject and the reinit flag.
            Bundle bundle = new Bundle();
            bundle.putInt("session_type", sessionType);
            bundle.putInt("web_socket_lib", SettingsMain.getWebSocketLib(this));
            if(sessionType != 4) {
                bundle.putSerializable("deviceAddress", btDeviceInfo);
                bundle.putSerializable("subject", subject);
                bundle.putBoolean("session_reinit", reinitSession);
            }

            Message msg = new Message();
            msg.what = SessionService.MSG_SESSION_START;
            msg.setData(bundle);

            // Nothing is sent while the service is not bound; a RemoteException is only logged.
            if (serviceMessenger != null)
                serviceMessenger.send(msg);
        } catch (RemoteException e) {
            Logger.log(e);
        }
    }

    private void sendSessionStop() {
        sendMessageToService(SessionService.MSG_SESSION_STOP);
    }

    private void sendSessionEvent() {
        sendMessageToService(SessionService.MSG_SESSION_EVENT);
    }

    private void sendSessionSaveData() {
        sendMessageToService(SessionService.MSG_SESSION_SAVE_DATA);
    }

    private void sendSessionClearData() {
        sendMessageToService(SessionService.MSG_SESSION_CLEAR_DATA);
    }

    private void sendSessionGetState() {
        sendMessageToService(SessionService.MSG_SESSION_GET_STATE);
    }

    private void sendSessionGraphMode(int graphMode) {
        sendMessageToService(SessionService.MSG_SESSION_GRAPH_MODE, graphMode);
    }

    private void sendSessionLiveDataHistorySize(int liveDataHistorySize) {
        sendMessageToService(SessionService.MSG_SESSION_LIVE_HISTORY_SIZE, liveDataHistorySize);
    }

    /**
     * Sends the message with arg1 set to 0.
     */
    private void sendMessageToService(int what) {
        sendMessageToService(what, 0);
    }

    /**
     * Explicitly sending a message with parameters to the remote Service
     * @param what      Parameter "what" for sending into message.
     * @param arg1      Parameter "arg1" for sending into message.
     */
    private void sendMessageToService(int what, int arg1){
        try {
            Message msg = new Message();
            msg.what = what;
            msg.arg1 = arg1;
            // Dropped silently when no service messenger is bound.
            if (serviceMessenger != null)
                serviceMessenger.send(msg);
        } catch (RemoteException e) {
            Logger.log(e);
        }
    }

    //--------- Thread ------------------------------------------------

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Called once initializeGraph has registered this activity as the surface callback.
        createDrawThread();
    }

    private void createDrawThread() {
        SurfaceView svDiagram = (SurfaceView) findViewById(R.id.surface_diagram);
        SurfaceHolder svHolder = svDiagram.getHolder();
        final Resources res = getResources();

        // The previous thread is told to stop but is not joined here, and its data is cleared only
        // when it is the same kind as the new one. Live sessions get a CvtDrawThread coloured by
        // session type; type 1 keeps the thread's default colours.
        if(sessionLive) {
            if (drawThread != null) {
                if (CvtDrawThread.class.isInstance(drawThread))
                    drawThread.clearData();
                drawThread.setRunning(false);
            }

            drawThread = new CvtDrawThread(svHolder);
            // setting colors
            if(sessionType == 2 || sessionType == 4) {
                drawThread.setReaderColors(res.getIntArray(R.array.reader_colors));

                drawThread.setDefaultGraphColor(res.getColor(R.color.graph_stress));
                drawThread.setGraphColor_2(res.getColor(R.color.graph_stress));
            } else if (sessionType == 3) {
                drawThread.setDefaultGraphColor(res.getColor(R.color.graph_recovery));
                drawThread.setGraphColor_2(res.getColor(R.color.graph_recovery));
            }

            // Asks the service for a live history size of 3*60 = 180.
            sendSessionLiveDataHistorySize(3*60);
        } else {
            if (drawThread != null) {
                if (EcgDrawThread.class.isInstance(drawThread))
                    drawThread.clearData();
                drawThread.setRunning(false);
            }

            // Non-live sessions draw the ECG trace.
            drawThread = new EcgDrawThread(svHolder);
        }

        if (drawThread != null) {
            // Reader subjects are added one by one as the service confirms them; other sessions
            // draw a single subject 0.
            if(sessionType != 4)
                drawThread.addSubject(0);
            drawThread.setDisplayDpiScale(res.getDisplayMetrics().density);
            drawThread.setRunning(true);
            drawThread.start();

            // The stored mode and frame rate are applied once the thread is running, so a
            // replacement thread matches the one before it.
            drawThread.setMode(graphMode);
            drawThread.setDeviceFrameRate(deviceFrameRate);
            updateLabelsForGraphModeChange();
        }

    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int i, int i2, int i3) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Stops the thread and waits for it to end; an interrupted join is retried until the
        // thread has finished.
        if (drawThread != null) {
            drawThread.setRunning(false);
            boolean retry = true;
            while (retry) {
                try {
                    drawThread.join();
                    retry = false;
                } catch (InterruptedException e) {
                }
            }
        }
    }

    private void bindSessionService() {
        try {
            boolean isRunning = SessionService.isRunning();

            Intent intent = new Intent(getApplicationContext(), SessionService.class);

            // The service is started only when it is not running, and then bound with
            // BIND_ABOVE_CLIENT. Because it was started, it keeps running after this activity
            // unbinds.
            if(!isRunning)
                startService(intent);

            bindService(intent, connection, Context.BIND_ABOVE_CLIENT);
        } catch(Exception ex) {
            ProcessException.DoProcess(ex);
        }
    }

    private void unbindSessionService() {

        try {
            // Unregisters before dropping the messenger, so the service stops sending to this
            // activity; unbinding is skipped once the service no longer runs.
            if(serviceMessenger != null) {
                unregisterMessenger();
                serviceMessenger = null;
            }

            boolean isRunning = SessionService.isRunning();
            if(isRunning)
                unbindService(connection);
        } catch(Exception ex) {
            ProcessException.DoProcess(ex);
        }
    }

    private void checkStartCountdown() {

        // assigning countdown and counting it and showing
        if(getIntent().hasExtra("countdown")) {

            // Restart, event and view-change stay disabled until updateUiForSessionStarted enables
            // them again. The number is hidden and the count starts at 5.
            layoutCountdown.setVisibility(View.VISIBLE);
            btnRestart.setEnabled(false);
            btnEvent.setEnabled(false);
            btnChangeView.setEnabled(false);
            tvCountdownValue.setVisibility(View.GONE);

            countdownTask = new CountdownTask(this, this, 5, false);
            countdownTask.setTxtCountdownValue(tvCountdownValue);
            countdownTask.setTxtCountdownLabel(tvCountdownLabel);
            countdownTask.setSessionType(sessionType);
            countdownTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    //--------- External (Sync. service) ------------------------------------
    /**
     * Class for interacting with the main interface of the remote service.
     */
    private ServiceConnection connection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  We are communicating with the
            // service using a Messenger, so here we get a client-side
            // representation of that from the raw IBinder object.

            serviceMessenger = new Messenger(service);

            registerMessenger();

            checkStartCountdown();

        }

        public void onServiceDisconnected(ComponentName className) {

            // This is called when the connection with the service has been
            // unexpectedly disconnected -- that is, its process crashed.
            unregisterMessenger();
            // Cleared so the send helpers drop messages until the service is bound again.
            serviceMessenger = null;
        }
    };


    /** Messenger for communicating with the service. */
    Messenger serviceMessenger = null;

    /**
     * Registering of this Activity in the remote service for sending/receiving messages.
     */
    public void registerMessenger() {
        try {
            Message msg = new Message();
            msg.what = Constants.MSG_REGISTER_CLIENT;
            msg.replyTo = messenger;
            // Any failure, including a messenger that is not bound yet, is only logged.
            serviceMessenger.send(msg);

        }
        catch (Exception e) {
            Logger.log(e);
        }
    }

    /**
     * "Unregister" this Activity from the remote service for sending/receiving messages.
     */
    public void unregisterMessenger() {
        try {
            Message msg = new Message();
            msg.what = Constants.MSG_UNREGISTER_CLIENT;
            msg.replyTo = messenger;
            // Uses the same messenger as registration, so the service can identify this client.
            serviceMessenger.send(msg);
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    @Override
    public void countdownFinished() {
        Intent i = getIntent();

        if(i.hasExtra("countdown")) {
           // Removed so a later rebind does not count down a second time.
           i.removeExtra("countdown");
        }

        // Starts without reinit; the service's start message then switches the UI over.
        sendSessionStart(false);
        countdownTask = null;
    }

    //----- functions --------

    private void updateUiForSessionStarted() {
        // Clears the saved counter so a later resume does not restart a finished countdown,
        // enables the buttons again and shows the graph.
        layoutCountdown.setVisibility(View.GONE);
        currentCountdownValue = 0;
        btnRestart.setEnabled(true);
        btnEvent.setEnabled(true);
        btnChangeView.setEnabled(true);

        initializeGraph();
    }

    private void updateUiForLiveStateChange() {
        final TextView txtTitle = (TextView) findViewById(R.id.txt_titlebar);
        final String strOffline = getResources().getString(R.string.record_offline);

        // In live mode the event button is hidden for reader mode; the view switch is shown for
        // types 2 and 4, which keep their chosen mode, and type 3 is forced to CVT. setGraphMode
        // also tells the service.
        if (sessionLive) {
            if(sessionType == 4) {
                btnEvent.setVisibility(View.GONE);
            } else {
                btnEvent.setVisibility(SettingsMain.getEventSupported(this) ? View.VISIBLE : View.GONE);
            }

            if(sessionType == 2  || sessionType == 4) {
                btnChangeView.setVisibility(View.VISIBLE);
                // force update graph mode
                setGraphMode(graphMode);
            } else if (sessionType == 3) {
                setGraphMode(DrawThread.MODE_CVT);
            }

            findViewById(R.id.layout_bpm).setVisibility(View.GONE);

            findViewById(R.id.layout_live_data).setVisibility(View.VISIBLE);

            // remove offline marker in the title
            String strTitle = txtTitle.getText().toString();
            // The marker is added as the offline text plus a space, so removal strips its length
            // plus one. With a marker "X", the title "X Y" becomes "Y".
            if(strTitle.startsWith(strOffline)) {
                strTitle = strTitle.substring(strOffline.length() + 1);
                txtTitle.setText(strTitle);
            }
        } else {
            btnEvent.setVisibility(SettingsMain.getEventSupported(this) ? View.VISIBLE : View.GONE);
            btnChangeView.setVisibility(View.GONE);

            findViewById(R.id.layout_bpm).setVisibility(View.VISIBLE);

            findViewById(R.id.layout_live_data).setVisibility(View.GONE);

            // add offline marker in the title
            String strTitle = txtTitle.getText().toString();
            // Added only once, so repeated offline messages do not stack markers.
            if(!strTitle.startsWith(strOffline)) {
                strTitle = strOffline + " " + strTitle;
                txtTitle.setText(strTitle);
            }
        }
    }

    /**
     * Counter of delayed retries made while paused, and a flag set once the outcome has been
     * handled; MSG_SESSION_ERROR resets both before each call.
     */
    private int confirmSaveResultOnErrorCounter = 0;
    private boolean confirmSaveResultOnErrorShown = false;

    private void confirmSaveResultOnError(final Exception error, final long tmStart, final boolean sessionLive) {
        Logger.log("counter - " + confirmSaveResultOnErrorCounter + ", isPaused - " + isPaused + ", error - "
                + (error != null ? error.getClass().getName() + ": " + error.getMessage() : "<null>"));

        // Handles the outcome after 500 ms. While paused with nothing shown, it schedules itself
        // again while the counter stays at or below 3; the counter then reaches 4, so waiting
        // lasts at most four delays (2000 ms) before the outcome is dropped.
        final Handler delayedTaskHandler = new Handler();
        final int NUMBER_RETRIES = 3;
        final int DELAY_IN_MILLIS = 500;

        delayedTaskHandler.postDelayed(new Runnable() {
            public void run() {
                if(isPaused && !confirmSaveResultOnErrorShown) {
                    confirmSaveResultOnErrorCounter++;
                    if(confirmSaveResultOnErrorCounter <= NUMBER_RETRIES)
                        confirmSaveResultOnError(error, tmStart, sessionLive);
                } else {
                    boolean isCancelled = SessionCancelledException.class.isInstance(error);
                    // another error (e.g. the device lost) has no length: its data is offered for saving
                    boolean hasError = !isCancelled && error != null;

                    // warn if no data collected and then exiting app
                    int sessionLen = 0;
                    if (isCancelled) {
                        SessionCancelledException sce = (SessionCancelledException) error;
                        // Length is packets times samples per packet divided by frame rate, in
                        // integer arithmetic. With, say, 500 packets of 10 samples at a frame rate
                        // of 250, this gives 500*10/250 = 20.
                        sessionLen = sce.getDataSize() * EcgPacket.PACKET_ECG_SAMPLES_COUNT / sce.getFrameRate();
                        // if the data length less than the minimum allowed length, do not warn on errors, just close all
                        if (sessionLen < SessionTask.SESSION_MIN_LENGTH) {
                            NotifyManager.getInstance().close(NotifyManager.getInstance().createNotify("", "", "notify_session_ended").getNotifyId());
                            sendSessionClearData();
                            // An offline type 1 session stays on screen and falls through to the
                            // short-session warning below; other types finish here.
                            if(sessionLive || sessionType != 1) {
                                finish();
                                // a live session goes on to Result; an offline one has nothing more to show
                                if(!sessionLive)
                                    return;
                            }
                        }
                    }

                    int messageId;

                    // Checked in order: reader mode, then an offline short session without an
                    // error, then live, then the save question. sessionLen stays 0 unless the
                    // session was cancelled, so a null error while offline also counts as short.
                    if(sessionType == 4) {
                        messageId = R.string.err_network_connect;
                    } else if (!sessionLive && sessionLen < SessionTask.SESSION_MIN_LENGTH && !hasError) {
                        messageId = R.string.record_stop_short_session_warning;
                    } else if (sessionLive) {
                        messageId = R.string.uploader_notify_recording_error_text_live;
                    } else {
                        messageId = R.string.record_stop_save_confirm;
                    }


                    AlertDialog.Builder dlg = new AlertDialog.Builder(Record.this)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setTitle(R.string.warning)
                            .setMessage(messageId)
                            .setCancelable(false);

                    // Live sessions go straight to the Result screen without the dialog, and this
                    // screen closes.
                    if (sessionLive) {
                        startResultActivity(tmStart);

                        finish();
                    } else {
                        // Short sessions without an error, and reader mode, get only an OK that
                        // discards the data and closes the screen.
                        if ((sessionLen < SessionTask.SESSION_MIN_LENGTH && !hasError) || sessionType == 4) {
                            dlg.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    NotifyManager.getInstance().close(NotifyManager.getInstance().createNotify("", "", "notify_session_ended").getNotifyId());
                                    sendSessionClearData();
                                    finish();
                                }
                            });
                        } else {
                            if(messageId == R.string.record_stop_save_confirm) {
                                // Yes saves the data and opens the Result screen with the live
                                // flag of the failed session; No discards the data and closes.
                                dlg.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                NotifyManager.getInstance().close(NotifyManager.getInstance().createNotify("", "", "notify_session_ended").getNotifyId());
                                                sendSessionSaveData();
                                                Record.this.sessionLive = sessionLive;
                                                startResultActivity(tmStart);
                                            }
                                        })
                                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialogInterface, int i) {
                                                NotifyManager.getInstance().close(NotifyManager.getInstance().createNotify("", "", "notify_session_ended").getNotifyId());
                                                sendSessionClearData();
                                                finish();
                                            }
                                        });
                            }
                        }


                        dlg.show();
                    }

                    // Set after the outcome has been handled, whether through the dialog or the
                    // Result screen.
                    confirmSaveResultOnErrorShown = true;
                }
            }
        }, DELAY_IN_MILLIS);
    }

    private void startResultActivity(long tmStart) {
        // make sure that there's no some data left from from different session
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("res_subject");
        editor.remove("res_tm_start");
        editor.remove("res_session_id");
        editor.remove("res_ecg_result");
        editor.remove("session_type");
        editor.remove("session_live");
        editor.commit();

        Intent i = new Intent(this, Result.class);
        i.putExtra("session_type", sessionType);
        i.putExtra("session_live", sessionLive);
        // Reader mode passes its stream list; other sessions pass the device, the subject and the
        // start time.
        if(sessionType != 4) {
            i.putExtra("subject", subject);
            i.putExtra("deviceAddress", btDeviceInfo);
            i.putExtra("tm_start", tmStart);
        } else {
            i.putExtra("subjects_list", subjectsList);
        }

        // setFlags replaces any flags the intent had. The result comes back as
        // REQUEST_CODE_RESULT_SCREEN and is passed on to this screen's caller.
        i.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);

        startActivityForResult(i, REQUEST_CODE_RESULT_SCREEN);
    }

    private void updateTime(long tm, long tm2) {
        if(tvTime != null) {
            String tmLabel;
            // Non-reader sessions, and reader mode with exactly one stream, show the time value
            // the service sends; otherwise the label shows the time elapsed since startTime.
            if(subjectsList.size() == 1 || sessionType != 4) {
                tmLabel = SessionTask.getRemainingTimeLabel(tm);
            } else {
                // display elapsed time
                long nowMillis = System.currentTimeMillis();
                tmLabel = SessionTask.getRemainingTimeLabel(nowMillis - startTime);
            }
            tvTime.setText(tmLabel);
        }
    }

    private void updateBpm(int bpm) {
        // Live sessions write heart rate into the live panel, others into the BPM label; zero or
        // negative values show "-".
        if(sessionLive) {
            if (tvHr != null) {
                tvHr.setText(bpm > 0 ? String.valueOf(bpm) : "-");
            }
        } else {
            if (tvBpm != null) {
                tvBpm.setText(bpm > 0 ? String.valueOf(bpm) : "-");
            }
        }
    }

    private void updateLiveData(int cvt, int stress, int subjectId) {
        if(tvCvt != null) {
            // CVT arrives in hundredths and is shown with one decimal, so 1234 becomes "12.3";
            // zero or negative values show "-".
            tvCvt.setText(cvt > 0 ? String.format("%.1f", cvt/100.0f) : "-");
        }

        if(tvStress != null) {
            tvStress.setText(stress > 0 ? String.valueOf(stress) : "-");
        }
    }

    private void initializeGraph() {
        SurfaceView svDiagram = (SurfaceView) findViewById(R.id.surface_diagram);
        svDiagram.setVisibility(View.VISIBLE);
        SurfaceHolder svHolder = svDiagram.getHolder();

        // The surface is drawn transparent on top of the other views.
        svDiagram.setZOrderOnTop(true);
        svHolder.setFormat(PixelFormat.TRANSPARENT);

        // The first call registers the surface callback, which creates the thread in
        // surfaceCreated; later calls reuse the existing thread and reset its per-subject data.
        if(drawThread == null)
            svHolder.addCallback(this);
        else {
            drawThread.setMode(graphMode);
            drawThread.resetSubjectsData();
        }
    }

    @Override
    public void ReaderLiveStreams_Success(List<LiveStream> selectedStreams) {
        // Streams are matched by subject id. Listed streams that are not selected get a remove
        // request, and selected streams not yet listed get an add request. The lists change only
        // when the service answers through ProcessSubjectAddRemove; a null selection does nothing.
        if(selectedStreams != null) {
            if(subjectsList == null)
                subjectsList = new ArrayList<>();

            // Only the adds from this selection wait for confirmation; older pending requests are
            // forgotten.
            requestedSubjectsList.clear();

            for (LiveStream curSream : subjectsList) {
                boolean isFound = false;
                for (LiveStream selStream : selectedStreams) {
                    if (selStream.getSubjectId() == curSream.getSubjectId()) {
                        isFound = true;
                        break;
                    }
                }
                if(!isFound)
                    sendMessageToService(SessionService.MSG_SESSION_REMOVE_SUBJECT_FROM_READER, curSream.getSubjectId());
            }

            for (LiveStream selStream : selectedStreams) {
                boolean isFound = false;
                for (LiveStream curStream : subjectsList) {
                    if (curStream.getSubjectId() == selStream.getSubjectId()) {
                        isFound = true;
                        break;
                    }
                }

                if(!isFound) {
                    requestedSubjectsList.add(selStream);
                    sendMessageToService(SessionService.MSG_SESSION_ADD_SUBJECT_TO_READER, selStream.getSubjectId());
                }
            }
        }
    }

    @Override
    public void ReaderLiveStreams_Error(BackendResult result) {
            // Ignored unless the result reports failure. When WcfHandler reports that a new login
            // is needed, the session is stopped; otherwise the backend's error message is shown.
            if(result != null && !result.isSuccess()) {
                if(WcfHandler.getInstance().isRelogin()) {
                    sendSessionStop();
                } else {
                    ProcessException.DoProcess(new Exception(result.getLastErrorMessage()));
                }
            }
    }

    public void btnSelStreams_Click(View b) {
        // The loader gets the current stream list and reports back to this activity as its
        // callback.
        ProgressUtil.getInstance().startProgressTask(this, R.string.main_loading_live_steams, new ReaderLiveStreamsLoader(this, subjectsList, this));
    }

    public void btnChartLegend_Click(View b) {
        // Slides the legend in to x = 0 and, after 5 seconds, slides it back out by its width plus
        // its left margin converted from dp. Clicks in between are ignored.
        if(!legendIsShowing) {
            legendIsShowing = true;
            animateLegends(0);
            final Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) gvLegend.getLayoutParams();
                    animateLegends(-gvLegend.getWidth() - DpToPix(lp.leftMargin));
                    legendIsShowing = false;
                }
            }, 5000);
        }
    }

    private void animateLegends(float toXPos) {
        AnimatorSet animSetXY = new AnimatorSet();

        // Animates translationX from the view's current x to the target over 500 ms at constant
        // speed.
        ObjectAnimator x = ObjectAnimator.ofFloat(gvLegend, "translationX", gvLegend.getX(), toXPos);

        animSetXY.play(x);
        animSetXY.setInterpolator(new LinearInterpolator());
        animSetXY.setDuration(500);
        animSetXY.start();
    }


    private float DpToPix(int dp)
    {
        // Converts density-independent pixels to pixels using the current display metrics.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }
}
