/*
 * Mutable record of one ECG session: its own id and subject id, device name, capture time, frame
 * rate, upload state, type, filter and data settings, and data file name. It can be built empty
 * and filled through setters, or filled at once by the ten-argument constructor.
 */
package com.lorvidex.neurozoid.data;

import java.util.Date;

public class EcgSession {

    private long id;
    private long subjectId;
    private String deviceName;
    private Date capturedAt;

    private int frameRate;
    private boolean wasUploaded;
    /**
     * Session type, filter setting and data settings are plain int codes with no range check in
     * this class.
     */
    private int sessionType;
    private int filterSetting;

    private int dataSettings;

    private String dataFileName;

    public String getDataFileName() {
        return dataFileName;
    }

    public void setDataFileName(String dataFileName) {
        this.dataFileName = dataFileName;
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

    public int getFilterSetting() {
        return filterSetting;
    }

    public void setFilterSetting(int filterSetting) {
        this.filterSetting = filterSetting;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getSubjectId() {
        return subjectId;
    }

    public void setSubjectId(long subjectId) {
        this.subjectId = subjectId;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    /**
     * Returns the stored Date reference, so changing the returned object changes this session's
     * capture time.
     */
    public Date getCapturedAt() {
        return capturedAt;
    }

    public void setCapturedAt(Date capturedAt) {
        this.capturedAt = capturedAt;
    }

    /**
     * Named after the wasUploaded field, so tools that map getters to properties by name see it as
     * wasUploaded.
     */
    public boolean isWasUploaded() {
        return wasUploaded;
    }

    public void setWasUploaded(boolean wasUploaded) {
        this.wasUploaded = wasUploaded;
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        this.frameRate = frameRate;
    }

    /**
     * Leaves ids and ints at 0, the upload flag false and every reference null until the setters
     * run.
     */
    public EcgSession() {
    }

    /**
     * Arguments are assigned one to one in field declaration order; sessionType, filterSetting and
     * dataSettings are adjacent ints, as are id and subjectId as longs, so swapping them compiles
     * without error.
     */
    public EcgSession(long id, long subjectId, String deviceName, Date capturedAt, int frameRate, boolean wasUploaded, int sessionType, int filterSetting, int dataSettings, String dataFileName) {
        this.id = id;
        this.subjectId = subjectId;
        this.deviceName = deviceName;
        this.capturedAt = capturedAt;
        this.frameRate = frameRate;
        this.wasUploaded = wasUploaded;
        this.sessionType = sessionType;
        this.filterSetting = filterSetting;
        this.dataSettings = dataSettings;
        this.dataFileName = dataFileName;
    }
}
