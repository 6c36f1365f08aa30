/*
 * Adds to the client-messaging contract a notice that a session task ended, carrying its data and
 * any exception.
 */
package com.lorvidex.neurozoid.callback;

import com.lorvidex.neurozoid.data.SessionTaskData;

public interface SessionTaskCallback extends SessionServiceCallback {
    void onTaskEnded(boolean isError, SessionTaskData sessionTaskData, Exception exception);
}
