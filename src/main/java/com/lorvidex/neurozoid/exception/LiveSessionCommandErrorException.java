/*
 * Checked exception built from a server command reply; its message joins the reply's command,
 * result code and message text.
 */
package com.lorvidex.neurozoid.exception;

import com.lorvidex.neurozoid.data.live.TextMessageResult;

public class LiveSessionCommandErrorException extends Exception {

    public LiveSessionCommandErrorException(TextMessageResult result) {
        super(String.format("Live session command error - %s: %s - %s", result.getCmd(), result.getResult(), result.getMessage()));
    }
}
