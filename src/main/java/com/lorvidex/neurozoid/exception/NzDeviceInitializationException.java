/*
 * Checked exception carrying a device initialization error message, optionally wrapping the
 * underlying cause.
 */
package com.lorvidex.neurozoid.exception;

public class NzDeviceInitializationException extends Exception {
    public NzDeviceInitializationException(String message) {
        super(message);
    }

    public NzDeviceInitializationException(String message,Throwable t) {
        super(message, t);
    }
}
