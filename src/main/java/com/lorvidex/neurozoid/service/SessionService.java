/*
 * Runs a foreground Android service with one background thread that takes NzMessage requests from
 * a bounded queue and drives recording, saving and uploading through AsyncTasks. Bound clients
 * talk to it through a Messenger over SessionServiceHandler, which is built with this service.
 * Messages are queued with addMessageToQueue, and replies go out through the same handler. When a
 * recording task ends, onTaskEnded keeps its data and, on success, starts a saver task. A saver
 * that succeeds starts the upload task, and each upload result is cached so clients can ask for it
 * later with MSG_RESULT_UPDATE_STATE.
 */
package com.lorvidex.neurozoid.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;

import com.lorvidex.neurozoid.R;
import com.lorvidex.neurozoid.activity.Main;
import com.lorvidex.neurozoid.activity.Record;
import com.lorvidex.neurozoid.callback.SessionSaverTaskCallback;
import com.lorvidex.neurozoid.callback.SessionTaskCallback;
import com.lorvidex.neurozoid.callback.UploadTaskCallback;
import com.lorvidex.neurozoid.data.BluetoothDeviceInfo;
import com.lorvidex.neurozoid.data.EcgDataResponse;
import com.lorvidex.neurozoid.data.EcgPacket;
import com.lorvidex.neurozoid.data.NzMessage;
import com.lorvidex.neurozoid.data.SessionTaskData;
import com.lorvidex.neurozoid.data.Subject;
import com.lorvidex.neurozoid.exception.LiveSessionNotConnectedException;
import com.lorvidex.neurozoid.exception.SessionCancelledException;
import com.lorvidex.neurozoid.exception.UsernameOrPasswordInvalidException;
import com.lorvidex.neurozoid.handler.SessionServiceHandler;
import com.lorvidex.neurozoid.list.BlockingQueue;
import com.lorvidex.neurozoid.task.SessionSaverTask;
import com.lorvidex.neurozoid.task.SessionTask_NzDevice;
import com.lorvidex.neurozoid.task.UploadTask;
import com.lorvidex.neurozoid.util.Logger;
import com.lorvidex.neurozoid.util.NotifyBuilder;
import com.lorvidex.neurozoid.util.NotifyManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class SessionService extends Service {
    public static final String EXTRA_SESSION_TYPE = "nz_session_type";
    public static final String EXTRA_SESSION_LIVE = "nz_session_live";
    public static final String EXTRA_SESSION_START_TIME = "nz_session_start_time";
    /**
     * Capture start time in milliseconds; updateResultState reads it and writes it back as whole
     * seconds times 1000.
     */
    public static final String EXTRA_TM_START = "nz_tm_start";
    public static final String EXTRA_SUBJECT_ID = "nz_subject_id";
    public static final String EXTRA_SUBJECT_NAME = "nz_subject_name";

    public static final String EXTRA_LIVE_SUBJECT = "nz_live_subject";
    public static final String EXTRA_LIVE_DATA_SUBJECT_ID = "nz_live_data_subject_id";
    public static final String EXTRA_LIVE_DATA_SEQ = "nz_live_data_seq";
    public static final String EXTRA_LIVE_DATA_STRESS = "nz_live_data_stress";
    public static final String EXTRA_LIVE_DATA_MULTI = "nz_live_data_multi";
    public static final String EXTRA_LIVE_DATA_CVT = "nz_live_data_cvt";
    public static final String EXTRA_LIVE_HISTORY_MODE = "nz_live_history_mode";
    public static final String EXTRA_LIVE_DATA_SHIFT = "nz_live_data_shift";

    public static final String EXTRA_ECG_RESULT = "nz_ecg_result";
    /**
     * Its presence on a start intent, whatever its value, queues an upload start in
     * onStartCommand.
     */
    public static final String EXTRA_NETWORK_CHANGED_ONLINE = "nz_online";

    /**
     * Tags passed to NotifyManager.createNotify; NOTIFY_SESSION_ENDED is the one closed again
     * after saving or clearing data.
     */
    public static final String NOTIFY_SERVICE_PERSISTENT = "notify_service_persistent";
    public static final String NOTIFY_SESSION_ENDED = "notify_session_ended";
    public static final String NOTIFY_UPLOAD_FAILED = "notify_upload_failed";

    /**
     * Message codes; ServiceTask.run dispatches only some of them, and any other value taken from
     * the queue, such as the -1 wake-up message, is logged and ignored.
     */
    public static final int MSG_REGISTER_CLIENT             = 0;
    public static final int MSG_UNREGISTER_CLIENT           = 1;

    public static final int MSG_SESSION_START               = 2;
    public static final int MSG_SESSION_STOP                = 3;
    public static final int MSG_SESSION_RECONNECT           = 4;
    public static final int MSG_SESSION_UPDATE_TIME         = 5;
    public static final int MSG_SESSION_UPDATE_BPM          = 6;
    public static final int MSG_SESSION_UPDATE_GRAPH        = 7;
    public static final int MSG_SESSION_CONNECTING_SERVER   = 23;
    public static final int MSG_SESSION_ENDS                = 9;
    public static final int MSG_SESSION_ERROR               = 10;

    public static final int MSG_SESSION_SAVE_DATA           = 11;
    public static final int MSG_SESSION_SAVE_DATA_CANCEL    = 12;
    public static final int MSG_SESSION_CLEAR_DATA          = 13;

    public static final int MSG_UPLOAD_START                = 14;
    public static final int MSG_UPLOAD_STOP                 = 15;

    public static final int MSG_SESSION_EVENT               = 22;
    public static final int MSG_SESSION_CALIBRATING         = 21;
    public static final int MSG_SESSION_CONNECTING_DEVICE   = 20;

    public static final int MSG_SESSION_BATTERY_LOW         = 19;
    public static final int MSG_SESSION_SIGNAL_WEAK         = 18;
    public static final int MSG_SESSION_ENDS_STOPPED        = 17;
    public static final int MSG_SESSION_ENDS_STOPPING       = 16;
    public static final int MSG_SESSION_FRAME_RATE          = 24;

    public static final int MSG_SESSION_LIVE_DATA               = 25;
    public static final int MSG_SESSION_LIVE_STATE              = 26;
    public static final int MSG_SESSION_GET_STATE               = 27;
    public static final int MSG_SESSION_GRAPH_MODE              = 28;
    public static final int MSG_SESSION_LIVE_HISTORY_SIZE       = 29;
    public static final int MSG_SESSION_LIVE_SUBJECT_CLOSE      = 30;
    public static final int MSG_SESSION_ADD_SUBJECT_TO_READER   = 31;
    public static final int MSG_SESSION_REMOVE_SUBJECT_FROM_READER = 32;
    public static final int MSG_SESSION_SET_START_TIME          = 33;
    public static final int MSG_SESSION_SET_ALLOW_SELF_SIGNED_CERT = 34;

    /**
     * Several of these share values with the session codes above, for example 23 with
     * MSG_SESSION_CONNECTING_SERVER; in the queue loop 23 is handled as MSG_RESULT_UPDATE_STATE.
     */
    public static final int MSG_RESULT_UPDATE_STATE     = 23;
    public static final int MSG_RESULT_SAVING_DATA      = 24;
    public static final int MSG_RESULT_UPLOADING        = 25;
    public static final int MSG_RESULT_UPLOAD_FINISHED  = 26;
    public static final int MSG_RESULT_UPLOAD_ERROR     = 27;

    public static final String EXTRA_DATA = "nz_data";
    public static final String EXTRA_ERROR = "nz_error";
    public static final String EXTRA_ERROR_DATA_EMPTY = "nz_error_data_empty";

    public static final String EXTRA_FAILED_UPLOAD_RETRY = "nz_retry";

    public static final String ACTION_ALARM_INIT = "com.lorvidex.neurozoid.action.ALARM_INIT";
    public static final String ACTION_ALARM_EVENT = "com.lorvidex.neurozoid.action.ALARM_EVENT";

    /**
     * Handler built around this service; it backs the Messenger and is also the path by which
     * ServiceTask sends messages to clients.
     */
    private SessionServiceHandler handler = new SessionServiceHandler(this);

    private final Messenger messenger = new Messenger(handler);

    /**
     * Static, so one service thread and one running flag exist per process, shared by every
     * instance of the service.
     */
    private static ServiceTask serviceTask = null;
    private static boolean isRunning = false;
    /**
     * Bounded to 1000 messages; it is the only input of the service thread, which takes from it
     * one message at a time.
     */
    private BlockingQueue<NzMessage> messageQueue = new BlockingQueue<>(1000);
    /**
     * Remembered here so session tasks started later inherit the last value set by
     * MSG_SESSION_SET_ALLOW_SELF_SIGNED_CERT; starts false.
     */
    private boolean isAllowSelfSignedCert = false;

    /**
     * Reports the static flag, true from startServiceTask until stopServiceTask.
     */
    public static boolean isRunning() {
        return isRunning;
    }

    /*
     * Add message to the messages queue
     */
    public void addMessageToQueue(NzMessage msg) {
        // An interrupted put is logged and the message is lost; with a null queue the message is
        // dropped without a log.
        try {
            if(messageQueue != null) {
                messageQueue.put(msg);
            }
        } catch (InterruptedException e) {
            Logger.log(e);
        }
    }

    /*
     * Get the messenger's binder
     */
    @Override
    public IBinder onBind(Intent intent) {
        // Clients bind to get the Messenger's binder, and their messages arrive at
        // SessionServiceHandler.
        return messenger.getBinder();
    }

    public void onCreate() {
        Logger.log("created.");
        super.onCreate();

        try {
            // The thread is started before going foreground, and any failure in this block is only
            // logged, so the service can run without its persistent notification.
            startServiceTask();

            Intent intent = new Intent(this, Main.class);
            // Tapping the persistent notification opens Main; FLAG_CANCEL_CURRENT replaces any
            // earlier matching PendingIntent with request code 1000.
            PendingIntent pIntent = PendingIntent.getActivity(this, 1000,
                    intent, PendingIntent.FLAG_CANCEL_CURRENT);

            Resources res = getResources();
            NotifyManager notifyMgr = NotifyManager.getInstance();
            notifyMgr.setContext(this);
            NotifyBuilder notify =
                    (NotifyBuilder) notifyMgr.createNotify(res.getString(R.string.app_name), "", NOTIFY_SERVICE_PERSISTENT)
                            .setContentIntent(pIntent);
            // Runs the service in the foreground under the persistent notification's id.
            startForeground(notify.getNotifyId(), notify.build());
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.log("startCommand.");

        if(intent != null && intent.hasExtra(EXTRA_NETWORK_CHANGED_ONLINE)) {
            addMessageToQueue(new NzMessage(MSG_UPLOAD_START, null));
        }

        return super.onStartCommand(intent, flags, startId);
    }

    public void onDestroy() {
        Logger.log("destroyed");
        super.onDestroy();
        // The thread is stopped first, then stopForeground(true) also removes the persistent
        // notification.
        stopServiceTask();
        stopForeground(true);
    }

    /*
     * Start service thread
     */
    synchronized private void startServiceTask() {
        // Set before the thread starts so its loop condition holds on the first check.
        isRunning = true;

        // Only one thread is created; a later call while it lives reuses it.
        if(serviceTask == null) {
            serviceTask = new ServiceTask();
            serviceTask.start();
        }
    }

    /*
     * Stop service thread
     */
    synchronized private void stopServiceTask() {
        // Cleared first so the loop exits after waking instead of taking another message.
        isRunning = false;

        if(serviceTask != null) {
            // Besides the interrupt, a -1 message that matches no switch case is queued, after
            // which the loop sees isRunning false and ends.
            serviceTask.interrupt();
            // Wakes up the service thread blocked on the queue
            addMessageToQueue(new NzMessage(-1, null));
            // Cleared so a later onCreate starts a fresh thread.
            serviceTask = null;
        }
    }

    /*
     * Service thread - start a new sessionTask or continue uploading task if any
     */
    private class ServiceTask extends Thread implements
            SessionTaskCallback,
            SessionSaverTaskCallback,
            UploadTaskCallback {
        /**
         * At most one recording task at a time; null when no session runs.
         */
        private SessionTask_NzDevice sessionTask;
        /**
         * Data of the last ended session, kept until it is saved, cleared or dropped by a new
         * start.
         */
        private SessionTaskData sessionTaskData;
        /**
         * At most one upload task; released by the no-argument onTaskEnded.
         */
        private UploadTask uploadTask;
        /**
         * Saver tasks still running, so MSG_SESSION_SAVE_DATA_CANCEL can cancel them all.
         */
        private List<SessionSaverTask> saverTasks;

        /**
         * Upload result per test id, at most 10 entries with the highest ids kept; a null value
         * records a failed upload.
         */
        private HashMap<Integer, EcgDataResponse> uploadEcgResults;
        // capture time in seconds of each uploaded test id, for clients that know only that
        private HashMap<Integer, Long> uploadStartTimes;

        public ServiceTask() {
            sessionTask = null;
            uploadTask = null;
            saverTasks = new ArrayList<>();
            uploadEcgResults = new HashMap<>();
            uploadStartTimes = new HashMap<>();
        }

        @Override
        public void run() {
            Logger.log("started.");

            Thread.currentThread().setName("Service");

            try {
                // Loops until stopServiceTask clears isRunning or the thread is interrupted.
                while(isRunning && !isInterrupted()) {
                    // Each message has its own try, so one failing handler is logged without
                    // ending the loop.
                    try {
                        // Waits here while the queue is empty.
                        NzMessage msg = messageQueue.take();
                        Bundle data = msg.getData();

                        // Logs every message taken, including ones no case handles.
                        String str = String.format("Message: what - %d, arg1 - %d, data - %s",
                                msg.getWhat(),
                                msg.getArg1(),
                                data != null ? data.toString() : "<null>");
                        Logger.log(str);

                        switch (msg.getWhat()) {
                            case MSG_SESSION_START:
                                Logger.log("MSG_SESSION_START");
                                startSessionTask(data);
                                break;
                            case MSG_SESSION_STOP:
                                Logger.log("MSG_SESSION_STOP");
                                stopSessionTask();
                                break;
                            case MSG_SESSION_GET_STATE:
                                Logger.log("MSG_SESSION_GET_STATE");
                                sendSessionState();
                                break;
                            case MSG_SESSION_ADD_SUBJECT_TO_READER:
                                Logger.log("MSG_SESSION_ADD_SUBJECT_TO_READER");
                                addSubjectToReader(msg.getArg1());
                                break;
                            case MSG_SESSION_REMOVE_SUBJECT_FROM_READER:
                                Logger.log("MSG_SESSION_REMOVE_SUBJECT_FROM_READER");
                                removeSubjectFromReader(msg.getArg1());
                                break;
                            case MSG_SESSION_EVENT:
                                Logger.log("MSG_SESSION_EVENT");
                                addSessionEvent();
                                break;
                            case MSG_SESSION_GRAPH_MODE:
                                Logger.log("MSG_SESSION_GRAPH_MODE");
                                setSessionGraphMode(msg.getArg1());
                                break;
                            case MSG_SESSION_SET_ALLOW_SELF_SIGNED_CERT:
                                Logger.log("MSG_SESSION_SET_ALLOW_SELF_SIGNED_CERT");
                                // Any non-zero arg1 turns self-signed certificates on.
                                setSessionAllowSelfSignedCert(msg.getArg1() != 0);
                                break;
                            case MSG_SESSION_LIVE_HISTORY_SIZE:
                                Logger.log("MSG_SESSION_LIVE_HISTORY_SIZE");
                                setLiveDataHistorySize(msg.getArg1());
                                break;
                            case MSG_SESSION_SAVE_DATA:
                                Logger.log("MSG_SESSION_SAVE_DATA");
                                startSessionSaverTask();
                                break;
                            case MSG_SESSION_SAVE_DATA_CANCEL:
                                Logger.log("MSG_SESSION_SAVE_DATA_CANCEL");
                                cancelSessionSaverTask();
                                break;
                            case MSG_SESSION_CLEAR_DATA:
                                Logger.log("MSG_SESSION_CLEAR_DATA");
                                clearSessionData();
                                break;
                            case MSG_UPLOAD_START:
                                Logger.log("MSG_UPLOAD_START");
                                startUploadTask();
                                break;
                            case MSG_UPLOAD_STOP:
                                Logger.log("MSG_UPLOAD_STOP");
                                stopUploadTask();
                                break;
                            case MSG_RESULT_UPDATE_STATE:
                                Logger.log("MSG_RESULT_UPDATE_STATE");
                                // arg1 is the test id; data may carry EXTRA_TM_START when the id
                                // is 0.
                                updateResultState(msg.getArg1(), data);
                                break;
                        }
                    } catch (Exception e) {
                        Logger.log(e);
                    }
                }
            } catch (Exception e) {
                Logger.log(e);
            } finally {
                Logger.log("ended.");
            }
        }

        /**
         * Answers a client's request for the upload result of one test, from the cache filled by
         * onUploadResult.
         */
        synchronized private void updateResultState(int testId, Bundle data) {
            try {
                // An id of 0 is looked up by the capture time in data, as the uploaded session's
                // row is gone. An unknown id gets no reply. A stored null result means the
                // upload failed for that id.
                if(testId == 0 && data != null) {
                    for(Integer id : uploadStartTimes.keySet()) {
                        // Compares whole seconds: a start of 1700000000500 ms becomes 1700000000
                        // and matches an id stored with that second. A missing EXTRA_TM_START
                        // reads as 0, and if several ids match, the last one iterated wins.
                        if(uploadStartTimes.get(id) == data.getLong(EXTRA_TM_START) / 1000) {
                            testId = id;
                        }
                    }
                }
                if(testId != 0 && uploadEcgResults.containsKey(testId)) {
                    EcgDataResponse ecgResult = uploadEcgResults.get(testId);

                    Bundle bundle = new Bundle();
                    // The time goes back in milliseconds rebuilt from seconds, so 1700000000500
                    // returns as 1700000000000.
                    bundle.putLong(EXTRA_TM_START, uploadStartTimes.get(testId) * 1000);

                    if(ecgResult != null) {
                        bundle.putSerializable(EXTRA_ECG_RESULT, ecgResult);
                        sendMessageToClients(MSG_RESULT_UPLOAD_FINISHED, testId, bundle);
                    }
                    else {
                        sendMessageToClients(MSG_RESULT_UPLOAD_ERROR, testId, null);
                    }
                }
            } catch (Exception e) {
                Logger.log(e);
            }
        }

        /**
         * Ignored while a session task exists; otherwise drops the previous session's data, saved
         * or not, and starts a new task with the client's bundle.
         */
        synchronized private void startSessionTask(Bundle data) {
            if(sessionTask == null) {
                sessionTaskData = null;
                sessionTask = new SessionTask_NzDevice(data, SessionService.this, this);
                // Applied before execution so the task has the current setting from the start.
                sessionTask.setAllowSelfSignedCert(isAllowSelfSignedCert);
                // The thread pool lets the session run alongside saver and upload tasks instead of
                // queuing behind them on the serial executor.
                sessionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        /**
         * Aborts the running task and releases it at once, so a new start is accepted before the
         * old task reports its end; with no task, clients get MSG_SESSION_ERROR with arg1 0.
         */
        synchronized private void stopSessionTask() {
            if(sessionTask != null) {
                sessionTask.abort();
                sessionTask = null;
            } else {
                sendMessageToClients(MSG_SESSION_ERROR, 0, null);
            }
        }

        /**
         * This and the forwarders below are no-ops when no session task exists; the task does the
         * actual work.
         */
        synchronized private void sendSessionState() {
            if(sessionTask != null) {
                sessionTask.sendState();
            }
        }

        synchronized private void setSessionGraphMode(int graphMode) {
            if(sessionTask != null) {
                sessionTask.setGraphMode(graphMode);
            }
        }

        /**
         * Stored on the service even without a session so the next startSessionTask applies it.
         */
        synchronized private void setSessionAllowSelfSignedCert(boolean isAllowSelfSignedCert) {
            SessionService.this.isAllowSelfSignedCert = isAllowSelfSignedCert;
            if(sessionTask != null) {
                sessionTask.setAllowSelfSignedCert(isAllowSelfSignedCert);
            }
        }

        synchronized private void setLiveDataHistorySize(int liveDataHistorySize) {
            if(sessionTask != null) {
                sessionTask.setLiveDataHistorySize(liveDataHistorySize);
            }
        }

        synchronized private void addSubjectToReader(int subjectId) {
            if(sessionTask != null) {
                sessionTask.addSubjectToReader(subjectId);
            }
        }

        synchronized private void removeSubjectFromReader(int subjectId) {
            if(sessionTask != null) {
                sessionTask.removeSubjectFromReader(subjectId);
            }
        }

        synchronized private void addSessionEvent() {
            if(sessionTask != null) {
                sessionTask.addEvent();
            }
        }

        /**
         * Only one upload at a time; repeated MSG_UPLOAD_START messages, such as those from
         * network changes, are ignored while it runs.
         */
        synchronized private void startUploadTask() {
            if(uploadTask == null) {
                uploadTask = new UploadTask(SessionService.this, this);
                uploadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        /**
         * cancel(true) may interrupt the running task; the field is cleared at once, so a new
         * upload can start before the cancelled one finishes.
         */
        synchronized private void stopUploadTask() {
            if(uploadTask != null) {
                uploadTask.cancel(true);
                uploadTask = null;
            }
        }

        /**
         * Saves sessionTaskData as it is at this moment, which can be null after clearSessionData
         * or a new start; each call starts its own saver, tracked in saverTasks until its end
         * callback removes it.
         */
        private void startSessionSaverTask() {
            SessionSaverTask saverTask = new SessionSaverTask(sessionTaskData, SessionService.this, this);
            saverTasks.add(saverTask);
            saverTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        private void cancelSessionSaverTask() {
            // Cancelled tasks stay in the list; they leave it only through the saver end callback.
            for (SessionSaverTask task : saverTasks) {
                try {
                    task.cancel(true);
                } catch (Exception e) {
                    Logger.log(e);
                }
            }
        }

        private void clearSessionData() {
            if(sessionTaskData != null) {
                // The packet list is emptied in place, then the reference to the session data is
                // dropped.
                List<EcgPacket> sesionData = sessionTaskData.getData();
                if(sesionData != null) {
                    sesionData.clear();
                }
            }

            sessionTaskData = null;

            NotifyManager mgr = NotifyManager.getInstance();
            // The session-ended notification is closed by the id createNotify gives for its tag,
            // since the data it pointed to is gone.
            mgr.close(mgr.createNotify("", "", NOTIFY_SESSION_ENDED).getNotifyId());
        }

        /**
         * Callback methods used by the tasks; both forms delegate to the service handler.
         */
        @Override
        public void sendMessageToClients(int what, int arg1, Bundle data) {
            handler.sendMessageToClients(what, arg1, data);
        }

        @Override
        public void sendMessageToClients(int what, int arg1, int arg2) {
            handler.sendMessageToClients(what, arg1, arg2);
        }

        /**
         * Called when a recording task ends; it may notify the user, keeps the data if the task
         * was released, and on success starts saving.
         */
        @Override
        public void onTaskEnded(boolean success, SessionTaskData sessionTaskData, Exception error) {
            // Session ended not cancelled, send notification to alert user
            try {
                // Notifies unless the session was cancelled without success, or the error is an
                // invalid username or password, or a live session that could not connect. For
                // example, success false with a SessionCancelledException shows nothing.
                if((success || error == null || SessionCancelledException.class.isInstance(error) == false) &&
                        UsernameOrPasswordInvalidException.class.isInstance(error) == false &&
                        LiveSessionNotConnectedException.class.isInstance(error) == false) {

                    Subject subject = null;
                    BluetoothDeviceInfo btDeviceInfo = null;
                    // Fallbacks when the task gave no data: no subject or device, and the current
                    // time as capture time.
                    Date captureAt = new Date();
                    int contentText = R.string.uploader_notify_recording_success_text;
                    NotifyManager notifyMgr = NotifyManager.getInstance();

                    if(sessionTaskData != null) {
                        subject = sessionTaskData.getSubject();
                        btDeviceInfo = sessionTaskData.getBtDeviceInfo();
                        captureAt = sessionTaskData.getCaptureAt();
                    }

                    Intent i = null;

                    // A successful session opens Main; a failed one opens Record with the subject,
                    // device and error as extras.
                    if(success) {
                        i = new Intent(SessionService.this, Main.class);
                    }
                    else {
                        i = new Intent(SessionService.this, Record.class);
                        i.putExtra("subject", subject);
                        i.putExtra("deviceAddress", btDeviceInfo);
                        i.putExtra(EXTRA_ERROR, error);
                    }

                    PendingIntent pIntent = PendingIntent.getActivity(SessionService.this, 1000,
                            i, PendingIntent.FLAG_CANCEL_CURRENT);

                    Resources res = getResources();
                    // Title from the subject name, empty without a subject, and the capture date.
                    String title = String.format(res.getString(R.string.record_save_data_title), subject != null ? subject.getName() : "", captureAt);

                    // Failures pick the live or offline error text by whether the session data was
                    // live.
                    if (!success) {
                        if (error instanceof LiveSessionNotConnectedException)
                            contentText = R.string.err_network_connect;
                        else
                            contentText = sessionTaskData != null && sessionTaskData.isSessionLive() ? R.string.uploader_notify_recording_error_text_live : R.string.uploader_notify_recording_error_text_offline;
                    }

                    String contentTextStr = res.getString(contentText);
                    // Auto-cancelled on tap, with default sound and vibration, under the
                    // session-ended tag that clearSessionData and the saver callback close again.
                    NotifyBuilder notify =
                            (NotifyBuilder) notifyMgr.createNotify(title, contentTextStr, NOTIFY_SESSION_ENDED)
                                    .setAutoCancel(true)
                                    .setContentIntent(pIntent)
                                    .setDefaults(Notification.DEFAULT_SOUND |
                                            Notification.DEFAULT_VIBRATE);
                    int notifyId = notify.getNotifyId();
                    notifyMgr.show(notifyId);
                }
            } catch (Exception e) {
                Logger.log(e);
            }

            // The ended task is released so a new MSG_SESSION_START can create one. Its data is
            // kept for a later MSG_SESSION_SAVE_DATA or MSG_SESSION_CLEAR_DATA. A stopped task
            // (cancelled) was released by stopSessionTask, and a session started since then keeps
            // its task and data.
            if(!SessionCancelledException.class.isInstance(error))
                sessionTask = null;
            if(sessionTask == null)
                this.sessionTaskData = sessionTaskData;

            // Successfully recorded? then save it
            if(success) {
                // On success the saver takes this.sessionTaskData, which holds the ended session's
                // data when the task was released above.
                startSessionSaverTask();
            }
        }

        /**
         * Called when a saver ends: it is removed from saverTasks and the session-ended
         * notification is closed whatever the outcome.
         */
        @Override
        public void onTaskEnded(boolean success, Exception error, SessionSaverTask task) {
            saverTasks.remove(task);

            NotifyManager mgr = NotifyManager.getInstance();
            mgr.close(mgr.createNotify("", "", NOTIFY_SESSION_ENDED).getNotifyId());

            // Successfully saved?
            // Start uploading task
            if(success) {
                // A saved session starts an upload if none is running.
                startUploadTask();
            }
            else if(error == null || SessionCancelledException.class.isInstance(error) == false) { // Send notification on failure
                // Cancelled saves stay silent; other failures show a notification without sound or
                // tap action, made with createNotify without a tag argument.
                Resources res = getResources();

                Subject subject = task.getSubject();
                Date captureAt = task.getCapturedAt();
                String title = String.format(res.getString(R.string.record_save_data_title), subject.getName(), captureAt);
                String contentText = res.getString(R.string.uploader_notify_save_data_failed_title);

                NotifyManager notifyMgr = NotifyManager.getInstance();
                NotifyBuilder notify =
                        (NotifyBuilder) notifyMgr.createNotify(title, contentText)
                                .setAutoCancel(true);

                int notifyId = notify.getNotifyId();
                notifyMgr.show(notifyId);
            }
        }

        @Override
        synchronized
        public void onTaskEnded() {
            // Releases the finished upload so the next MSG_UPLOAD_START creates a new one.
            uploadTask = null;
        }

        /**
         * Caches the result of one uploaded test for updateResultState; the first result for an id
         * is kept and later ones are ignored.
         */
        @Override
        synchronized
        public void onUploadResult(int testId, Date capturedAt, EcgDataResponse ecgResult) {
            if(!uploadEcgResults.containsKey(testId)) {
                uploadEcgResults.put(testId, ecgResult);
                // Capture time stored in whole seconds.
                uploadStartTimes.put(testId, capturedAt.getTime() / 1000);
                // Keep only the 10 highest ids
                if(uploadEcgResults.size() > 10) {
                    // Sorts ids ascending and removes the lowest ones until 10 remain: with ids 1
                    // to 11, keys.length - 10 is 1, so only id 1 is removed from both maps.
                    Integer[] keys = uploadEcgResults.keySet().toArray(new Integer[0]);

                    Arrays.sort(keys, new Comparator<Integer>() {
                        @Override
                        public int compare(Integer o, Integer t1) {
                            int result = 0;
                            if(o != null && t1 != null) {
                                result = o.compareTo(t1);
                            }
                            return result;
                        }
                    });

                    for( int i = 0; i < keys.length - 10;  ++i) {
                        uploadEcgResults.remove(keys[i]);
                        uploadStartTimes.remove(keys[i]);
                    }
                }
            }
        }
    }
}
