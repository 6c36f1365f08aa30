/*
 * Checked exception for a cancelled session that can carry a data size and a frame rate alongside
 * the usual message and cause forms.
 */
package com.lorvidex.neurozoid.exception;

public class SessionCancelledException extends Exception {

    /**
     * dataSize stays 0 and frameRate stays 1000 unless the (dataSize, frameRate) constructor is
     * used; every other constructor leaves these defaults.
     */
    private int dataSize = 0;
    private int frameRate = 1000;

    public SessionCancelledException() {
    }

    public SessionCancelledException(int dataSize, int frameRate) {
        this.dataSize = dataSize;
        this.frameRate = frameRate;
    }

    public SessionCancelledException(String detailMessage) {
        super(detailMessage);
    }

    public SessionCancelledException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public SessionCancelledException(Throwable throwable) {
        super(throwable);
    }

    public int getDataSize() {
        return dataSize;
    }

    public int getFrameRate() {
        return frameRate;
    }
}
