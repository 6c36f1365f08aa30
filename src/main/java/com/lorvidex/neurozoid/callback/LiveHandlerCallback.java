/*
 * Listener for live text messages, completion, errors and server reconnection attempt numbers.
 */
package com.lorvidex.neurozoid.callback;

public interface LiveHandlerCallback {
    void onMessage(String message);

    void onComplete();

    void onError(Throwable error);
    void connectingServerAttempt(int attempt);
}
