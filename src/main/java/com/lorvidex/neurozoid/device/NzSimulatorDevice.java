/*
 * Replaces real hardware by replaying a recorded data file whose path comes from the app settings.
 * connect opens the file and wraps it in SimulatorInputStream with the packet length and the delay
 * between packets, so the inherited read returns data from the file. There is no output stream, so
 * initSession sends nothing and endSession always reports success.
 */
package com.lorvidex.neurozoid.device;

import android.content.Context;

import com.lorvidex.neurozoid.activity.SettingsMain;
import com.lorvidex.neurozoid.data.EcgPacket;
import com.lorvidex.neurozoid.exception.NzDeviceConnectionException;
import com.lorvidex.neurozoid.exception.NzDeviceInitializationException;
import com.lorvidex.neurozoid.simulator.SimulatorInputStream;
import com.lorvidex.neurozoid.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class NzSimulatorDevice extends NzDevice {

    private Context context = null;

    public NzSimulatorDevice(Context context) {
        this.context = context;
    }

    @Override
    public void connect() throws NzDeviceConnectionException {
        FileInputStream simInStr;
        String filePath = SettingsMain.getSimulatorDataFilePath(context);
        Logger.log("Simulator data file path - " + filePath);
        if ((filePath == null) || ("".equals(filePath.trim()))) {
            throw new NzDeviceConnectionException("Simulator data file is not defined!");
        }

        File dataFile = new File(filePath);
        if (dataFile.exists()) {
            try {
                simInStr = new FileInputStream(dataFile);
            } catch (FileNotFoundException e) {
                Logger.log(e);
                throw new NzDeviceConnectionException("Simulator data file open error - " + e.getMessage(), e);
            }
            // Milliseconds between packets: the frame rate divided by samples per packet gives
            // packets per second, and 1000 divided by that gives the delay, both by integer
            // division.
            int simInterval = 1000 / (deviceFrameRate / EcgPacket.PACKET_ECG_SAMPLES_COUNT);
            Logger.log("Simulator interval - " + simInterval);
            // This class never changes packetLength, so a fresh instance passes the base default
            // of 70.
            inStr = new SimulatorInputStream(packetLength, simInterval, simInStr);
            outStr = null;
        } else {
            throw new NzDeviceConnectionException("Simulator data file is not exist!");
        }
    }

    @Override
    public void initSession() throws NzDeviceInitializationException {
    }

    @Override
    public boolean endSession() {
        return true;
    }

    @Override
    public void close() throws IOException {
        // Closes only the input stream and logs any failure; inStr itself stays set.
        if (inStr != null) {
            try {
                inStr.close();
            } catch (IOException e) {
                Logger.log(e);
            }
        }
    }
}
