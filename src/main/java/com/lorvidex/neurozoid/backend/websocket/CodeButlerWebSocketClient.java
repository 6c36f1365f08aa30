/*
 * Adapts the codebutler android_websockets client to the app's WebSocketClient base. Each connect
 * call builds a fresh library client wired to one shared listener, which forwards connect, text,
 * binary, disconnect and error events to the base callbacks. Send and close act on the client made
 * by the latest connect, so calling them before any connect throws NullPointerException.
 */
package com.lorvidex.neurozoid.backend.websocket;

import com.lorvidex.neurozoid.backend.WebSocketClient;
import com.lorvidex.neurozoid.callback.WebSocketClientCallback;
import com.lorvidex.neurozoid.util.Logger;
import com.lorvidex.neurozoid.util.ProcessException;

import java.net.URI;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class CodeButlerWebSocketClient extends WebSocketClient {

    private com.codebutler.android_websockets.WebSocketClient webSocketClient;

    /**
     * Disconnect code and reason are dropped: the base close callback always gets null, and so
     * does the connect callback.
     */
    private com.codebutler.android_websockets.WebSocketClient.Listener webSocketClientHandler = new com.codebutler.android_websockets.WebSocketClient.Listener() {

        @Override
        public void onConnect() {
            onConnectCallback(null);
        }

        @Override
        public void onMessage(String message) {
            onTextMessageCallback(message);
        }

        @Override
        public void onMessage(byte[] data) {
            onBinaryMessageCallback(data);
        }

        @Override
        public void onDisconnect(int code, String reason) {
            onCloseCallback(null);
        }

        @Override
        public void onError(Exception error) {
            onErrorCallback(error);
        }
    };

    public CodeButlerWebSocketClient(String url, WebSocketClientCallback callback) {
        super(url, callback);
    }

    public void connect() {
        URI serverUri = URI.create(this.url);
        webSocketClient = new com.codebutler.android_websockets.WebSocketClient(serverUri, webSocketClientHandler, null);
        if (this.url.startsWith("wss://") || this.url.startsWith("https://")) {
            TrustManager[] trustManagers = null;
            if(ProcessException.isReleaseBuild()) {
                try {
                    // On release builds, initialising the factory with a null KeyStore selects the
                    // platform's default trust store; if this throws, trustManagers stays null and
                    // that null is still passed on below.
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
                    tmf.init((KeyStore) null);
                    trustManagers = tmf.getTrustManagers();
                } catch (Exception e) {
                    Logger.log(e);
                }
            } else {
                trustManagers = new TrustManager[] {
                    new X509TrustManager() {
                        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        }

                        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        }

                        public X509Certificate[] getAcceptedIssuers() {
                            return new X509Certificate[0];
                        }
                    }
                };
            }
            try {
                // setTrustManagers is static, so the setting is held by the library class rather
                // than by this instance.
                com.codebutler.android_websockets.WebSocketClient.setTrustManagers(trustManagers);
            } catch (Exception e) {
                Logger.log(e);
            }
        }
        // Connecting only after the trust managers are set lets the TLS handshake use them.
        webSocketClient.connect();
    }

    public void sendTextMessage(String message) {
        webSocketClient.send(message);
    }

    public void sendBinaryMessage(byte[] buffer) {
        webSocketClient.send(buffer);
    }

    public void ping() {

    }

    public void close() {
        webSocketClient.disconnect();
    }
}
