/*
 * Runs one recording or reading session on a background thread. The constructor reads the session
 * type and settings. doInBackground then optionally connects to the live server and connects and
 * initializes the device, which is either Bluetooth or a simulator. It then loops reading raw
 * bytes into a circular buffer and hands each new write position to a SessionDataReaderThread,
 * which processes that buffer. Other threads steer it only through synchronized flags (abort,
 * setFinished, setConnectionLost) checked on each loop pass, and through an event queue filled by
 * addEvent and drained by the reader. Nested finally blocks wait for pending processing, end the
 * device and live sessions, flush the buffer remainder to the file saver, and report
 * MSG_SESSION_ENDS or MSG_SESSION_ERROR plus onTaskEnded; session type 4 has no device and only
 * keeps the live connection open until stopped.
 */
package com.lorvidex.neurozoid.task;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.lorvidex.neurozoid.R;
import com.lorvidex.neurozoid.activity.Record;
import com.lorvidex.neurozoid.activity.SettingsMain;
import com.lorvidex.neurozoid.backend.LiveHandler;
import com.lorvidex.neurozoid.backend.LiveSessionMessageHandler;
import com.lorvidex.neurozoid.backend.WcfHandler;
import com.lorvidex.neurozoid.backend.result.GetAvailableStreamsResult;
import com.lorvidex.neurozoid.callback.SessionDataReaderCallback;
import com.lorvidex.neurozoid.callback.SessionTaskCallback;
import com.lorvidex.neurozoid.data.BluetoothDeviceInfo;
import com.lorvidex.neurozoid.data.DataFileBlock;
import com.lorvidex.neurozoid.data.EcgPacket;
import com.lorvidex.neurozoid.data.LiveStream;
import com.lorvidex.neurozoid.data.SessionTaskData;
import com.lorvidex.neurozoid.data.Subject;
import com.lorvidex.neurozoid.data.live.TextMessageResult;
import com.lorvidex.neurozoid.device.NzBluetoothDevice;
import com.lorvidex.neurozoid.device.NzDevice;
import com.lorvidex.neurozoid.device.NzSimulatorDevice;
import com.lorvidex.neurozoid.exception.LiveSessionCommandErrorException;
import com.lorvidex.neurozoid.exception.LiveSessionCommandTimeout;
import com.lorvidex.neurozoid.exception.LiveSessionMultiThreadException;
import com.lorvidex.neurozoid.exception.LiveSessionNotConnectedException;
import com.lorvidex.neurozoid.exception.LiveSessionSingleThreadException;
import com.lorvidex.neurozoid.exception.SessionCancelledException;
import com.lorvidex.neurozoid.exception.SessionFinshedException;
import com.lorvidex.neurozoid.exception.UsernameOrPasswordInvalidException;
import com.lorvidex.neurozoid.receiver.NetworkChangeReceiver;
import com.lorvidex.neurozoid.service.SessionService;
import com.lorvidex.neurozoid.util.DataSaver;
import com.lorvidex.neurozoid.util.Logger;
import com.lorvidex.neurozoid.util.NotifyBuilder;
import com.lorvidex.neurozoid.util.NotifyManager;
import com.lorvidex.neurozoid.util.ProcessException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Queue;
import java.util.concurrent.TimeUnit;

/**
 * Implements SessionDataReaderCallback so the reader thread can query events, push live data,
 * update the notification and ask for RR correction through this task.
 */
public class SessionTask_NzDevice extends AsyncTask<Void, Void, Void> implements SessionDataReaderCallback {
    public static final int BPM_LEVEL = 728;
    public static final int MAX_VALUE = 2184;

    public static final String DATA_FILE_RAW = "raw.dat";
    public static final String DATA_FILE_FORMAT_C_BIN = "formatC.dat";
    public static final String DATA_FILE_FORMAT_C_TXT = "formatC.txt";
    /**
     * Used as the target name when the C-plus data file is copied to external storage at session
     * end.
     */
    public static final String DATA_FILE_FORMAT_CPLUS_BIN = "formatCPlus.dat";

    /**
     * Overridden by the bundle key "web_socket_lib" when present, and passed to the LiveHandler
     * constructor.
     */
    private int webSocketLib = LiveHandler.WEB_SOCKET_LIB_KOUSH; // keep using library for connection by default!

    //#region protected fields
    public static final int MSG_READ_START = 1;
    public static final int MSG_READ_STOP = 2;
    public static final int MSG_READ_DATA_RECEIVED = 3;

    public static final int SESSION_MIN_LENGTH = 30; // sec

    /**
     * Stays null for session type 4. It is reset to null at the start and end of doInBackground,
     * and abort() checks it to decide whether to cancel the server connection or the device.
     */
    NzDevice nzDevice;

    /**
     * Overwritten in the constructor; it also scales dataLength, the buffer size and the
     * notification time total.
     */
    private int deviceFrameRate = 1000; // 1000 Hz as default frame rate
    /**
     * In minutes; 0 means no limit, which makes dataLength and realDataLength 0 so the read loop
     * runs until stopped.
     */
    private int sessionTime = 2; // 2 min. sesstion time as default
    private int dataSettings = 2; // default data setting
    private int highPassFilter = 1; // 1 Hz HighPass filter as default
    /**
     * Bytes per packet; replaced by the device's own value once initSession has run.
     */
    private int packetLength = 70; // fixed packet length as default
    private byte protocolLow = 0; // fixed protocol minor version as default
    private byte protocolHi = 8; // fixed protocol major version as default

    private BluetoothDeviceInfo btDeviceInfo = null;
    private Subject subject = null;
    private ArrayList<LiveStream> subjectsList = new ArrayList<>();
    private boolean isSimulatorMode = false;
    private Exception error = null;
    /**
     * FIFO of byte positions (dataIndex values) recorded by addEvent and consumed by the reader
     * through getTopEventIndex and removeTopEventIndex.
     */
    private Queue<Integer> sessionEvents = new LinkedList<Integer>();

    /**
     * Circular byte buffer, allocated only after device initialization and shared by reference
     * with the reader thread, which processes what the loop writes into it.
     */
    private byte[] data = null;
    /**
     * Expected sample count, sessionTime * 60 * deviceFrameRate, or 0 for an unlimited session.
     */
    private int dataLength = 0;
    private int totalPacketsCount = 0;
    /**
     * Total bytes read from the device since start; it only grows during a session and is updated
     * under the task lock.
     */
    private int dataIndex = 0;
    private int deviceFirmwareVersion = 0; // not initialized, unknown!
    private int deviceProtocol = 0; // not initialized, unknown!
    private int dataProtocol = 0; // not initialized, unknown!
    private SessionDataReaderThread dataReader = null;
    private DataFileSaverTask dataFileSaverTask = null;

    private boolean isNoEcgFromDevice = false;
    /**
     * Becomes true just before the read loop; until then abort() also cancels the device and
     * announces stopping.
     */
    private boolean isInitialized = false;
    private Date tmStart;
    private boolean isAllowSelfSignedCert = false;
    //#endregion

    //#region Live session fields
    private int sessionType = 1;
    private boolean sessionLive = false;
    /**
     * Last state message sent to clients, so sendState can repeat it to newly attached clients.
     */
    private int sessionState = SessionService.MSG_SESSION_CONNECTING_DEVICE; // connecting to device state as default, because task starts with it
    private int graphMode = 1;

    private LiveHandler liveHandler = null;
    private LiveSessionMessageHandler liveCallback = null;
    //#endregion

    private NotifyManager notifyManager = NotifyManager.getInstance();
    /**
     * 0 until createNotification runs; closeNotification does nothing while it is 0.
     */
    private int notifyId = 0;

    private Context context = null;
    private SessionTaskCallback callback = null;

    private boolean isAborted = false;
    private boolean connectionLost = false;
    private boolean isReconnect = false;

    private boolean isFinished = false;

    /**
     * Type 4 sessions take no device or subject from the bundle, so both stay null. Any failure
     * while reading settings is logged and leaves the remaining fields at their defaults.
     */
    public SessionTask_NzDevice(Bundle data, SessionService context, SessionTaskCallback callback) {
        //#SessionType
        this.sessionType = data.getInt("session_type");

        //#region Data depending on session type (4 - reader)
        if (sessionType != 4) {
            this.btDeviceInfo = (BluetoothDeviceInfo) data.getSerializable("deviceAddress");
            this.subject = (Subject) data.getSerializable("subject");
        }
        //#endregion

        this.callback = callback;
        this.context = context;
        // When true, the live server receives a re-init command for the subject instead of a fresh
        // session init.
        this.isReconnect = data.getBoolean("session_reinit");

        if (data.containsKey("web_socket_lib")) {
            webSocketLib = data.getInt("web_socket_lib");
        }

        // Exceptions from settings or resources are only logged, so the task can still start with
        // default values.
        try {
            // rotate log file, only if needed
            Logger.rotateLog();

            //#region Detect simulator mode, read settings
            isSimulatorMode = SettingsMain.getSimulatorEnabled(this.context);
            Logger.log("Simulator mode - " + isSimulatorMode);

            //#FrameRate
            // fixed 100 Hz frame rate for session types 1, 2 and 3
            if (sessionType == 2) {
                deviceFrameRate = 100;
            } else if (sessionType == 3) {
                deviceFrameRate = 100;
            } else if (sessionType == 1) {
                deviceFrameRate = 100;
            } else {
                deviceFrameRate = SettingsMain.getFrameRate(context);
            }
            Logger.log("SettingsMain: FrameRate - " + deviceFrameRate + " Hz");

            //#LiveSession
            // initialize session live flag
            sessionLive = NetworkChangeReceiver.isOnline(context);

            // Any unrecognised type is forced to 1 here, after the frame rate was already chosen
            // from settings.
            if (sessionType != 1
                    && sessionType != 2
                    && sessionType != 3
                    && sessionType != 4) {
                // unknown session type: fall back to type 1
                sessionType = 1;
                Logger.log("SesstionType - " + WcfHandler.getInstance().getSessionTypeName(sessionType));
            } else {
                Logger.log("SesstionType - " + WcfHandler.getInstance().getSessionTypeName(sessionType));
            }

            //#SessionTime
            // Read session time from shared preferences
            if (sessionType == 2 || sessionType == 4) {
                // no session time limit
                sessionTime = 0;
            } else if (sessionType == 1) {
                // fatigue
                sessionTime = SettingsMain.getFatigueSessionTime(context);
            } else if (sessionType == 3) {
                // recovery
                sessionTime = SettingsMain.getRecoverySessionTime(context);
            }
            Logger.log("SettingsMain: SessionTime - " + (sessionTime > 0 ? sessionTime + " mins" : "Infinite"));

            //#HighPassFilter
            // Read high pass filter from shared preferences
            if (sessionType != 2) {
                highPassFilter = SettingsMain.getHighPassFilter(context);
            } else {
                // fixed 10Hz high pass filter for session type 2
                highPassFilter = 10;
            }
            Logger.log("SettingsMain: HighPass Filter - " + highPassFilter + " Hz");

            //#DataSettings
            Resources res = context.getResources();
            // Read data settings from shared preferences, session types 2 and 3 use fixed data settings (2)
            if (sessionType == 2) {
                dataSettings = SettingsMain.DATA_FULL_ECG_AND_RR_INTERVALS;
            } else if (sessionType == 3) {
                dataSettings = SettingsMain.DATA_FULL_ECG_AND_RR_INTERVALS;
            } else {
                dataSettings = SettingsMain.getDataSettings(context);
            }

            // dataSettings is used as an index into the titles array, so an out-of-range value
            // throws here and is caught below, with dataSettings already assigned.
            String[] dataSettingsTitles = res.getStringArray(R.array.pref_list_titles_data_settings);
            Logger.log("SettingsMain: Data Settings - " + dataSettingsTitles[dataSettings]);
            //#endregion
        } catch (Exception e) {
            Logger.log(e);
        }
    }

    public synchronized boolean isConnectionLost() {
        return connectionLost;
    }

    public synchronized void setConnectionLost() {
        connectionLost = true;
    }

    public synchronized boolean isAborted() {
        return isAborted;
    }

    /**
     * What gets cancelled depends on progress. Before a device exists it aborts the pending server
     * connection, and while the device is still initializing it marks the device aborted and tells
     * clients the session is stopping. In every case isAborted is set, which the read loop turns
     * into a SessionCancelledException.
     */
    public synchronized void abort() {
        if (nzDevice == null && liveHandler != null) {
            // no device yet: abort the live server connection
            liveHandler.abortConnection();
        }

        if (!isInitialized && nzDevice != null) {
            // not initialized yet: abort the device which is connecting
            nzDevice.setIsAborted(true);

            // Send disconnecting message if not initialized yet
            if (callback != null)
                callback.sendMessageToClients(SessionService.MSG_SESSION_ENDS_STOPPING, 0, 0);
        }

        isAborted = true;
    }

    public synchronized boolean isFinished() {
        return isFinished;
    }

    /**
     * Requested through the reader callback. The loop converts it into SessionFinshedException,
     * which the outer catch treats as a normal end with no error.
     */
    @Override
    public synchronized void setFinished() {
        isFinished = true;
    }

    public void setAllowSelfSignedCert(boolean isAllowSelfSignedCert) {
        this.isAllowSelfSignedCert = isAllowSelfSignedCert;
    }


    //#region Callbacks from live connection
    @Override
    public void onComplete() {
        setConnectionLost();
    }

    @Override
    public void serverConnectionAttempt(int repeat) {
        if (callback != null) {
            callback.sendMessageToClients(SessionService.MSG_SESSION_CONNECTING_SERVER, repeat, 0);
        }
    }
    //#endregion

    public synchronized void sendState() {
        // resend session state to clients
        if (callback != null) {
            Bundle bnd = new Bundle();
            bnd.putLong("nz_session_start_time", tmStart.getTime());
            callback.sendMessageToClients(SessionService.MSG_SESSION_SET_START_TIME, 0, bnd);
            callback.sendMessageToClients(SessionService.MSG_SESSION_LIVE_STATE, sessionLive ? 1 : 0, 0);
            callback.sendMessageToClients(SessionService.MSG_SESSION_FRAME_RATE, deviceFrameRate, 0);
            callback.sendMessageToClients(SessionService.MSG_SESSION_GRAPH_MODE, graphMode, 0);

            if (liveCallback != null)
                liveCallback.sendLiveDataHistory();

            // The current state is sent last, after the start time, live flag, frame rate, graph
            // mode and live history, so clients end on the latest state.
            callback.sendMessageToClients(sessionState, 0, 0);
        }
    }

    /**
     * Only stored; clients see it on the next sendState.
     */
    public void setGraphMode(int graphMode) {
        this.graphMode = graphMode;
    }

    /**
     * Has an effect only while a live session handler exists.
     */
    public void setLiveDataHistorySize(int liveDataHistorySize) {
        if (liveCallback != null)
            liveCallback.setLiveDataHistorySize(liveDataHistorySize);
    }

    /**
     * Does nothing without a live handler. Each live command failure is logged and swallowed, so
     * callers never see it.
     */
    public synchronized void addSubjectToReader(int subjectId) {
        try {
            if (liveHandler != null)
                liveHandler.addSubjectToReader(subjectId);
        } catch (LiveSessionNotConnectedException ex) {
            Logger.log(ex);
        } catch (LiveSessionSingleThreadException ex) {
            Logger.log(ex);
        } catch (LiveSessionMultiThreadException ex) {
            Logger.log(ex);
        } catch (LiveSessionCommandTimeout ex) {
            Logger.log(ex);
        } catch (SessionCancelledException ex) {
            Logger.log(ex);
        }
    }

    /**
     * Same handling as addSubjectToReader: it does nothing without a handler and only logs
     * failures.
     */
    public synchronized void removeSubjectFromReader(int subjectId) {
        try {
            if (liveHandler != null)
                liveHandler.removeSubjectFromReader(subjectId);
        } catch (LiveSessionNotConnectedException ex) {
            Logger.log(ex);
        } catch (LiveSessionSingleThreadException ex) {
            Logger.log(ex);
        } catch (LiveSessionMultiThreadException ex) {
            Logger.log(ex);
        } catch (LiveSessionCommandTimeout ex) {
            Logger.log(ex);
        } catch (SessionCancelledException ex) {
            Logger.log(ex);
        }
    }

    /**
     * Runs under the task lock. It clears events and device versions, stamps a new start time,
     * computes the expected length and resets the read position, then replaces the file saver. For
     * example, 2 minutes at 100 Hz give dataLength = 2 * 60 * 100 = 12000 samples, and
     * totalPacketsCount is that divided by EcgPacket.PACKET_ECG_SAMPLES_COUNT.
     */
    public void resetData() {
        synchronized (this) {
            sessionEvents = new LinkedList<>();
            deviceFirmwareVersion = 0;    // not initialized, unknown!
            deviceProtocol = 0;        // not initialized, unknown!
            dataProtocol = 0;            // not initialized, unknown!
            tmStart = new Date();
            data = null;

            if (liveCallback != null)
                liveCallback.resetLiveDataCache();

            if (sessionTime > 0) {
                Calendar cal = Calendar.getInstance(Locale.getDefault());
                Date dtEnd = tmStart;
                cal.setTime(dtEnd);
                cal.add(Calendar.MINUTE, sessionTime);
                dataLength = sessionTime * 60 * deviceFrameRate;
                totalPacketsCount = dataLength / EcgPacket.PACKET_ECG_SAMPLES_COUNT;
            } else {
                dataLength = 0;
                totalPacketsCount = 0;
            }

            if (callback != null) {
                callback.sendMessageToClients(SessionService.MSG_SESSION_UPDATE_TIME, -1, -1);
                callback.sendMessageToClients(SessionService.MSG_SESSION_UPDATE_BPM, -1, -1);
            }

            dataIndex = 0;
            // On the first call the reader does not exist yet; on later calls it is moved back to
            // position 0 with the buffer.
            if (dataReader != null)
                dataReader.updatePosition(dataIndex);

            try {
                // Any running saver is interrupted and replaced, so each reset starts a new saver
                // tied to the new tmStart.
                if (dataFileSaverTask != null) {
                    dataFileSaverTask.interrupt();
                    dataFileSaverTask = null;
                }

                // C-plus blocks are always written; raw blocks are added only on a real device
                // with logging enabled at detail level.
                int blockTypes = DataFileBlock.BLOCK_C_PLUS;
                if (!isSimulatorMode && SettingsMain.getEnableLog(context)) {
                    int logLevel = SettingsMain.getLogLevel(context);
                    if (logLevel == Logger.LEVEL_DETAIL)
                        blockTypes |= DataFileBlock.BLOCK_RAW;
                }

                dataFileSaverTask = new DataFileSaverTask(tmStart, context, blockTypes);
                Logger.log("Start raw file saver.");
                dataFileSaverTask.start();
            } catch (Exception e) {
                Logger.log(e);
            }
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        Logger.log("started.");
        Thread.currentThread().setName("Session"); // add some thread name to be able to understand the session thread start and completion
        Logger.log("Application version: " + ProcessException.getApplicationVersion() + ", Thread priority: " + Thread.currentThread().getPriority());

        // Resets these so that an abort arriving during setup is handled as an abort of an
        // uninitialized session.
        isInitialized = false;
        nzDevice = null;

        try {
            try {
                // Device sessions need both a subject and a device; reader sessions (type 4) need
                // neither.
                if (sessionType != 4) {
                    if (subject == null)
                        throw new Exception("Subject info not specified!");

                    if (btDeviceInfo == null)
                        throw new Exception("Device info not specified!");
                }

                // initialize session result properties
                resetData();

                // check session live flag
                sessionLive = NetworkChangeReceiver.isOnline(context);

                // connecting to live server
                if (sessionLive && (sessionType == 2 || sessionType == 3 || sessionType == 4)) {
                    sessionState = SessionService.MSG_SESSION_CONNECTING_SERVER;
                    if (callback != null) {
                        callback.sendMessageToClients(sessionState, 0, 0);
                    }

                    Logger.logd("LiveSession: connecting to server...");
                    // The handler receives this task as well as the client callback, and the
                    // LiveHandler sends its messages through it.
                    liveCallback = new LiveSessionMessageHandler(sessionType == 4, callback, this);
                    liveHandler = new LiveHandler(liveCallback, webSocketLib);
                    liveHandler.setAllowSelfSigned(isAllowSelfSignedCert);
                    liveHandler.connect(false);
                    // check that connection is opened
                    if (!liveHandler.isConnected()) {
                        // connection failed!
                        // disable live session flag
                        sessionLive = false;
                        // reset callback and handler
                        liveCallback = null;
                        liveHandler = null;
                    }
                } else {
                    // disable live session flag
                    sessionLive = false;
                    // reset callback and handler
                    liveCallback = null;
                    liveHandler = null;
                }

                // send session live flag and session frame rate to clients
                if (callback != null) {
                    callback.sendMessageToClients(SessionService.MSG_SESSION_LIVE_STATE, sessionLive ? 1 : 0, 0);
                    callback.sendMessageToClients(SessionService.MSG_SESSION_FRAME_RATE, deviceFrameRate, 0);
                }

                if (sessionType == 4 && !sessionLive) {
                    // reader can't work without connection to server
                    throw new LiveSessionNotConnectedException();
                }

                //#region #SessionType
                if (sessionType != 4) {
                    Logger.log(String.format("Subject - %s (%d)", subject.getName(), subject.getSubjectId()));

                    // Connecting message
                    sessionState = SessionService.MSG_SESSION_CONNECTING_DEVICE;
                    if (callback != null)
                        callback.sendMessageToClients(sessionState, 0, 0);

                    // initialize bluetooth device or simulator
                    if (isSimulatorMode)
                        nzDevice = new NzSimulatorDevice(this.context);
                    else
                        nzDevice = new NzBluetoothDevice(this.btDeviceInfo);

                    nzDevice.setDeviceFrameRate(deviceFrameRate);
                    nzDevice.setHighPassFilter(highPassFilter);
                    boolean isTurnOffDevice = SettingsMain.getTurnOffDevice(context);
                    Logger.log("SettingsMain: IsTurnOffDevice - " + isTurnOffDevice);
                    nzDevice.setIsTurnOffDevice(isTurnOffDevice);
                    nzDevice.connect();

                    // Send init message
                    sessionState = SessionService.MSG_SESSION_CALIBRATING;
                    if (callback != null)
                        callback.sendMessageToClients(sessionState, 0, 0);

                    // initialize session with bluetooth device
                    nzDevice.initSession();
                } else {
                    Logger.log(String.format("Subjects - %s", subjectsList != null ? TextUtils.join(",", subjectsList) : "<null>"));
                }
                //#endregion

                int realDataLength = 0;
                int countPacket = 0;

                try {
                    //#region Initializing state
                    if (nzDevice != null) {
                        // get real packet length from device
                        packetLength = nzDevice.getPacketLength();
                        deviceFirmwareVersion = nzDevice.getDeviceFirmwareVersion();
                        deviceProtocol = nzDevice.getDeviceProtocol();
                        dataProtocol = nzDevice.getDataProtocol();
                        protocolHi = nzDevice.getProtocolHi();
                        protocolLow = nzDevice.getProtocolLow();

                        // setup or calculate new data array size, based on data length or max length
                        int maxBufferLength = (deviceFrameRate * 20); // 20 seconds
                        realDataLength = (dataLength / EcgPacket.PACKET_ECG_SAMPLES_COUNT) * packetLength;
                        int newDataLength = (dataLength <= maxBufferLength && dataLength != 0) ? dataLength : maxBufferLength;
                        data = new byte[(newDataLength / EcgPacket.PACKET_ECG_SAMPLES_COUNT) * packetLength];
                        Logger.log("maxBufferLength: " + maxBufferLength + ", realDataLength: " + realDataLength + ", data.length: " + data.length);

                        // start reader thread
                        dataReader = new SessionDataReaderThread(data, packetLength, deviceFrameRate, dataSettings, sessionTime, tmStart, protocolLow, protocolHi, totalPacketsCount, realDataLength);

                        // set thread properties
                        dataReader.setSimulatorMode(isSimulatorMode);
                        dataReader.setReaderCallback(this);
                        dataReader.setSessionCallback(callback);
                        dataReader.setLiveSessionMessageHandler(liveCallback);
                        dataReader.setDataFileSaverTask(dataFileSaverTask);

                        dataReader.start();
                    }
                    //#endregion

                    //#region Live Session
                    // initialize session start time
                    tmStart = new Date();

                    // Reader sessions send a reader init. Device sessions send either a fresh init
                    // with subject, start time, frame rate and type name, or a re-init when
                    // restarting.
                    if (sessionLive && liveHandler != null && liveHandler.isConnected()) {
                        TextMessageResult res;

                        if (sessionType == 4) {
                            res = liveHandler.sendSessionInitReader();
                        } else {
                            if (!isReconnect) {
                                // send websocket message with session init command and parameters
                                res = liveHandler.sendSessionInit((int) subject.getSubjectId(), tmStart, deviceFrameRate, "D", WcfHandler.getInstance().getSessionTypeName(sessionType));
                            } else {
                                res = liveHandler.sendSessionReInit((int) subject.getSubjectId());
                            }
                        }
                        Logger.logd(String.format("Live init: cmd - %s, success - %b, message - %s", res.getCmd(), res.isOk(), res.getMessage()));

                        if (res.isErr()) {
                            String errMessage = res.getMessage();
                            // An invalid-credentials reply gets its own exception type; any other
                            // error reply carries the full result.
                            if (errMessage != null && "UsernameOrPasswordInvalid".equals(errMessage)) {
                                throw new UsernameOrPasswordInvalidException();
                            } else {
                                throw new LiveSessionCommandErrorException(res);
                            }
                        }
                    }
                    //#endregion

                    createNotification();

                    // Reader sessions have no first data packet to wait for, so START is sent at
                    // once. Every stream already subscribed on the server is then announced to
                    // clients as an added subject.
                    if (sessionType == 4 && callback != null) {
                        sessionState = SessionService.MSG_SESSION_START;
                        callback.sendMessageToClients(sessionState, 0, 0);

                        // for each available stream send Subject Add if it is subscribed
                        GetAvailableStreamsResult requestResult = WcfHandler.getInstance().getAvailableStreams();
                        if (requestResult.isSuccess()) {
                            List<LiveStream> streams = requestResult.getAvailableStreams();
                            for (LiveStream stream : streams) {
                                if (stream.isSubscribed()) {
                                    Bundle data = new Bundle();
                                    data.putSerializable("nz_live_subject", stream);
                                    callback.sendMessageToClients(SessionService.MSG_SESSION_ADD_SUBJECT_TO_READER, 1, data);
                                }
                            }
                        }
                    }

                    // From here on abort() only sets the flag, and the loop below turns it into a
                    // cancellation.
                    isInitialized = true;

                    //#region Reading state
                    while (dataIndex < realDataLength || realDataLength == 0) {
                        // Checked in this order on every pass, so an abort wins over a finish
                        // request or a lost connection. The cancellation carries the packet count
                        // the reader has processed so far.
                        if (isAborted())
                            throw new SessionCancelledException(dataReader != null ? dataReader.getSessionPacketsCount() : 0, deviceFrameRate);

                        if (isFinished())
                            throw new SessionFinshedException("");

                        if (isConnectionLost())
                            throw new LiveSessionNotConnectedException();

                        if (sessionType == 4) {
                            // only connection state is observed in reader mode
                            Thread.sleep(500);
                        } else {
                            int cnt = -1;

                            // Wraps the total byte position into the circular buffer, and the read
                            // is capped at the buffer end so it never wraps. For example, with a
                            // 1400-byte buffer and dataIndex 2100, it writes at offset 700 and
                            // reads at most 700 bytes.
                            int realDataIndex = dataIndex % data.length;

                            try {
                                cnt = nzDevice.read(data, realDataIndex, data.length - realDataIndex);
                                // START is sent on the first read that returns bytes.
                                if (dataIndex == 0 && cnt > 0 && callback != null) {
                                    sessionState = SessionService.MSG_SESSION_START;
                                    callback.sendMessageToClients(sessionState, 0, 0);
                                }
                            } catch (IOException e) {
                                Logger.log(e);
                            }

                            if (cnt == -1)
                                throw new Exception("Unexpected end of stream!");

                            Logger.logd("dataIndex: " + dataIndex + ", realDataIndex: " + realDataIndex + ", cnt: " + cnt);

                            // Under the lock because addEvent and resetData read or write
                            // dataIndex from other threads.
                            synchronized (this) {
                                dataIndex += cnt;
                                dataReader.updatePosition(dataIndex);
                            }

                            // Each time a read fills the buffer to its end, the whole buffer is
                            // queued as block countPacket, starting at byte offset data.length *
                            // countPacket of the stream.
                            if (dataFileSaverTask != null && realDataIndex + cnt == data.length) {
                                // save raw data to the file
                                dataFileSaverTask.addRawBlockToQueue(countPacket, data.length * countPacket, data);
                                countPacket++;
                            }
                        }
                    }
                    //#endregion
                } finally {
                    // Runs after a normal end and after any exception from setup or the loop.
                    Logger.log("Read ended, dataIndex - " + dataIndex);

                    // mark read thread as finished
                    if (dataReader != null) {
                        // Waits only when neither the task nor the reader was aborted. It polls
                        // every 500 ms with no time limit until the reader has processed the last
                        // data.
                        if (!isAborted() && !dataReader.isAborted()) {
                            // right after end of read action data processing can still be in progress, check it here
                            while (dataReader.isDataProcessing()) {
                                Logger.log("Wait for DataReaderThread to finish data processing...");
                                Thread.sleep(500);
                            }
                        }

                        dataReader.abort();
                    }

                    //#region Disconnecting state
                    try {
                        sessionState = SessionService.MSG_SESSION_ENDS_STOPPING;
                        // The stopping message is sent only when a device existed, because abort()
                        // already sends it for a session that is still connecting.
                        if (callback != null && nzDevice != null)
                            callback.sendMessageToClients(sessionState, 0, 0);

                        // release bluetooth device
                        try {
                            if (nzDevice != null) {
                                nzDevice.endSession();
                            }
                        } catch (IOException e) {
                            Logger.log(e);
                        }

                        //#region Live Session
                        try {
                            // Sends the reader or writer close command; an error reply is thrown
                            // and then only logged.
                            if (liveHandler != null && liveHandler.isConnected()) {
                                // close current live session
                                TextMessageResult res;
                                if (sessionType == 4) {
                                    res = liveHandler.sendSessionCloseReader();
                                } else {
                                    res = liveHandler.sendSessionCloseWriter();
                                }
                                Logger.logd(String.format("Live close: cmd - %s, success - %b, message - %s", res.getCmd(), res.isOk(), res.getMessage()));

                                if (res.isErr()) {
                                    throw new LiveSessionCommandErrorException(res);
                                }
                            }
                        } catch (Exception e) {
                            Logger.log(e);
                        }
                        //#endregion

                        try {
                            // The bytes after the last full-buffer block are queued as the final
                            // block. With a 1400-byte buffer and dataIndex 2100, that is 700
                            // bytes; when dataIndex is an exact multiple of the buffer length, the
                            // block is empty.
                            if (dataFileSaverTask != null && data != null) {
                                // save raw data remainder to the file
                                int realDataIndex = (dataIndex % data.length);
                                byte[] remData = Arrays.copyOf(data, realDataIndex);
                                dataFileSaverTask.addRawBlockToQueue(countPacket, data.length * countPacket, remData);

                                Logger.log("Stop raw file saver.");
                                // stop file saver task, wait for complete logs writing
                                dataFileSaverTask.setFinished();

                                // Only on a real device outside reader mode with detail logging,
                                // it waits up to 10 × 500 ms = 5 s for the saver. Then, if the
                                // C-plus file exists, it copies it to external storage, even when
                                // the saver is still running.
                                if (!isSimulatorMode && sessionType != 4 && SettingsMain.getEnableLog(context)) {
                                    int logLevel = SettingsMain.getLogLevel(context);
                                    if (logLevel == Logger.LEVEL_DETAIL) {
                                        // wait not more than 5 sec to export data file
                                        try {
                                            for (int i = 0; i < 10; i++) {
                                                if (dataFileSaverTask.isRunning()) {
                                                    Thread.sleep(500);
                                                } else {
                                                    break;
                                                }
                                            }
                                        } catch (InterruptedException e) {
                                            Logger.log(e);
                                        }

                                        String cplusFilenameInternal = dataFileSaverTask.getCplusFileName();
                                        File cplusFileInternal = new File(cplusFilenameInternal);
                                        if (cplusFileInternal.exists()) {
                                            String cplusFilenameExternal = Logger.getFullPathForExternalStorage(DATA_FILE_FORMAT_CPLUS_BIN, tmStart);
                                            DataSaver.copy(cplusFileInternal, new File(cplusFilenameExternal));
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Logger.log(e);
                        }
                    } catch (Exception e) {
                        Logger.log(e);
                    } finally {
                        // STOPPED is sent on every path through the disconnect phase.
                        sessionState = SessionService.MSG_SESSION_ENDS_STOPPED;
                        if (callback != null)
                            callback.sendMessageToClients(sessionState, 0, 0);
                    }
                    //#endregion
                }
            } catch (Exception e) {
                Logger.log("Read aborted, dataIndex - " + dataIndex);
                Logger.log(e);

                if (SessionFinshedException.class.isInstance(e)) {
                    error = null;
                } else {
                    error = e;
                }
            }
        } finally {
            // Runs on every path and releases the notification, device and live connection even
            // when setup failed early.
            closeNotification();

            //#region Releasing NzDevice
            try {
                if (nzDevice != null)
                    nzDevice.close();
            } catch (Exception e) {
                Logger.log(e);
            }
            nzDevice = null;
            //#endregion

            //#region Live Session
            try {
                if (liveHandler != null && liveHandler.isConnected())
                    // close current live session
                    liveHandler.close();
            } catch (Exception e) {
                Logger.log(e);
            }
            liveHandler = null;
            //#endregion

            //#region Reset state
            long lastSessionEndTime = new Date().getTime();
            SettingsMain.setLastSessionEndTime(context, lastSessionEndTime);
            //#endregion

            int receivedDataLen = 0;

            // The packet count stays 0 when no reader was started, as in type 4 or when setup
            // failed.
            if (dataReader != null)
                receivedDataLen = dataReader.getSessionPacketsCount();

            //#region Endrecording
            Bundle data = new Bundle();
            // Sends 0 when the session never got a start time.
            data.putLong("nz_tm_start", tmStart != null ? tmStart.getTime() : 0);

            if (error == null) {
                if (callback != null)
                    callback.sendMessageToClients(SessionService.MSG_SESSION_ENDS, 0, data);
            } else {
                if (callback != null) {
                    data.putSerializable("nz_error", error);
                    // Lets clients tell an error before any data arrived from one during
                    // recording.
                    data.putBoolean("nz_error_data_empty", receivedDataLen == 0);
                    data.putInt("nz_session_type", sessionType);
                    data.putBoolean("nz_session_live", sessionLive);

                    callback.sendMessageToClients(SessionService.MSG_SESSION_ERROR, 0, data);
                }
            }
            //#endregion

            Logger.log("Session finished at: " + new Date());
            Logger.log("Data received: " + receivedDataLen + " packets");

            if (callback != null) {
                SessionTaskData res = new SessionTaskData(btDeviceInfo, subject, tmStart, deviceFrameRate, sessionType, sessionLive, highPassFilter, dataSettings, dataFileSaverTask != null ? dataFileSaverTask.getCplusFileName() : null, new ArrayList<>());

                // An abort is always reported as a cancellation: a null error or a different error
                // is replaced, so onTaskEnded reports failure with SessionCancelledException.
                if (isAborted() && (error == null || !SessionCancelledException.class.isInstance(error)))
                    error = new SessionCancelledException("");

                callback.onTaskEnded(error == null, res, error);

                // A lost live connection, including a type 4 start while offline, asks clients to
                // reconnect after the task result has been delivered.
                if (error instanceof LiveSessionNotConnectedException) {
                    callback.sendMessageToClients(SessionService.MSG_SESSION_RECONNECT, 0, data);
                }
            }

            // In debuggable builds it blocks, checking every second, until the logger queue is
            // empty, so the session's log lines end up in the file before it is rotated.
            if (Logger.getInstance().isDebuggable()) {
                // wait until logger queue inside thread will be emptied
                while (!Logger.isQueueEmpty()) {
                    try {
                        Logger.log("Logger queue is not empty, sleeping 1 sec...");
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Logger.log(e);
                    }
                }
            }

            // rotate log file
            Logger.rotateLog(tmStart);
        }

        return null;
    }

    /**
     * tmTotal is in milliseconds: dataLength samples * 1000 / frame rate. For example, 12000 *
     * 1000 / 100 = 120000 ms, which shows as "02:00"; for an unlimited session it is 0.
     */
    private void createNotification() {
        Logger.log("Session started at: " + tmStart);

        int tmTotal = (dataLength * 1000) / deviceFrameRate;

        Resources res = this.context.getResources();

        // create action for notifications
        Intent detailsIntent = new Intent(this.context, Record.class);
        detailsIntent.putExtra("session_type", sessionType);

        if (sessionType != 4) {
            detailsIntent.putExtra("deviceAddress", btDeviceInfo);
            detailsIntent.putExtra("subject", subject);
        } else {
            detailsIntent.putExtra("subjects_list", subjectsList);
        }

        PendingIntent pIntent = PendingIntent.getActivity(this.context, 1000, detailsIntent, Intent.FLAG_ACTIVITY_NEW_TASK);

        String title = "";

        // Both branches fill their template with the subject's name, or with the joined stream
        // list when there is no subject, as in type 4.
        if (sessionType == 4) {
            String tmpl = res.getString(R.string.record_reading);
            title = String.format(tmpl, subject != null ? subject.getName() : TextUtils.join(",", subjectsList));
        } else {
            String tmpl = res.getString(R.string.record_recording);
            title = String.format(tmpl, subject != null ? subject.getName() : TextUtils.join(",", subjectsList));
        }

        // create notify with action
        NotifyBuilder notifyNode = (NotifyBuilder) notifyManager.createNotify(title, "")
                .setContentIntent(pIntent);

        // Kept so later progress, text and close calls reach this notification.
        notifyId = notifyNode.getNotifyId();

        notifyUpdateProgress(100, 0, false);
        // An unlimited session uses the elapsed-time template; with tmTotal 0 its label starts as
        // "-".
        notifyUpdateTimeLabel(tmTotal, (sessionTime == 0));
        notifyShow();
    }

    private void closeNotification() {
        if (notifyId > 0)
            notifyManager.close(notifyId);
    }

    /**
     * Records the current byte position as an event only after the reader exists, reading has
     * started and the reader has processed at least one packet. In any other state the call is
     * ignored.
     */
    public void addEvent() {
        synchronized (this) {

            if (dataReader == null)
                return;

            int receivedDataLen = dataReader.getSessionPacketsCount();

            if (sessionEvents != null && dataIndex > 0 && receivedDataLen > 0) {
                sessionEvents.add(Integer.valueOf(dataIndex));
            }
        }
    }

    /**
     * Peeks at the oldest event without removing it, and returns 0 when the queue is empty.
     */
    @Override
    public int getTopEventIndex() {
        synchronized (this) {
            return (sessionEvents != null && sessionEvents.size() > 0) ? sessionEvents.element().intValue() : 0;
        }
    }

    /**
     * Drops the oldest event if there is one; the reader pairs it with getTopEventIndex.
     */
    @Override
    public void removeTopEventIndex() {
        synchronized (this) {
            if (sessionEvents != null && sessionEvents.size() > 0) {
                sessionEvents.remove();
            }
        }
    }

    @Override
    public int getEventsCount() {
        synchronized (this) {
            return (sessionEvents != null) ? sessionEvents.size() : 0;
        }
    }

    /**
     * False once the handler is dropped, as happens after a failed connect or at cleanup.
     */
    @Override
    public boolean isLiveSession() {
        return sessionLive && liveHandler != null;
    }

    /**
     * Send failures are only logged, so the reader thread keeps running if live sending fails.
     */
    @Override
    public void sendLiveData(byte[] buf) {
        try {
            if (liveHandler != null)
                liveHandler.sendData(buf);
        } catch (Exception ex) {
            Logger.log(ex);
        }
    }


    /**
     * Tells clients first, then removes only the first stream in the list whose id matches.
     */
    @Override
    public void subjectClosed(int id) {
        if (callback != null) {
            callback.sendMessageToClients(SessionService.MSG_SESSION_LIVE_SUBJECT_CLOSE, id, 0);
        }

        if (subjectsList != null) {
            for (int i = 0; i < subjectsList.size(); i++) {
                LiveStream subject = subjectsList.get(i);
                if (subject.getSubjectId() == id) {
                    subjectsList.remove(i);
                    break;
                }
            }
        }
    }

    /**
     * All notification calls use notifyId, which is 0 until createNotification has run.
     */
    @Override
    public void notifyUpdateProgress(int max, int progress, boolean indeterminate) {
        notifyManager.setProgress(notifyId, max, progress, indeterminate);
    }

    @Override
    public void notifyUpdateText(String text) {
        notifyManager.setText(notifyId, text);
    }

    @Override
    public void notifyShow() {
        notifyManager.show(notifyId);
    }

    @Override
    public void notifyUpdateTimeLabel(long tm, boolean isInfinite) {
        String tmLabel = getRemainingTimeLabel(tm);
        Resources res = context.getResources();

        String tmLabelTmpl = res.getString(isInfinite ? R.string.notify_time_elapse : R.string.notify_time_remain);

        notifyUpdateText(String.format(tmLabelTmpl, tmLabel));
    }

    /**
     * Formats milliseconds as minutes:seconds. For example, 125000 ms gives 2 minutes and 125 -
     * 120 = 5 seconds, shown as "02:05". Minutes are not capped at 59, so 3600000 ms gives
     * "60:00". Zero or negative input gives "-".
     */
    public static String getRemainingTimeLabel(long tm) {
        String tmLabel = "-";

        if (tm > 0) {
            long minutes = TimeUnit.MILLISECONDS.toMinutes(tm);
            long seconds = TimeUnit.MILLISECONDS.toSeconds(tm) - (minutes * 60);
            tmLabel = String.format("%02d:%02d", minutes, seconds);
        }

        return tmLabel;
    }

    /**
     * True only for type 1 sessions with a 1 Hz high-pass filter and firmware version 1160. The
     * firmware version is 0 until it is read from the device after initSession.
     */
    @Override
    public boolean isNeedRrAbsoluteCorrection() {
        return (sessionType == 1 && highPassFilter == 1 && deviceFirmwareVersion == 1160);
    }

    /**
     * A fixed value, which the reader applies when isNeedRrAbsoluteCorrection returns true.
     */
    @Override
    public int getRrAbsoluteCorrection() {
        return -38;
    }
}
