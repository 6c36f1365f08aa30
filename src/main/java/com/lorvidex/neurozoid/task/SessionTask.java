/*
 * Runs one ECG session on an AsyncTask background thread. The constructor turns the launch Bundle
 * and app settings into frame rate, packet length, duration, filter and device commands.
 * doInBackground may open a live server connection, then connects to the Bluetooth device or a
 * simulator file and streams packet bytes into a fixed ring buffer that it shares with a
 * SessionDataReaderThread; the reader is told each new byte position and calls back through the
 * SessionDataReaderCallback methods here. Abort, finish and connection-lost flags, the event queue
 * and the byte counter are shared across threads under this object's monitor. resetData must run
 * before the reader and file saver start, and on exit the task stops the device, flushes the last
 * partial buffer, closes the streams and reports the outcome through SessionTaskCallback.
 */
package com.lorvidex.neurozoid.task;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.text.TextUtils;

import com.lorvidex.neurozoid.R;
import com.lorvidex.neurozoid.activity.Record;
import com.lorvidex.neurozoid.activity.SettingsMain;
import com.lorvidex.neurozoid.backend.LiveHandler;
import com.lorvidex.neurozoid.backend.LiveSessionMessageHandler;
import com.lorvidex.neurozoid.backend.WcfHandler;
import com.lorvidex.neurozoid.callback.SessionDataReaderCallback;
import com.lorvidex.neurozoid.callback.SessionTaskCallback;
import com.lorvidex.neurozoid.data.BluetoothDeviceInfo;
import com.lorvidex.neurozoid.data.DataFileBlock;
import com.lorvidex.neurozoid.data.EcgPacket;
import com.lorvidex.neurozoid.data.LiveStream;
import com.lorvidex.neurozoid.data.SessionTaskData;
import com.lorvidex.neurozoid.data.Subject;
import com.lorvidex.neurozoid.device.NzBluetoothDevice;
import com.lorvidex.neurozoid.exception.LiveSessionCommandTimeout;
import com.lorvidex.neurozoid.exception.LiveSessionMultiThreadException;
import com.lorvidex.neurozoid.exception.LiveSessionNotConnectedException;
import com.lorvidex.neurozoid.exception.LiveSessionSingleThreadException;
import com.lorvidex.neurozoid.exception.SessionCancelledException;
import com.lorvidex.neurozoid.exception.SessionFinshedException;
import com.lorvidex.neurozoid.receiver.NetworkChangeReceiver;
import com.lorvidex.neurozoid.service.SessionService;
import com.lorvidex.neurozoid.simulator.SimulatorInputStream;
import com.lorvidex.neurozoid.util.DataSaver;
import com.lorvidex.neurozoid.util.Logger;
import com.lorvidex.neurozoid.util.NotifyBuilder;
import com.lorvidex.neurozoid.util.NotifyManager;
import com.lorvidex.neurozoid.util.ProcessException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class SessionTask extends AsyncTask<Void, Void, Void>
                         implements SessionDataReaderCallback {

    public static final int SESSION_MIN_LENGTH = 30;
    public static final int BPM_LEVEL = 728;
    public static final int MAX_VALUE = 2184;

    /**
     * Default live-socket library; the constructor replaces it when the Bundle carries
     * "web_socket_lib", and doInBackground passes it to LiveHandler.
     */
    private int webSocketLib = LiveHandler.WEB_SOCKET_LIB_KOUSH;

    private int deviceFrameRate = 1000;                         // frame rate in Hz
    /**
     * Zero means the read loop has no byte target and runs until it is aborted, finished or loses
     * its connection; resetData turns this value into dataLength and totalPacketsCount.
     */
    private int sessionTime = 2;                                // in minutes (0 = infinite)
    private int dataSettings = 2;
    /**
     * Only the values 1 and 10 send a filter command to the device in doInBackground; any other
     * value from settings sends neither command.
     */
    private int highPassFilter = 1;                             // in Hz
    private boolean isTurnOffDevice = false;                    // Need to turn off the device after session is finished

    /**
     * Bytes per device packet at the chosen frame rate. The constructor sets 64, 70, 76 or 94 for
     * 1000, 500, 250 or 100 Hz, and it sizes both the ring buffer and the simulator stream.
     */
    private int packetLength = 70;                              // packet length in bytes
    /**
     * Protocol range handed to the reader thread. The device path recomputes protocolHi from the
     * reported protocol; in simulator mode the defaults 0x00 to 0x08 are kept.
     */
    private byte protocolLow = 0x00;                            // Min. Protocol Version to be used in code (high and low values)
    private byte protocolHi = 0x08;                             // Max. Protocol Version to be used in code (high and low values)

    /**
     * Frame-rate commands sent to the device before the start command; null when the frame rate
     * matches no case in the constructor's switch.
     */
    private String[] commandsToSend = null;
    private BluetoothDeviceInfo btDeviceInfo = null;
    private Subject subject = null;
    private ArrayList<LiveStream> subjectsList = new ArrayList<LiveStream>();

    public static final String DATA_FILE_RAW                  = "raw.dat";
    public static final String DATA_FILE_FORMAT_C_BIN         = "formatC.dat";
    public static final String DATA_FILE_FORMAT_C_TXT         = "formatC.txt";
    public static final String DATA_FILE_FORMAT_CPLUS_BIN     = "formatCPlus.dat";

    private Date tmStart;
    private boolean isSimulatorMode = false;
    private Exception error = null;
    /**
     * FIFO of absolute byte positions at which addEvent marked an event; the reader consumes it
     * through getTopEventIndex and removeTopEventIndex, and resetData replaces it with an empty
     * queue.
     */
    private Queue<Integer> sessionEvents = new LinkedList<Integer>();

    /**
     * Ring buffer for raw packet bytes, allocated in doInBackground and shared with the reader
     * thread; resetData sets it to null.
     */
    private byte[] data = null;
    /**
     * Session length in samples, not bytes: sessionTime * 60 * deviceFrameRate, or 0 for an
     * open-ended session.
     */
    private int dataLength = 0;
    private int totalPacketsCount = 0;
    /**
     * Absolute count of bytes received since resetData, never wrapped; the position inside the
     * buffer is dataIndex % data.length. It is updated under this object's lock and forwarded to
     * the reader.
     */
    private int dataIndex = 0;
    private int deviceFirmwareVersion = 0;
    private int deviceProtocol = 0;
    private int dataProtocol = 0;
    private SessionDataReaderThread dataReader = null;
    private DataFileSaverTask dataFileSaverTask = null;

    private boolean isNoEcgFromDevice = false;

    private int sessionType = 1;
    private boolean sessionLive = false;
    /**
     * Last progress message sent to clients; sendState replays it so a client that asks later
     * receives the current step.
     */
    private int sessionState = SessionService.MSG_SESSION_CONNECTING_DEVICE;

    // Live Data - Graph mode
    private int graphMode = 1;

    private LiveHandler socketClient = null;
    private LiveSessionMessageHandler liveCallback = null;

    private NotifyManager notifyManager;
    private int notifyId = 0;

    private Context context = null;

    // SessionTask callback
    private SessionTaskCallback callback = null;

    // Flag used to determine if need to stop session
    private boolean isAborted = false;
    private boolean connectionLost = false;
    private boolean isFinished = false;

    public static final int MSG_READ_START = 1;
    public static final int MSG_READ_STOP = 2;
    public static final int MSG_READ_DATA_RECEIVED = 3;

    /**
     * Standard Serial Port Profile UUID; the RFCOMM socket is created with it.
     */
    private static final String BT_UUID = "00001101-0000-1000-8000-00805f9b34fb";


    /**
     * Reads the session type first because types 1 to 3 fix some settings, while other types read
     * them from preferences. Any exception from settings or resources is logged and construction
     * still completes, so the fields assigned before the failure keep their new values and the
     * rest keep their defaults.
     */
    public SessionTask(Bundle data, SessionService context, SessionTaskCallback callback){

         super();

        notifyManager = NotifyManager.getInstance();

        sessionType = data.getInt("session_type");

        // BT device and subject exist only for non-reader sessions
        if (sessionType != 4){
            btDeviceInfo = (BluetoothDeviceInfo) data.getSerializable("deviceAddress");
            subject = (Subject) data.getSerializable("subject");
        }

        this.callback = callback;
        this.context = context;

        if (data.containsKey("web_socket_lib")){
            this.webSocketLib = data.getInt("web_socket_lib");
        }

        try {

            // Starts a fresh log before the settings are logged; doInBackground rotates again at
            // the end using the session start time.
            Logger.rotateLog();

            isSimulatorMode = SettingsMain.getSimulatorEnabled(this.context);
            Logger.log("Simulator mode - " + isSimulatorMode);
            // Types 1, 2 and 3 always run at 100 Hz; only type 4, or an unknown type that is later
            // normalised to 1, takes the frame rate from settings.
            if (sessionType == 2 || sessionType == 3 || sessionType == 1) {
                deviceFrameRate = 100;
            } else {
                deviceFrameRate = SettingsMain.getFrameRate(context);
            }


            Logger.log("SettingsMain: FrameRate - " + deviceFrameRate + " Hz");

            // A rate outside these four cases keeps packetLength at 70 and commandsToSend at null,
            // so no frame-rate command reaches the device.
            switch (deviceFrameRate){
                case 1000: {
                    packetLength = 64;
                    commandsToSend = new String[]{ "wbafs1", "wbaas3" };
                } break;
                case 500: {
                    packetLength = 70;
                    commandsToSend = new String[]{ "wbafs2" };
                } break;
                case 250: {
                    packetLength = 76;
                    commandsToSend = new String[]{ "wbafs4" };
                } break;
                case 100: {
                    packetLength = 94;
                    commandsToSend = new String[]{ "wbafst" };
                } break;
            }

            // Live session will be enabled or not?
            sessionLive = NetworkChangeReceiver.isOnline(context);

            // Any type other than 1 to 4 becomes 1 here, after the frame-rate choice above was
            // already made for the original value.
            if (sessionType != 1 &&
                sessionType != 3 &&
                sessionType != 4 &&
                sessionType != 2) {
                sessionType = 1;
            }

            Logger.log("SesstionType - " + WcfHandler.getInstance().getSessionTypeName(sessionType));

            // Types 2 and 4 run without a time limit; type 1 takes its minutes from the
            // fatigue-time setting and type 3 from the recovery-time setting. An unknown type,
            // already normalised to 1, also uses the fatigue setting.
            if (this.sessionType == 2 ||
                this.sessionType == 4){
                this.sessionTime = 0;
            }else if (this.sessionType == 1){
                this.sessionTime = SettingsMain.getFatigueSessionTime(context);
            }else if (this.sessionType == 3){
                this.sessionTime = SettingsMain.getRecoverySessionTime(context);
            }
            Logger.log("SettingsMain: SessionTime - " + (sessionTime > 0 ? sessionTime + " mins" : "Infinite"));


            if (this.sessionType == 2){
                this.highPassFilter = 10;
            }else {
                this.highPassFilter = SettingsMain.getHighPassFilter(context);
            }
            Logger.log("SettingsMain: HighPass Filter - " + this.highPassFilter + " Hz");

            this.isTurnOffDevice = SettingsMain.getTurnOffDevice(context);
            Logger.log("SettingsMain: IsTurnOffDevice - " + this.isTurnOffDevice);

            Resources res = context.getResources();

            // Types 2 and 3 always record full ECG with RR intervals; other types use the data
            // setting, which also indexes the titles array below, so an out-of-range value throws
            // there and is only logged.
            if (this.sessionType == 2){
                dataSettings = SettingsMain.DATA_FULL_ECG_AND_RR_INTERVALS;
            }else if (this.sessionType == 3){
                dataSettings = SettingsMain.DATA_FULL_ECG_AND_RR_INTERVALS;
            }else {
                dataSettings = SettingsMain.getDataSettings(context);
            }
            String[] dataSettingsTitles = res.getStringArray(R.array.pref_list_titles_data_settings);
            Logger.log("SettingsMain: Data Settings - " + dataSettingsTitles[dataSettings]);

        }catch (Exception ex){
            Logger.log(ex);
        }
    }

    public synchronized boolean isConnectionLost(){
        return connectionLost;
    }

    public synchronized void setConnectionLost(){
        connectionLost = true;
    }

    public synchronized boolean isAborted(){
        return isAborted;
    }

    public synchronized void abort(){
        isAborted = true;
    }

    public synchronized boolean isFinished(){
        return isFinished;
    }

    @Override
    public synchronized void setFinished(){
        isFinished = true;
    }

    @Override
    public void onComplete() {
        // The reader signals completion by marking the connection as lost, which makes the read
        // loop throw LiveSessionNotConnectedException at its next check.
        setConnectionLost();
    }

    @Override
    public void serverConnectionAttempt(int i){
        // Forwards the reader's server reconnect attempt number to clients as a connecting-server
        // progress message.
        if (callback != null) {
            callback.sendMessageToClients(SessionService.MSG_SESSION_CONNECTING_SERVER, i, 0);
        }
    }

    /**
     * Replays the full current state to clients in one call: live flag, frame rate, graph mode,
     * cached live history when a live handler exists, and last the progress state. It does nothing
     * when no callback is set.
     */
    public synchronized void sendState(){
        if (callback != null) {
            // send live session connection info
            callback.sendMessageToClients(SessionService.MSG_SESSION_LIVE_STATE, sessionLive ? 1 : 0, 0);

            // send current frame rate
            callback.sendMessageToClients(SessionService.MSG_SESSION_FRAME_RATE, deviceFrameRate, 0);

            // send graphic mode
            callback.sendMessageToClients(SessionService.MSG_SESSION_GRAPH_MODE, graphMode, 0);

            // send live data graph
            if (liveCallback != null){
                liveCallback.sendLiveDataHistory();
            }

            // send current progress state
            callback.sendMessageToClients(sessionState, 0, 0);
        }
    }

    public void setGraphMode(int mode){
        this.graphMode = mode;
    }

    /**
     * Has effect only once doInBackground has created the live handler; before that, or without a
     * live session, the size is dropped.
     */
    public void setLiveDataHistorySize(int seconds){
        if (liveCallback != null){
            liveCallback.setLiveDataHistorySize(seconds);
        }
    }

    // Send request to server to get live data for subject
    // in use only for sessionType Live or SessionTask Reader
    public synchronized void addSubjectToReader(int subjectId){
        // Does nothing when no live socket exists. Every listed live-session failure is only
        // logged, so a caller cannot tell whether the subject was added.
        try {
            if (socketClient != null){
                socketClient.addSubjectToReader(subjectId);
            }
        }catch (LiveSessionNotConnectedException e) {
            Logger.log(e);
        }catch (LiveSessionSingleThreadException e) {
            Logger.log(e);
        }catch (LiveSessionMultiThreadException e) {
            Logger.log(e);
        }catch (LiveSessionCommandTimeout e) {
            Logger.log(e);
        }catch (SessionCancelledException e) {
            Logger.log(e);
        }
    }

    // Send request to server to stop getting live data for subject
    public synchronized void removeSubjectFromReader(int subjectId){
        // Mirrors addSubjectToReader: no socket means no request, and each listed failure is only
        // logged.
        try {
            if (socketClient != null){
                socketClient.removeSubjectFromReader(subjectId);
            }
        }catch (LiveSessionNotConnectedException e) {
            Logger.log(e);
        }catch (LiveSessionSingleThreadException e) {
            Logger.log(e);
        }catch (LiveSessionMultiThreadException e) {
            Logger.log(e);
        }catch (LiveSessionCommandTimeout e) {
            Logger.log(e);
        }catch (SessionCancelledException e) {
            Logger.log(e);
        }
    }

    /**
     * Puts the session back to its start state under this object's lock, so a concurrent addEvent
     * or read-loop update cannot mix old and new positions. It sets tmStart, recomputes the sample
     * and packet targets from sessionTime, resets the reader's position to zero and starts a new
     * file saver. doInBackground calls it before it connects anything.
     */
    public void resetData(){

        synchronized (this) {

            sessionEvents = new LinkedList<Integer>();

            deviceFirmwareVersion = 0;
            deviceProtocol = 0;
            dataProtocol = 0;

            tmStart = new Date();
            data = null;

            if (liveCallback != null){
                liveCallback.resetLiveDataCache();
            }

            // With sessionTime at 0 both targets stay 0, which the read loop treats as open-ended.
            if (sessionTime > 0) {

                Calendar cal = Calendar.getInstance(Locale.getDefault());
                Date dtEnd = tmStart;
                cal.setTime(dtEnd);
                cal.add(Calendar.MINUTE, sessionTime);

                // Example: 2 minutes at 100 Hz gives 2 * 60 * 100 = 12000 samples, and the packet
                // target is 12000 divided by the samples per packet.
                dataLength = sessionTime * 60 * deviceFrameRate;
                totalPacketsCount = dataLength / EcgPacket.PACKET_ECG_SAMPLES_COUNT;

            }else{

                dataLength = 0;
                totalPacketsCount = 0;
            }

            // send a message to clients with initial state of progress and signal level meters
            if (callback != null) {
                // -1 tells clients that the time and BPM readouts have no value yet.
                callback.sendMessageToClients(SessionService.MSG_SESSION_UPDATE_TIME, -1, -1);
                callback.sendMessageToClients(SessionService.MSG_SESSION_UPDATE_BPM, -1, -1);
            }

            dataIndex = 0;
            if (dataReader != null) {
                dataReader.updatePosition(dataIndex);
            }

            try {

                // The previous saver is interrupted before a new one is made, so each reset leaves
                // one saver tied to the new tmStart.
                if (dataFileSaverTask != null) {
                    dataFileSaverTask.interrupt();
                    dataFileSaverTask = null;
                }

                // by default always saving binary format of raw data
                int blockTypes = DataFileBlock.BLOCK_C_PLUS;

                // saving of formatCPlus - only if file logging is enabled
                if (!isSimulatorMode) {
                    // The raw block type is added only when the simulator is off, file logging is
                    // enabled and the log level is detailed; the C-plus type is always saved.
                    if (SettingsMain.getEnableLog(context)) {
                        if (SettingsMain.getLogLevel(context) == Logger.LEVEL_DETAIL) {
                            blockTypes |= DataFileBlock.BLOCK_RAW;
                        }
                    }
                }

                // A failure while creating or starting the saver is logged and leaves
                // dataFileSaverTask null, and every later use of the saver checks for null.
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

        // set name of the AsyncTask background thread
        Thread.currentThread().setName("Session");
        Logger.log("Application version: " + ProcessException.getApplicationVersion() +
                ", Thread priority: " + Thread.currentThread().getPriority());

        try {

            // if we aren't using reader task, need to check subject and device info
            if (sessionType != 4){
                if (subject == null){
                    throw new Exception("Subject inStr not specified!");
                }
                if (btDeviceInfo == null){
                    throw new Exception("Device info inStr not specified!");
                }
            }

            // Must run before the reader and buffer exist: it sets tmStart and dataLength, which
            // the server init, the notification and the buffer sizing below all use.
            this.resetData();

            BluetoothDevice btDevice = null;
            BluetoothSocket btSocket = null;
            InputStream inStr = null;
            OutputStream outputStream = null;

            int i, cnt;
            byte buf[];
            String str = null;

            // Connectivity is checked again here; only types 2, 3 and 4 attempt a live session, so
            // type 1 always runs offline.
            sessionLive = NetworkChangeReceiver.isOnline(context);

            // Creating socketClient
            if (sessionLive && (sessionType == 2 || sessionType == 3 || sessionType == 4)) {

                sessionState = SessionService.MSG_SESSION_CONNECTING_SERVER;

                if (callback != null) {
                    callback.sendMessageToClients(sessionState, 0, 0);
                }

                Logger.logd("LiveSession: connecting to server...");

                // The handler is told whether this is reader mode and gets both the service
                // callback and this task, so server events can reach clients and end this session.
                liveCallback = new LiveSessionMessageHandler(sessionType == 4, callback, this);

                // if socket is live, trying to connect
                socketClient = new LiveHandler(liveCallback, webSocketLib);
                socketClient.connect(false);

                Logger.logd("LiveSession: connected - " + socketClient.isConnected());

                // If socket is not connected - switching to work without live session
                if (socketClient.isConnected()){
                    if (this.sessionType == 4) {
                        socketClient.sendSessionInitReader(); // Send InitReader message to server
                    }else{
                        socketClient.sendSessionInit((int)subject.getSubjectId(), tmStart, deviceFrameRate, "D", WcfHandler.getInstance().getSessionTypeName(sessionType)); // Sending session initialization - type and subject here
                    }
                }else{
                    // We have established no connection with server
                    liveCallback = null;
                    socketClient = null;
                    sessionLive = false;
                }

            }else{
                sessionLive = false;
                liveCallback = null;
                socketClient = null;
            }

            if (callback != null) {
                callback.sendMessageToClients(SessionService.MSG_SESSION_LIVE_STATE, sessionLive ? 1 : 0, 0);
                callback.sendMessageToClients(SessionService.MSG_SESSION_FRAME_RATE, deviceFrameRate, 0);
            }

            // If we executing Reader mode, and failed to connect - we are switching into finish mode
            if (this.sessionType == 4 && !sessionLive){
                throw new LiveSessionNotConnectedException();
            }

            if (sessionType != 4) {
                Logger.log(String.format("Subject - %s (%d)", subject.getName(), subject.getSubjectId()));
            }else{
                Logger.log(String.format("Subjects - %s", subjectsList != null ? TextUtils.join(",", subjectsList) : "<null>"));
            }

            // Only for recording sessions (not reader mode)
            if (sessionType != 4) {

                sessionState = SessionService.MSG_SESSION_CONNECTING_DEVICE;
                callback.sendMessageToClients(sessionState, 0, 0);

                if (!isSimulatorMode) {

                    BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

                    // Only paired devices are searched; the saved address must match exactly,
                    // otherwise the session fails with a message asking the user to pair.
                    if (!adapter.isEnabled()) {
                        throw new Exception("Bluetooth adapter is OFF now, please turn it ON and try again.");
                    }

                    Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
                    for (BluetoothDevice device : pairedDevices) {
                        if (device.getAddress().equals(btDeviceInfo.getAddress())) {
                            btDevice = device;
                            break;
                        }
                    }

                    if (btDevice == null) {
                        throw new Exception(String.format("Bluetooth device - %s not found in paired devices, please pair the device and try again.", btDeviceInfo.getName()));
                    }

                    Logger.log(String.format("Device - %s (%s)", btDeviceInfo.getName(), btDeviceInfo.getAddress()));

                    String uuid = BT_UUID;
                    Logger.log("Set default UUID to SPP - " + uuid);

                    try {
                        // Lists the device's advertised UUIDs in the log. getUuids may return
                        // null, and that failure, like any other here, is only logged and does not
                        // stop the connection.
                        Logger.log("Supported UUIDs:");
                        ParcelUuid[] uuids = btDevice.getUuids();
                        for (ParcelUuid parcelUuid : uuids) {
                            Logger.log(" * " + parcelUuid.getUuid());
                        }

                        // device reports a single UUID
                        if (uuids.length == 1) {
                            uuid = uuids[0].getUuid().toString();
                            Logger.log("Device has 1 UUID, let stick with it - " + uuid);
                        }

                    } catch (Exception e) {
                        Logger.log(String.format("Exception - %s: %s", e.getClass().getName(), e.getMessage()));
                    }

                    // Try to reconnect 5 times, as Bluetooth is unstable
                    Logger.log("Connecting to bluetooth...");
                    // Up to five connect attempts on the same socket. Each failure sends the
                    // attempt number, 1 to 5, to clients, and after the fifth failure the socket
                    // is closed and the session fails.
                    boolean isConnected = false;
                    btSocket = btDevice.createInsecureRfcommSocketToServiceRecord(UUID.fromString(BT_UUID));

                    for (i = 0; i < 5; i++) {

                        try {
                            Logger.logd("Attempt - " + (i + 1));
                            btSocket.connect();
                            isConnected = true;
                            break;

                        } catch (IOException e) {
                            Logger.log("Error connecting.");
                            Logger.log(e);

                            if (callback != null) {
                                callback.sendMessageToClients(SessionService.MSG_SESSION_CONNECTING_DEVICE, i + 1, 0);
                            }
                        }
                    }

                    Logger.logd("isConnected: " + isConnected);

                    if (!isConnected) {
                        btSocket.close();
                        throw new Exception("Cannot connect, device is off or out of range. Please check the device and connection, then try again.");
                    }

                    inStr = btSocket.getInputStream();
                    outputStream = btSocket.getOutputStream();

                    // Sets up the device in a fixed order: version query, build-date query,
                    // high-pass filter, frame-rate commands, then the start command chosen from
                    // the reported protocol.
                    if (callback != null) {
                        sessionState = SessionService.MSG_SESSION_CALIBRATING;
                        callback.sendMessageToClients(sessionState, 0, 0);
                    }

                    Logger.log("Sending wbainf...");
                    NzBluetoothDevice.writeCommand(outputStream, "wbainf");
                    String versionInfo = NzBluetoothDevice.readAnswer(inStr);
                    Logger.log("versionInfo: " + versionInfo);

                    Logger.log("Sending wbaind...");
                    NzBluetoothDevice.writeCommand(outputStream, "wbaind");
                    String buildDate = NzBluetoothDevice.readAnswer(inStr);
                    Logger.log("buildDate: " + buildDate);

                    // Firmware is the first four characters and protocol the characters from index
                    // 6, the protocol only when the answer has exactly 8 characters. Example:
                    // "11600008" gives firmware 1160 and protocol 8; non-numeric text throws and
                    // fails the session.
                    deviceFirmwareVersion = (versionInfo != null && versionInfo.length() > 3) ? Integer.parseInt(versionInfo.substring(0, 4)) : 0;
                    deviceProtocol = (versionInfo != null && versionInfo.length() == 8) ? Integer.parseInt(versionInfo.substring(6)) : 0;

                    if (highPassFilter == 1) {
                        Logger.log("Sending wbash0 - 1 Hz for ECG signal...");
                        NzBluetoothDevice.writeCommand(outputStream, "wbash0");
                    }else if (highPassFilter == 10) {
                        Logger.log("Sending wbash1 - 10 Hz for ECG signal...");
                        NzBluetoothDevice.writeCommand(outputStream, "wbash1");
                    }

                    if (commandsToSend != null) {
                        for (i = 0; i < commandsToSend.length; i++) {
                            Logger.log(String.format("Sending %s command...", commandsToSend[i]));
                            NzBluetoothDevice.writeCommand(outputStream, commandsToSend[i]);
                        }
                    }

                    // send start command
                    String startCommand = null;

                    // last 2 characters of versionInfo are the protocol number
                    if (deviceProtocol >= 8) {
                        startCommand = "wbaom5";
                    } else if (deviceProtocol == 7) {
                        startCommand = "wbaom1";
                    } else {
                        startCommand = "wbaom3";
                    }

                    protocolLow = 0x00;
                    protocolHi = (byte) ((deviceProtocol >= 8) ? 8 : (deviceProtocol == 7) ? 7 : 6);

                    // At 1000 Hz the protocol 7 start command and range are forced, whatever the
                    // device reported.
                    if (deviceFrameRate == 1000) {
                        startCommand = "wbaom1";
                        dataProtocol = 7;
                        protocolHi = 7;
                    }

                    Logger.log("startCmd - v" + versionInfo.substring(versionInfo.length() - 2) + " / " + deviceFrameRate + "Hz: " + startCommand);
                    NzBluetoothDevice.writeCommand(outputStream, startCommand);

                    Thread.sleep(300);
                    String startConfirm = NzBluetoothDevice.readAnswer(inStr);
                    Logger.log("startConfirm: " + startConfirm);

                    // The "wbaerr" reply is fatal only for a version string ending in "08"; any
                    // other reply lets the session continue.
                    if (versionInfo.endsWith("08") && startConfirm.equals("wbaerr")) {
                        throw new Exception("wbaerr!");
                    }

                } else {

                    String filePath = SettingsMain.getSimulatorDataFilePath(context);
                    Logger.log("Simulator data file path - " + filePath);

                    // The simulator needs a non-blank path to an existing file; the file is then
                    // replayed in packets of packetLength bytes.
                    if (filePath == null || "".equals(filePath.trim())) {
                        throw new Exception("Simulator data file is not defined!");
                    }

                    File file = new File(filePath);
                    if (!file.exists()) {
                        throw new Exception("Simulator data file is not exist!");
                    }

                    FileInputStream fis = new FileInputStream(file);

                    // Milliseconds between simulated packets: 1000 divided by packets per second,
                    // in integer arithmetic.
                    int interval = 1000 / (deviceFrameRate / EcgPacket.PACKET_ECG_SAMPLES_COUNT);
                    Logger.log("Simulator interval - " + interval);

                    inStr = new SimulatorInputStream(packetLength, interval, fis);
                }

            }

            Logger.log("Session started at: " + tmStart);

            // Session length in milliseconds for the notification label. Example: 12000 samples at
            // 100 Hz give 120000 ms, shown as "02:00"; an open-ended session gives 0, shown as
            // "-".
            int tmTotal = (dataLength * 1000) / deviceFrameRate;

            Resources res = context.getResources();

            // Intent to open the record screen from the notification
            Intent intent = new Intent(context, Record.class);
            intent.putExtra("session_type", this.sessionType);
            if (sessionType != 4) { // only for non-reader-modes
                intent.putExtra("deviceAddress", btDeviceInfo);
                intent.putExtra("subject", this.subject);
            }else{ // reader mode logic
                // Sending list of subjects through intent
                intent.putExtra("subjects_list", subjectsList);
            }
            PendingIntent pIntent = PendingIntent.getActivity(context, 1000, intent, Intent.FLAG_ACTIVITY_NEW_TASK);

            String strTemp;
            if (sessionType == 4){
                strTemp = res.getString(R.string.record_reading);
            }else {
                strTemp = res.getString(R.string.record_recording);
            }

            // subject name, or list of subjects in reader mode
            strTemp = String.format(strTemp,
                    subject != null ? subject.getName() : TextUtils.join(",", subjectsList));

            NotifyBuilder builder = (NotifyBuilder)notifyManager
                    .createNotify(strTemp, "")
                    .setContentIntent(pIntent);

            // The id is kept so the notify callbacks can update this notification and the last
            // finally can close it when the id is positive.
            notifyId = builder.getNotifyId();

            // initial notification state
            notifyUpdateProgress(100, 0, false);
            notifyUpdateTimeLabel(tmTotal, sessionTime == 0);
            notifyShow();

            // 20 sec buffer for data chunk by default (20000 ms)
            int maxBufferLength = deviceFrameRate * 20;
            // Total bytes expected for the whole session, in whole packets; 0 for an open-ended
            // session, which the read loop treats as no limit.
            int realDataLength = (dataLength / EcgPacket.PACKET_ECG_SAMPLES_COUNT) * packetLength;
            // Buffer size in bytes is the chosen sample count divided by samples per packet, times
            // packetLength, so the buffer always holds whole packets. Example: a 2-minute session
            // at 100 Hz uses 2000 samples' worth of 94-byte packets.
            data = new byte[((dataLength > maxBufferLength || dataLength == 0) ? maxBufferLength : dataLength) / EcgPacket.PACKET_ECG_SAMPLES_COUNT * packetLength];

            // The reader receives the same buffer array, the limits and the sinks (this task, the
            // service callback, the live handler and the file saver) before it starts; all setters
            // run before start().
            dataReader = new SessionDataReaderThread(data, packetLength, deviceFrameRate, dataSettings, sessionTime, tmStart, protocolLow, protocolHi, totalPacketsCount, realDataLength);
            dataReader.setSimulatorMode(isSimulatorMode);
            dataReader.setReaderCallback(this);
            dataReader.setSessionCallback(callback);
            dataReader.setLiveSessionMessageHandler(liveCallback);
            dataReader.setDataFileSaverTask(dataFileSaverTask);

            Logger.log("maxBufferLength: " + maxBufferLength + ", realDataLength: " + realDataLength + ", data.length: " + data.length);

            // Reader mode reports START at once because no first device read follows; recording
            // types report it on their first non-empty read.
            if (sessionType == 4 && callback != null) {
                sessionState = SessionService.MSG_SESSION_START;
                callback.sendMessageToClients(sessionState, 0, 0);
            }

            dataReader.start();

            int blockCount = 0;

            try {

                // Loops until the byte target is reached, or forever when the target is 0. Each
                // pass checks abort, finish and connection loss first, so a change to any of these
                // ends the loop within one read or one 500 ms reader-mode wait.
                while (dataIndex < realDataLength || realDataLength == 0) {

                    if (isAborted()) {
                        throw new SessionCancelledException(dataReader.getSessionPacketsCount(), deviceFrameRate);
                    }

                    // session is finished by the data reader
                    if (isFinished()) {
                        throw new SessionFinshedException("");
                    }
                    if (isConnectionLost()) {
                        throw new LiveSessionNotConnectedException();
                    }

                    if (this.sessionType == 4) {
                        // just waiting in this state for finishing
                        Thread.sleep(500);
                        continue;
                    }

                    // Each read is limited to the end of the buffer, so one read never wraps.
                    // Example: with a 1000-byte buffer and dataIndex 2900 the read starts at
                    // offset 900 for at most 100 bytes, and the next read starts at 0.
                    int realDataIndex = dataIndex % data.length;
                    cnt = -1;
                    try {
                        cnt = inStr.read(data, realDataIndex, data.length - realDataIndex);

                        // START is sent once, on the first read that returns bytes while nothing
                        // has been received yet.
                        if (dataIndex == 0) {
                            if (cnt > 0) {
                                if (callback != null) {
                                    sessionState = SessionService.MSG_SESSION_START;
                                    callback.sendMessageToClients(sessionState, 0, 0);
                                }
                            }
                        }
                    } catch (IOException ex) {
                        Logger.log(ex);
                    }

                    // An IOException leaves cnt at -1 and ends the session like end of stream; a
                    // read of 0 bytes just loops again.
                    if (cnt == -1) { // need to wait for stream data receive if cnt = 0
                        throw new Exception("Unexpected end of stream!");
                    }

                    Logger.logd("dataIndex: " + dataIndex + ", realDataIndex: " + realDataIndex + ", cnt: " + cnt);

                    // The counter update and the reader notification happen together under the
                    // lock, so addEvent and resetData never see one without the other.
                    synchronized (this) {
                        // Sending signal to DataReader, new data available
                        dataIndex += cnt;
                        dataReader.updatePosition(dataIndex);
                    }

                    // raw buffer filled - queue it for the file saver
                    if (dataFileSaverTask != null && realDataIndex + cnt == data.length) {
                        dataFileSaverTask.addRawBlockToQueue(blockCount, data.length * blockCount, data);
                        blockCount++;
                    }
                }

            } finally {
                Logger.log("Read ended, dataIndex - " + dataIndex);

                // Before stop sending of the OMS command - checking for DataReader task is finished
                if (!isAborted() && !dataReader.isAborted()) {
                    while (dataReader.isDataProcessing()) {
                        Logger.log("Wait for DataReaderThread to finish data processing...");
                        Thread.sleep(500);
                    }
                }

                // The reader is stopped on every exit path of the loop, including errors.
                dataReader.abort();

                try {

                    // The stop command goes only to a real device; the setting chooses between
                    // turning it off and only ending the stream.
                    if (!isSimulatorMode && sessionType != 4) {

                        // sent stop command (send state command - does not turn off device completely)
                        Logger.log(" ----- Ending the session");
                        if (this.isTurnOffDevice) {

                            Logger.log(" ***** Turning OFF the device");
                            NzBluetoothDevice.writeCommand(outputStream, "wbaom0");

                        } else {

                            Logger.log(" ***** Keeping device ON state");
                            NzBluetoothDevice.writeCommand(outputStream, "wbaoms");
                        }
                    }

                    if (callback != null) {
                        sessionState = SessionService.MSG_SESSION_ENDS_STOPPING;
                        callback.sendMessageToClients(sessionState, 0, 0);
                    }

                    try {

                        if (!isSimulatorMode && sessionType != 4) {

                            // Reads the device's answer to the stop command, with "wbaack" as the
                            // expected answer.
                            String stopConfirm = NzBluetoothDevice.readAnswer(inStr, "wbaack");
                            Logger.log("stopConfirm: " + stopConfirm);
                        }

                        // queue the remaining raw data and stop the file saver
                        if (dataFileSaverTask != null) {

                            // Queues the bytes of the last partial buffer as the final block. If
                            // dataIndex is an exact multiple of the buffer length this is an empty
                            // block, since the full buffer was already queued in the loop.
                            i = dataIndex % data.length;
                            buf = Arrays.copyOf(data, i);
                            dataFileSaverTask.addRawBlockToQueue(blockCount, data.length * blockCount, buf);

                            Logger.log("Stop raw file saver.");
                            dataFileSaverTask.setFinished();

                            // copy cplus formatted data
                            // saving of formatCPlus - only if file logging is enabled
                            if (!isSimulatorMode && sessionType != 4) {
                                if (SettingsMain.getEnableLog(context)) {
                                    if (SettingsMain.getLogLevel(context) == Logger.LEVEL_DETAIL) {

                                        // waiting for task to finish
                                        try {
                                            // Waits at most 10 * 500 ms = 5 seconds for the saver
                                            // to stop, then copies the C-plus file even if it is
                                            // still running.
                                            for (i = 0; i < 10; i++) {
                                                if (dataFileSaverTask.isRunning()) {
                                                    Thread.sleep(500);
                                                } else {
                                                    break;
                                                }
                                            }
                                        } catch (InterruptedException e) {
                                            Logger.log(e);
                                        }

                                        // copy cplus formatted data (file is in internal storage of the app)
                                        str = dataFileSaverTask.getCplusFileName();

                                        File in = new File(str);
                                        if (in.exists()) {
                                            // The copy goes to external storage under the C-plus
                                            // file name tied to this session's start time, and
                                            // only when the internal file exists.
                                            str = Logger.getFullPathForExternalStorage(SessionTask.DATA_FILE_FORMAT_CPLUS_BIN, this.tmStart);
                                            File out = new File(str);
                                            DataSaver.copy(in, out);
                                        }
                                    }
                                }
                            }
                        }
                    } finally {
                        // STOPPED is sent even when the stop answer or the file copy fails.
                        if (callback != null) {
                            sessionState = SessionService.MSG_SESSION_ENDS_STOPPED;
                            callback.sendMessageToClients(sessionState, 0, 0);
                        }
                    }

                } catch (Exception ex) {
                    Logger.log(ex);
                } finally {
                    // The socket, or the simulator's file, is closed on every path once the read
                    // loop has started.
                    if (btSocket != null) {
                        try {
                            btSocket.close();
                        } catch (IOException ignored) {
                        }
                    }
                    if (inStr != null) {
                        try {
                            inStr.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }

        } catch (Exception e) {

            // Stores the failure for the final report; a SessionFinshedException thrown by the
            // loop after the reader signalled the end is cleared here, so that session is reported
            // as a success.
            Logger.log("Read aborted, dataIndex - " + dataIndex);

            Logger.log(e);
            this.error = e;

            if (SessionFinshedException.class.isInstance(e)) {
                this.error = null;
            }

        } finally {

            // Cleanup and reporting run on every path, including validation failures before any
            // device was opened.
            if (notifyId > 0){
                notifyManager.close(notifyId);
            }

            try {
                if (socketClient != null) {

                    socketClient.close();
                }
            } catch (Exception e) {
                Logger.log(e);
            }

            // save the time when session is ended (data is received from device)
            long lastSessionEndTime = (new Date()).getTime();
            // The end time is saved for every session, including failed ones.
            SettingsMain.setLastSessionEndTime(context, lastSessionEndTime);

            int sessionPacketsCount = 0;
            if (dataReader != null) {
                sessionPacketsCount = dataReader.getSessionPacketsCount();
            }

            Bundle extras = new Bundle();
            // tmStart is 0 only if the task failed before resetData set it.
            extras.putLong("nz_tm_start", tmStart != null ? tmStart.getTime() : 0);

            if (this.error == null) {
                if (callback != null) {
                    callback.sendMessageToClients(SessionService.MSG_SESSION_ENDS, 0, extras);
                }
            } else {
                if (callback != null) {

                    extras.putSerializable("nz_error", this.error);
                    // Tells clients whether the reader received no packets at all, next to the
                    // error, type and live flag.
                    extras.putBoolean("nz_error_data_empty", sessionPacketsCount == 0);
                    extras.putInt("nz_session_type", this.sessionType);
                    extras.putBoolean("nz_session_live", sessionLive);

                    callback.sendMessageToClients(SessionService.MSG_SESSION_ERROR, 0, extras);
                }
            }

            String strTmEnd = new Date().toString();
            Logger.log("Session finished at: " + strTmEnd);
            Logger.log("Data received: " + sessionPacketsCount + " packets");

            if (callback != null) {

                SessionTaskData input = new SessionTaskData(btDeviceInfo,
                                            subject,
                                            tmStart,
                                            deviceFrameRate,
                                            sessionType,
                                            sessionLive,
                                            highPassFilter,
                                            dataSettings,
                                            dataFileSaverTask != null ? dataFileSaverTask.getCplusFileName() : null,
                                            new ArrayList<>());

                // if task was aborted - we need to throw session cancelled exception
                if (isAborted() && (this.error == null || !SessionCancelledException.class.isInstance(this.error))){
                    this.error = new SessionCancelledException("");
                }

                // trigger event complete
                callback.onTaskEnded(this.error == null, input, this.error);
            }

            // In debuggable builds the task blocks, checking once per second, until the logger
            // queue is empty, so the log rotated next includes the session's last lines.
            if (Logger.getInstance().isDebuggable()) {
                // waiting for logger queue to be comleted
                while (!Logger.isQueueEmpty()) {
                    try {
                        Logger.log("Logger queue is not empty, sleeping 1 sec...");
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        Logger.log(e);
                    }
                }
            }

            Logger.rotateLog(tmStart);
        }

        return null;
    }

    /**
     * Marks an event at the current absolute byte position, only once both bytes and reader
     * packets exist. Clients get the position in milliseconds for a live session, packets *
     * samples per packet * 1000 / frame rate, and in samples otherwise.
     */
    public void addEvent(){
        synchronized (this) {

            int count = 0;
            if (dataReader != null) {
                count = dataReader.getSessionPacketsCount();

                if (sessionEvents != null && dataIndex > 0 && count > 0) {

                    sessionEvents.add(dataIndex);

                    // Sending event mark position to clients
                    if (callback != null) {
                        if (sessionLive) {

                            callback.sendMessageToClients(SessionService.MSG_SESSION_EVENT, (count * EcgPacket.PACKET_ECG_SAMPLES_COUNT * 1000) / deviceFrameRate, 0);

                        } else {

                            callback.sendMessageToClients(SessionService.MSG_SESSION_EVENT, count * EcgPacket.PACKET_ECG_SAMPLES_COUNT, 0);
                        }
                    }
                }
            }
        }
    }

    @Override
    public int getTopEventIndex(){

        synchronized (this){

            if (sessionEvents != null){
                if (sessionEvents.size() > 0) {
                    return sessionEvents.element();
                }
            }
            return 0;
        }
    }

    @Override
    public void removeTopEventIndex(){

        synchronized (this){

            if (sessionEvents != null && sessionEvents.size() > 0){

                sessionEvents.remove();
            }
        }
    }

    @Override
    public int getEventsCount(){
        synchronized (this){
            if (sessionEvents != null) {
                return sessionEvents.size();
            }
            return 0;
        }
    }

    @Override
    public boolean isLiveSession() {
        return sessionLive && socketClient != null;
    }

    @Override
    public void sendLiveData(byte[] buf) {

        try {
            if (socketClient != null) {

                socketClient.sendData(buf);
            }
        } catch (Exception e) {

            Logger.log(e);

            if (e instanceof LiveSessionNotConnectedException) {
                setConnectionLost();
            }
        }
    }

    @Override
    public void subjectClosed(int subjectId){

        if (this.callback != null){

            this.callback.sendMessageToClients(SessionService.MSG_SESSION_LIVE_SUBJECT_CLOSE, subjectId, 0);
        }

        if (subjectsList != null){
            for (int i=0; i<subjectsList.size(); i++){
                LiveStream sub = subjectsList.get(i);
                if (sub.getSubjectId() == subjectId){
                    subjectsList.remove(i);
                    break;
                }
            }
        }
    }

    // Session task callbacks

    @Override
    public void notifyUpdateProgress(int max, int position, boolean indeterminate) {
        notifyManager.setProgress(notifyId, max, position, indeterminate);
    }

    @Override
    public void notifyUpdateText(String text){
        notifyManager.setText(notifyId, text);
    }

    @Override
    public void notifyShow(){
        notifyManager.show(notifyId);
    }

    @Override
    public void notifyUpdateTimeLabel(long tmTotal, boolean infinite) {

        String strTmRemain = getRemainingTimeLabel(tmTotal);

        Resources res = context.getResources();
        String strTmRemainTmpl = res.getString(infinite ? R.string.notify_time_elapse : R.string.notify_time_remain);
        notifyUpdateText(String.format(strTmRemainTmpl, strTmRemain));
    }

    /**
     * Formats milliseconds as minutes and seconds with two digits each; minutes are not capped at
     * 59. Example: 125000 ms gives 2 minutes and 125 - 120 = 5 seconds, so "02:05"; 0 or a
     * negative value gives "-".
     */
    public static String getRemainingTimeLabel(long tmTotal){
        String strTmRemain = "-";
        if (tmTotal > 0){
            long minutes = TimeUnit.MILLISECONDS.toMinutes(tmTotal);
            long seconds = TimeUnit.MILLISECONDS.toSeconds(tmTotal) - (60L * minutes);
            strTmRemain = String.format("%02d:%02d", minutes, seconds);
        }
        return strTmRemain;
    }

    @Override
    public boolean isNeedRrAbsoluteCorrection(){
        return sessionType == 1 && highPassFilter == 1 && deviceFirmwareVersion == 1160;
    }

    @Override
    public int getRrAbsoluteCorrection(){
        return -38;
    }
}
