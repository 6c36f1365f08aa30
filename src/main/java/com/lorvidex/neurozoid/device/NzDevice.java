/*
 * Shared base for the device back ends. It holds the input and output streams, the abort and
 * turn-off flags, the requested frame rate and high-pass filter, and the protocol values a session
 * discovers. Subclasses open the streams in connect, configure the device in initSession, stop it
 * in endSession and release it in close, with reads through read in between.
 */
package com.lorvidex.neurozoid.device;

import com.lorvidex.neurozoid.exception.NzDeviceConnectionException;
import com.lorvidex.neurozoid.exception.NzDeviceInitializationException;
import com.lorvidex.neurozoid.exception.SessionCancelledException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class NzDevice {
    InputStream inStr = null;
    OutputStream outStr = null;
    boolean isTurnOffDevice = false;
    private boolean isAborted;

    /**
     * These defaults apply until the setters run: a 1000 Hz frame rate and a 1 Hz high-pass
     * filter.
     */
    int deviceFrameRate = 1000;
    int highPassFilter = 1;
    int packetLength = 70;
    int deviceFirmwareVersion = 0;
    int deviceProtocol = 0;
    int dataProtocol = 0;
    byte protocolLow = 0;
    /**
     * The Bluetooth subclass overwrites packetLength and these protocol values during initSession;
     * until then the getters return these defaults.
     */
    byte protocolHi = 0x08;

    public boolean isAborted() {
        return isAborted;
    }

    public void setIsAborted(boolean isAborted) {
        this.isAborted = isAborted;
    }

    public void setIsTurnOffDevice(boolean isTurnOffDevice) {
        this.isTurnOffDevice = isTurnOffDevice;
    }

    public void setDeviceFrameRate(int deviceFrameRate) {
        this.deviceFrameRate = deviceFrameRate;
    }

    public void setHighPassFilter(int highPassFilter) {
        this.highPassFilter = highPassFilter;
    }

    public int getPacketLength() {
        return packetLength;
    }

    public int getDeviceFirmwareVersion() {
        return deviceFirmwareVersion;
    }

    public int getDeviceProtocol() {
        return deviceProtocol;
    }

    public int getDataProtocol() {
        return dataProtocol;
    }

    public byte getProtocolLow() {
        return protocolLow;
    }

    public byte getProtocolHi() {
        return protocolHi;
    }

    /**
     * Returns -1, the end-of-stream value, when no stream is set, such as before connect or after
     * a close that cleared it.
     */
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException {
        return inStr != null ? inStr.read(buffer, byteOffset, byteCount) : -1;
    }

    public abstract void connect() throws NzDeviceConnectionException, SessionCancelledException;

    public abstract void initSession() throws NzDeviceInitializationException, SessionCancelledException;

    public abstract boolean endSession() throws IOException, InterruptedException;

    public abstract void close() throws IOException;
}
