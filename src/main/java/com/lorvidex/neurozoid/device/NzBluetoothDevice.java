/*
 * Drives a paired Bluetooth device over an RFCOMM serial socket using short text commands ended by
 * a carriage return, pacing writes with sleeps and polling for replies. connect finds the bonded
 * device by address, opens the socket in up to five attempts and stores its streams in the
 * inherited inStr and outStr. initSession must follow: it reads the version, which sets the
 * protocol fields, and then sends the filter, frame-rate and start commands, setting packetLength
 * on the way. endSession asks the device to stop, and close drops the streams and the socket.
 */
package com.lorvidex.neurozoid.device;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.lorvidex.neurozoid.data.BluetoothDeviceInfo;
import com.lorvidex.neurozoid.exception.NzDeviceConnectionException;
import com.lorvidex.neurozoid.exception.NzDeviceInitializationException;
import com.lorvidex.neurozoid.exception.SessionCancelledException;
import com.lorvidex.neurozoid.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NzBluetoothDevice extends NzDevice {
    /**
     * Default service UUID for the serial port profile; it is replaced only when the device
     * reports exactly one UUID.
     */
    private static final String BT_UUID = "00001101-0000-1000-8000-00805f9b34fb";
    /**
     * Both the version reply and the build-date reply must be exactly eight digits to be accepted.
     */
    private static final String RX_DEVICE_INFO = "^\\d{8}$";

    BluetoothDeviceInfo deviceInfo = null;
    BluetoothSocket socket = null;

    public NzBluetoothDevice(BluetoothDeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    @Override
    public void connect() throws NzDeviceConnectionException, SessionCancelledException {
        inStr = null;
        outStr = null;
        //Establish connection
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        if (!btAdapter.isEnabled()) {
            throw new NzDeviceConnectionException("Bluetooth adapter is OFF now, please turn it ON and try again.");
        }

        BluetoothDevice btDevice = null;
        Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
        for (BluetoothDevice dev : pairedDevices) {
            if (dev.getAddress().equals(deviceInfo.getAddress())) {
                btDevice = dev;
                break;
            }
        }

        if (btDevice == null) {
            throw new NzDeviceConnectionException(String.format("Bluetooth device - %s not found in paired devices, please pair the device and try again.", deviceInfo.getName()));
        }
        Logger.log(String.format("Device - %s (%s)", deviceInfo.getName(), deviceInfo.getAddress()));

        String btUuid = BT_UUID;
        Logger.log("Set default UUID to SPP - " + btUuid);
        try {
            Logger.log("Supported UUIDs:");
            // Any exception while listing the UUIDs is only logged, and the SPP default is kept.
            for (ParcelUuid uuid : btDevice.getUuids()) {
                Logger.log(" * " + uuid.getUuid());
            }
            // A device that reports exactly one UUID gets that UUID. With two or more, the SPP
            // default is used even if it is not among them.
            if (btDevice.getUuids().length == 1) {
                btUuid = btDevice.getUuids()[0].getUuid().toString();
                Logger.log("Device has 1 UUID, let stick with it - " + btUuid);
            }
        } catch (Exception ex) {
            Logger.log(String.format("Exception - %s: %s", ex.getClass().getName(), ex.getMessage()));
        }

        Logger.log("Connecting to bluetooth...");

        final int maxTries = 5;
        int i = 0;
        boolean isConnected = false;
        try {
            socket = btDevice.createInsecureRfcommSocketToServiceRecord(UUID.fromString(btUuid));
        } catch (IOException e) {
            Logger.log(e);
            throw new NzDeviceConnectionException("Cannot connect, Rfcomm socket error - " + e.getMessage(), e);
        }

        // Makes up to five attempts with no pause between them. The abort flag is checked before
        // each attempt, so a stop request ends the loop with SessionCancelledException.
        while (i < maxTries) {
            if (isAborted()) {
                throw new SessionCancelledException("Session stopped");
            }

            try {
                Logger.logd("Attempt - " + (i + 1));
                socket.connect();
                isConnected = true;
                break;
            } catch (IOException e) {
                Logger.log("Error connecting.");
                Logger.log(e);
                i++;
            }
        }
        Logger.logd("isConnected: " + isConnected);
        // The socket is closed and dropped after the last failure, so close() has nothing to close.
        if (!isConnected) {
            try {
                socket.close();
            } catch (IOException e) {
                Logger.log(e);
            }
            socket = null;
            throw new NzDeviceConnectionException("Cannot connect, device is off or out of range. Please check the device and connection, then try again.");
        }

        try {
            inStr = socket.getInputStream();
        } catch (IOException e) {
            Logger.log(e);
            throw new NzDeviceConnectionException("Cannot connect, input stream error - " + e.getMessage(), e);
        }

        try {
            outStr = socket.getOutputStream();
        } catch (IOException e) {
            Logger.log(e);
            throw new NzDeviceConnectionException("Cannot connect, output stream error - " + e.getMessage(), e);
        }
    }

    @Override
    public void initSession() throws NzDeviceInitializationException, SessionCancelledException {
        try {
            // loadDeviceInfo must run first because it sets deviceProtocol and protocolHi, which
            // getStartSessionCommand reads. It returns only an eight-digit version, so taking the
            // last two characters for the log below cannot fail.
            String verInfo = loadDeviceInfo();

            String hpCmd = getHighpassCommand();
            if (hpCmd != null) {
                writeCommand(outStr, hpCmd);
            }

            if (isAborted()) {
                throw new SessionCancelledException("Session stopped");
            }

            // getCommands also sets packetLength for the chosen frame rate. An unsupported rate
            // returns null, sends nothing and keeps the earlier packet length.
            String[] commandsToSend = getCommands();

            if (commandsToSend != null) {
                for (int i = 0; i < commandsToSend.length; ++i) {
                    Logger.log(String.format("Sending %s command...", commandsToSend[i]));
                    writeCommand(outStr, commandsToSend[i]);

                    if (isAborted()) {
                        throw new SessionCancelledException("Session stopped");
                    }
                }
            }
            String startCmd = getStartSessionCommand();

            Logger.log("startCmd - v" + verInfo.substring(verInfo.length() - 2) + " / " + deviceFrameRate + "Hz: " + startCmd);
            writeCommand(outStr, startCmd);
            Thread.sleep(300);
            String startConfirm = readAnswer(inStr);
            Logger.log("startConfirm: " + startConfirm);

            // Only a version ending in 08 is checked against the wbaerr reply; for other versions
            // the confirmation is only logged.
            if ((verInfo.endsWith("08")) && (startConfirm.equals("wbaerr"))) {
                throw new NzDeviceInitializationException("wbaerr!");
            }
        } catch (IOException e) {
            Logger.log(e);
            throw new NzDeviceInitializationException(e.getMessage(), e);
        } catch (InterruptedException e) {
            Logger.log(e);
            throw new NzDeviceInitializationException(e.getMessage(), e);
        }
    }

    @Override
    public boolean endSession() throws IOException, InterruptedException {
        boolean res = false;
        try {
            Logger.log(" ----- Ending the session");
            // isTurnOffDevice chooses the stop command: wbaom0 turns the device off and wbaoms
            // keeps it on, as the log messages say.
            if (isTurnOffDevice) {
                Logger.log(" ***** Turning OFF the device");
                writeCommand(outStr, "wbaom0");
            } else {
                Logger.log(" ***** Keeping device ON state");
                writeCommand(outStr, "wbaoms");
            }

            // Reads until a carriage return follows text ending in wbaack, or until readAnswer
            // gives up. Any exception is logged and the method returns false instead of throwing.
            String stopConfirm = readAnswer(inStr, "wbaack");
            Logger.log("stopConfirm: " + stopConfirm);
            if ((stopConfirm != null) && (stopConfirm.endsWith("wbaack"))) {
                res = true;
            }
        } catch (Exception e) {
            Logger.log(e);
        }

        return res;
    }

    @Override
    public void close() throws IOException {
        // The streams are dropped before the socket is closed, so read returns -1 from then on; a
        // failure while closing is only logged.
        inStr = null;
        outStr = null;

        try {
            Logger.log(" ----- Closing bluetooth socket...");
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            Logger.log(e);
        }
        socket = null;
    }


    public static String readAnswer(InputStream is) throws IOException, InterruptedException{
        return readAnswer(is, "");
    }

    public static String readAnswer(InputStream is, String answer) throws IOException, InterruptedException {
        Logger.log("start, answer - " + answer);
        String res = "";
        int c;
        short timeElapsed = 0;
        try {
            while (true) {
                if (is.available() != 0) {
                    c = is.read();
                    // A carriage return (13) ends a reply. With a null or blank answer the first
                    // one ends the read; otherwise it is dropped and reading goes on until the
                    // text before a return ends with answer. For answer wbaack and input abc, CR,
                    // wbaack, CR, the first return leaves abc and reading continues, and the
                    // second ends it with abcwbaack.
                    if (c != 13) res += (char) c;
                    else if (answer == null || "".equals(answer.trim()) || res.endsWith(answer)) break;
                } else {
                    Logger.logd("is empty, sleeping...");
                    Thread.sleep(500);
                    timeElapsed++;
                    // The idle count is not reset when data arrives, so the read gives up after 21
                    // empty polls in total, about 10.5 seconds of sleep, and returns the partial
                    // text, which is never null.
                    if (timeElapsed > 20) break;
                }
            }
        } finally {
            Logger.log("end - " + res);
        }
        return res;
    }

    /**
     * Appends a carriage return unless one is already there, then sends one byte at a time with 50
     * ms after each and 150 ms at the end; wbainf becomes 7 bytes and takes about 7 × 50 + 150 =
     * 500 ms.
     */
    public static void writeCommand(OutputStream os, String cmd) throws IOException, InterruptedException {
        Logger.log("start - " + cmd);

        String _cmd = cmd;
        if (!_cmd.endsWith(""+(char)13)) {
            _cmd += (char)13;
        }

        Logger.log("_cmd: "+_cmd.replace(""+(char)13, "\\r"));

        byte[] buf = _cmd.getBytes();
        for (int i = 0; i < buf.length; i++) {
            os.write(buf[i]);
            Thread.sleep(50);
        }

        Thread.sleep(150);
        Logger.log("end.");
    }

    /**
     * Only the values 1 and 10 map to a command; any other highPassFilter yields null, and
     * initSession then sends no filter command.
     */
    @Nullable
    private String getHighpassCommand() {
        String res = null;
        if (highPassFilter == 1) {
            Logger.log("Highpass command: wbash0 - 1 Hz for ECG signal...");
            res = "wbash0";
        } else if (highPassFilter == 10) {
            Logger.log("Highpass command: wbash1 - 10 Hz for ECG signal...");
            res = "wbash1";
        }
        return res;
    }

    /**
     * Protocol 8 or higher gives wbaom5, protocol 7 gives wbaom1 and anything lower gives wbaom3.
     * A 1000 Hz frame rate overrides these with wbaom1 and sets dataProtocol and protocolHi to 7,
     * replacing what loadDeviceInfo chose.
     */
    @NonNull
    private String getStartSessionCommand() {
        String s = "wbaom3";

        if (deviceProtocol >= 8) {
            s = "wbaom5";
        } else if (deviceProtocol == 7) {
            s = "wbaom1";
        }

        if (deviceFrameRate == 1000) {
            s = "wbaom1";
            dataProtocol = 7;
            protocolHi = 7;
        }
        return s;
    }

    @Nullable
    private String[] getCommands() {
        String[] commandsToSend = null;
        switch (deviceFrameRate) {
            case 100:
                packetLength = 94;
                commandsToSend = new String[]{"wbafst"};
                break;
            case 250:
                packetLength = 76;
                commandsToSend = new String[]{"wbafs4"};
                break;
            case 500:
                packetLength = 70;
                commandsToSend = new String[]{"wbafs2"};
                break;
            case 1000:
                packetLength = 64;
                commandsToSend = new String[]{"wbafs1", "wbaas3"};
                break;
        }
        return commandsToSend;
    }

    /**
     * Queries the version (wbainf) and the build date (wbaind) and sets the firmware and protocol
     * fields from the version. The returned string always matches eight digits, because every
     * other path throws.
     */
    @Nullable
    private String loadDeviceInfo() throws IOException, InterruptedException, NzDeviceInitializationException {
        String verInfo;//Device version info
        Logger.log("Sending wbainf...");
        writeCommand(outStr, "wbainf");
        verInfo = readAnswer(inStr);
        Logger.log("versionInfo: " + verInfo);

        String buildDate;
        Logger.log("Sending wbaind...");
        writeCommand(outStr, "wbaind");
        buildDate = readAnswer(inStr);
        Logger.log("buildDate: " + buildDate);

        Pattern p = Pattern.compile(RX_DEVICE_INFO);
        Matcher mInf = p.matcher(verInfo);
        Matcher mInd = p.matcher(buildDate);
        if (!(mInf.matches() && mInd.matches())) {
            //Check status of device, end the session and read/verify values again
            Logger.log("Error reading device version info and build date. Probably device was not stopped properly!");
            Logger.log("Trying to end previous session on device...");
            // endSession is reused to clear a session left running, with isTurnOffDevice forced to
            // false so it sends wbaoms and the device stays on; finally restores the caller's
            // choice even if endSession throws.
            boolean turnOffDevice = isTurnOffDevice;
            isTurnOffDevice = false;
            boolean endSessionRes = false;
            try {
                try {
                    endSessionRes = endSession();
                } catch (Exception ex) {
                    Logger.log(ex);
                }
            } finally {
                isTurnOffDevice = turnOffDevice;
            }
            if (!endSessionRes) {
                throw new NzDeviceInitializationException("Error reading device version info and build date");
            } else {
                Logger.log("Sending wbainf...");
                writeCommand(outStr, "wbainf");
                verInfo = readAnswer(inStr);
                Logger.log("versionInfo: " + verInfo);

                Logger.log("Sending wbaind...");
                writeCommand(outStr, "wbaind");
                buildDate = readAnswer(inStr);
                Logger.log("buildDate: " + buildDate);
                // On the retry only the version is validated; the build date is only logged.
                if (!p.matcher(verInfo).matches()) {
                    throw new NzDeviceInitializationException("Error reading device version info");
                }
            }
        }

        // For version 12345607, the first four digits give firmware 1234 and the last two give
        // protocol 7, so protocolHi becomes 7 and the start command is wbaom1.
        deviceFirmwareVersion = (verInfo != null) && (verInfo.length() > 3) ? Integer.parseInt(verInfo.substring(0, 4)) : 0;
        deviceProtocol = (verInfo != null) && (verInfo.length() == 8) ? Integer.parseInt(verInfo.substring(6)) : 0;

        protocolLow = 0;
        protocolHi = (byte) ((deviceProtocol >= 8) ? 8 : ((deviceProtocol == 7) ? 7 : 6));
        return verInfo;
    }

}
