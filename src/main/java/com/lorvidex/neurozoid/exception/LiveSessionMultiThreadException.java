/*
 * Checked exception whose message names another thread already waiting for a server response to a
 * command, plus the current thread.
 */
package com.lorvidex.neurozoid.exception;

import com.lorvidex.neurozoid.util.Logger;

public class LiveSessionMultiThreadException extends Exception {
    public LiveSessionMultiThreadException(Thread anotherThread, String cmd) {
        super(String.format("Another thread - %s, already waits server response for - %s. Current thread - %s.", Logger.getThreadName(anotherThread), cmd, Logger.getCurrentThreadName()));
    }
}
