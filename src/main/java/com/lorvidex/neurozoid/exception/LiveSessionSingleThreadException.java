/*
 * Checked exception whose message says the current thread already waits for a server response to
 * the given command.
 */
package com.lorvidex.neurozoid.exception;

import com.lorvidex.neurozoid.util.Logger;

public class LiveSessionSingleThreadException extends Exception {

    public LiveSessionSingleThreadException(String cmd) {
        super(String.format("This thread already waits server response for - %s. Current thread - %s.", cmd, Logger.getCurrentThreadName()));
    }
}
