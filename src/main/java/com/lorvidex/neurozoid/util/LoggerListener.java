package com.lorvidex.neurozoid.util;

import java.util.Date;

/**
 * Interface for implementation of registered log facilities
 */
public interface LoggerListener {
    /**
     * Log information
     *
     * @param message Message with debug information
     */
    public void onLog(String message);

    /**
     * Request to rotate current log
     */
    public void rotateLog( Date date );
}
