/*
 * Checked exception carrying a device connection error message, optionally with the cause that
 * triggered it.
 */
package com.lorvidex.neurozoid.exception;

public class NzDeviceConnectionException extends Exception {
    public NzDeviceConnectionException(String message) {
        super(message);
    }

    public NzDeviceConnectionException(String message,Throwable t) {
        super(message, t);
    }
}
