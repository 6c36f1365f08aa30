/*
 * Checked exception signalling a finished session, offering the usual Exception constructors for
 * an optional message and cause and adding no state of its own.
 */
package com.lorvidex.neurozoid.exception;

public class SessionFinshedException extends Exception {

    public SessionFinshedException() {
    }

    public SessionFinshedException(String detailMessage) {
        super(detailMessage);
    }

    public SessionFinshedException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public SessionFinshedException(Throwable throwable) {
        super(throwable);
    }
}
