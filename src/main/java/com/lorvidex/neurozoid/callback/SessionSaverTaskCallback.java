package com.lorvidex.neurozoid.callback;

import com.lorvidex.neurozoid.task.SessionSaverTask;

/**
 * The finished task is passed back so one receiver can tell which saver ended.
 */
public interface SessionSaverTaskCallback {
    /**
     *
     * @param isError - save operation finished with error
     * @param exception - caused exception
     */
    void onTaskEnded(boolean isError, Exception exception, SessionSaverTask task);
}
