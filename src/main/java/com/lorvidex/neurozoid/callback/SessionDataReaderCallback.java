/*
 * Host-side contract for reading session data: the void methods push live block bytes, progress,
 * elapsed-time and text updates, while the int and boolean getters let the caller query event
 * indices, event count and RR correction settings.
 */
package com.lorvidex.neurozoid.callback;

public interface SessionDataReaderCallback {
    void sendLiveData(byte[] blockData);

    void notifyShow();

    void subjectClosed(int blockCounter);

    void setFinished();

    void removeTopEventIndex();

    void notifyUpdateProgress(int blockCounter, int responseCode, boolean save);

    void notifyUpdateTimeLabel(long sessionLiveTime, boolean logError);

    void notifyUpdateText(String updateMessage);

    int getTopEventIndex();

    int getEventsCount();

    int getRrAbsoluteCorrection();

    boolean isNeedRrAbsoluteCorrection();
    boolean isLiveSession();
    void serverConnectionAttempt(int attempt);
    void onComplete();
}
