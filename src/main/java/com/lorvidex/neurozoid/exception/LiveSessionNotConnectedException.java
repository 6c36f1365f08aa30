/*
 * Checked exception telling the caller to call 'connect' first; the second constructor also keeps
 * the underlying cause.
 */
package com.lorvidex.neurozoid.exception;

public class LiveSessionNotConnectedException extends Exception {

    public LiveSessionNotConnectedException() {
        super("Not connected, please call 'connect' first.");
    }

    public LiveSessionNotConnectedException(Throwable innerException) {
        super("Not connected, please call 'connect' first.", innerException);
    }
}
