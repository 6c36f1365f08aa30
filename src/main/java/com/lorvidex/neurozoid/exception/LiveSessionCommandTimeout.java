/*
 * Checked exception whose message reports a timeout for the named live session command.
 */
package com.lorvidex.neurozoid.exception;

public class LiveSessionCommandTimeout extends Exception {

    public LiveSessionCommandTimeout(String cmd) {
        super("Live session command timeout - " + cmd);
    }
}
