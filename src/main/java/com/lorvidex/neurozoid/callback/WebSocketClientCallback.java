/*
 * Receives WebSocket connect, close and error events, each with a Throwable, plus incoming text
 * and binary messages.
 */
package com.lorvidex.neurozoid.callback;

public interface WebSocketClientCallback {

    void onConnect(Throwable error);

    void onClose(Throwable error);

    void onError(Throwable error);

    void onTextMessage(String message);

    void onBinaryMessage(byte[] binaryMessage);
}
