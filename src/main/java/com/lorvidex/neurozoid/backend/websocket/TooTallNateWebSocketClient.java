/*
 * Adapts the org.java_websocket client to the app's WebSocketClient base. A private inner
 * subclass, also named WebSocketClient, turns the library's open, message, close and error events
 * into the base callbacks, which is why the outer class names its parent fully qualified. connect
 * builds a new inner client on each call and, for secure URLs, sets its socket factory before
 * connecting; send and close act on that instance, so they throw NullPointerException before the
 * first connect.
 */
package com.lorvidex.neurozoid.backend.websocket;

import com.lorvidex.neurozoid.callback.WebSocketClientCallback;
import com.lorvidex.neurozoid.util.Logger;
import com.lorvidex.neurozoid.util.ProcessException;

import java.net.URI;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.java_websocket.client.DefaultSSLWebSocketClientFactory;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.handshake.ServerHandshake;

public class TooTallNateWebSocketClient extends com.lorvidex.neurozoid.backend.WebSocketClient {

    private WebSocketClient webSocketClient = null;

    public TooTallNateWebSocketClient(String url, WebSocketClientCallback callback) {
        super(url, callback);
    }

    public void connect() {
        URI serverUri = URI.create(this.url);
        webSocketClient = new WebSocketClient(serverUri);
        if (this.url.startsWith("wss://") || this.url.startsWith("https://")) {
            // On release builds, key and trust managers come from the platform defaults (null key
            // store and password, null KeyStore), and any exception is logged, leaving the client
            // without the SSL factory.
            if(ProcessException.isReleaseBuild()) {
                try {
                    KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
                    kmf.init(null, null);
                    TrustManagerFactory tmf = TrustManagerFactory.getInstance("X509");
                    tmf.init((KeyStore) null);
                    SSLContext sslContext = SSLContext.getInstance("TLS");
                    sslContext.init(null, null, null);
                    sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
                    sslContext.getSocketFactory();
                    webSocketClient.setWebSocketFactory(new DefaultSSLWebSocketClientFactory(sslContext));
                } catch (Exception e) {
                    Logger.log(e);
                }
            } else {
                TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
                    public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                    public void checkClientTrusted(
                            java.security.cert.X509Certificate[] certs, String authType) throws CertificateException {
                    }
                    public void checkServerTrusted(
                            java.security.cert.X509Certificate[] certs, String authType) throws CertificateException {
                    }
                } };
                try {
                    SSLContext sc = SSLContext.getInstance("TLS");
                    sc.init(null, trustAllCerts, new java.security.SecureRandom());
                    webSocketClient.setWebSocketFactory(new DefaultSSLWebSocketClientFactory(sc));
                } catch (Exception e) {
                    Logger.log(e);
                }
            }
        }
        // Runs after any factory is set, since the factory must be in place before the socket is
        // opened.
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
        webSocketClient.close();
    }

    private class WebSocketClient extends org.java_websocket.client.WebSocketClient {

        public WebSocketClient(URI serverUri) {
            // Uses the Draft_17 handshake, no extra headers and a 60000 ms connect timeout.
            super(serverUri, new Draft_17(), new HashMap<String, String>(), 60000);
        }

        @Override
        public void onOpen(ServerHandshake handshake) {
            onConnectCallback(null);
        }

        @Override
        public void onMessage(String message) {
            onTextMessageCallback(message);
        }

        @Override
        public void onMessage(ByteBuffer bytes) {
            onBinaryMessageCallback(bytes.array());
        }

        /**
         * Close code, reason and the remote flag are dropped; the base close callback always gets
         * null.
         */
        @Override
        public void onClose(int code, String reason, boolean remote) {
            onCloseCallback(null);
        }

        @Override
        public void onError(Exception e) {
            onErrorCallback(e);
        }
    }
}
