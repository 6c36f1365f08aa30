/*
 * A stand-in for the CodeButler android-websockets client, which no package registry serves. It
 * keeps the members the app calls and hands the socket work to Java-WebSocket 1.3.0.
 */
package com.codebutler.android_websockets;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.client.DefaultSSLWebSocketClientFactory;
import org.java_websocket.drafts.Draft_17;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class WebSocketClient {

    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);

        void onError(Exception error);
    }

    /**
     * Trust managers for wss connections; null means the platform's default ones.
     */
    private static TrustManager[] sTrustManagers;

    private final URI mURI;
    private final Listener mListener;
    private final Map<String, String> mHeaders = new HashMap<String, String>();
    private org.java_websocket.client.WebSocketClient mClient;

    public WebSocketClient(URI uri, Listener listener, List<BasicNameValuePair> extraHeaders) {
        mURI = uri;
        mListener = listener;
        if (extraHeaders != null) {
            for (BasicNameValuePair header : extraHeaders) {
                // Headers go into a map, so a repeated header name keeps only its last value,
                // whereas the CodeButler client writes every pair of its list into the handshake.
                mHeaders.put(header.getName(), header.getValue());
            }
        }
    }

    public static void setTrustManagers(TrustManager[] trustManagers) {
        sTrustManagers = trustManagers;
    }

    /**
     * Connects on a background thread. The listener hears onConnect, or onError followed by
     * onDisconnect when the connection fails, as Java-WebSocket reports it.
     */
    public void connect() {
        mClient = new org.java_websocket.client.WebSocketClient(mURI, new Draft_17(), mHeaders, 0) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                mListener.onConnect();
            }

            @Override
            public void onMessage(String message) {
                mListener.onMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                mListener.onMessage(data);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                mListener.onDisconnect(code, reason);
            }

            @Override
            public void onError(Exception ex) {
                mListener.onError(ex);
            }
        };
        if ("wss".equalsIgnoreCase(mURI.getScheme())) {
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, sTrustManagers, null);
                mClient.setWebSocketFactory(new DefaultSSLWebSocketClientFactory(sslContext));
            } catch (Exception e) {
                // This failure is reported on the caller's thread before connect returns, whereas
                // the CodeButler client does all its connecting, and reports its errors, on its
                // own background thread.
                mListener.onError(e);
                mListener.onDisconnect(CloseFrame.NEVER_CONNECTED, e.getMessage());
                return;
            }
        }
        mClient.connect();
    }

    public void disconnect() {
        if (mClient != null) {
            mClient.close();
        }
    }

    public void send(String data) {
        mClient.send(data);
    }

    public void send(byte[] data) {
        mClient.send(data);
    }
}
