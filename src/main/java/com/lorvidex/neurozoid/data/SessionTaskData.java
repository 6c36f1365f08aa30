/*
 * Bundles what describes one capture session into one mutable object: the Bluetooth device info,
 * the subject, the capture time, the frame rate, the session type, the live flag, the filter and
 * data settings, the data file name and the list of ECG packets. The single constructor sets every
 * field, and each one can be replaced later through its setter. Nothing is validated or derived.
 */
package com.lorvidex.neurozoid.data;

import java.util.Date;
import java.util.List;

public class SessionTaskData {
    private BluetoothDeviceInfo btDeviceInfo;
    private Subject subject;
    /**
     * Stored by reference like the other objects, so changing the Date afterwards changes the
     * capture time held here.
     */
    private Date captureAt;
    private int frameRate;
    /**
     * Holds the caller's list itself, not a copy, so packets added to that list later are visible
     * through getData.
     */
    private List<EcgPacket> data;
    private int sessionType;
    private boolean sessionLive;
    private int filterSetting;
    private int dataSettings;
    private String dataFilename;

    public String getDataFilename() {
        return dataFilename;
    }

    public void setDataFilename(String dataFilename) {
        this.dataFilename = dataFilename;
    }

    public int getDataSettings() {
        return dataSettings;
    }

    public void setDataSettings(int dataSettings) {
        this.dataSettings = dataSettings;
    }

    public int getSessionType() {
        return sessionType;
    }

    public void setSessionType(int sessionType) {
        this.sessionType = sessionType;
    }

    public boolean isSessionLive() {
        return sessionLive;
    }

    public void setSessionLive(boolean sessionLive) {
        this.sessionLive = sessionLive;
    }

    public int getFilterSetting() {
        return filterSetting;
    }

    public void setFilterSetting(int filterSetting) {
        this.filterSetting = filterSetting;
    }

    public BluetoothDeviceInfo getBtDeviceInfo() {
        return btDeviceInfo;
    }

    public void setBtDeviceInfo(BluetoothDeviceInfo btDeviceInfo) {
        this.btDeviceInfo = btDeviceInfo;
    }

    public Subject getSubject() {
        return subject;
    }

    public void setSubject(Subject subject) {
        this.subject = subject;
    }

    public Date getCaptureAt() {
        return captureAt;
    }

    public void setCaptureAt(Date captureAt) {
        this.captureAt = captureAt;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    public List<EcgPacket> getData() {
        return data;
    }

    public void setData(List<EcgPacket> data) {
        this.data = data;
    }

    /**
     * Parameter order differs from field order: capturedAt feeds captureAt and the packet list
     * comes last as sessionData. Null arguments are accepted and stored as they are.
     */
    public SessionTaskData(BluetoothDeviceInfo btDeviceInfo, Subject subject, Date capturedAt, int frameRate, int sessionType, boolean sessionLive, int filterSetting, int dataSettings, String dataFilename, List<EcgPacket> sessionData) {
        this.btDeviceInfo = btDeviceInfo;
        this.subject = subject;
        this.captureAt = capturedAt;
        this.frameRate = frameRate;
        this.sessionType = sessionType;
        this.sessionLive = sessionLive;
        this.filterSetting = filterSetting;
        this.dataSettings = dataSettings;
        this.dataFilename = dataFilename;

        this.data = sessionData;
    }
}
