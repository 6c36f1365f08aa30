/*
 * Sends session messages to clients, either as block index plus response code, or as a message
 * code with a Bundle.
 */
package com.lorvidex.neurozoid.callback;

import android.os.Bundle;

public interface SessionServiceCallback {
    void sendMessageToClients(int sessionId, int blockIndex, int responseCode);
    void sendMessageToClients(int sessionId, int what, Bundle data);
}
