/*
 * Single-method listener told when a process has been closed.
 */
package com.lorvidex.neurozoid.callback;

public interface ProcessExceptionCallback {
    void onClosed();
}
