/*
 * Single-method listener that a countdown notifies once it finishes.
 */
package com.lorvidex.neurozoid.callback;

public interface CountdownTaskCallback {
    void countdownFinished();
}
