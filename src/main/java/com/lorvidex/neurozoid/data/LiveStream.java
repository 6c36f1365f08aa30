package com.lorvidex.neurozoid.data;

import java.io.Serializable;

/**
 * A subject's live stream as listed by the server, with the graph colour the reader gives it.
 * toString is the subject name, so lists of streams join into titles.
 */
public class LiveStream implements Serializable {

    private int subjectId;
    private long traceTime;
    private String subjectName;
    private String traceType;
    private boolean isSubscribed;
    private int color;

    public LiveStream(int subjectId, long traceTime, String subjectName, String traceType, boolean isSubscribed) {
        this.subjectId = subjectId;
        this.traceTime = traceTime;
        this.subjectName = subjectName;
        this.traceType = traceType;
        this.isSubscribed = isSubscribed;
    }

    public int getSubjectId() {
        return subjectId;
    }

    /**
     * Start of the trace in epoch milliseconds.
     */
    public long getTrackTime() {
        return traceTime;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public boolean isSubscribed() {
        return isSubscribed;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    @Override
    public String toString() {
        return subjectName;
    }
}
