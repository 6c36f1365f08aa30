/*
 * Adapts the AndroidAsync websocket to the app's WebSocketClient base. connect sends an upgrade
 * GET through an AsyncHttpClient on the default AsyncServer; the connect callback stores the
 * socket and attaches the string, data and closed callbacks, and the closed callback detaches
 * them, clears the field and reports the close. Send and close copy the field once and do nothing
 * while it is null, that is before a connection or after close.
 */
package com.lorvidex.neurozoid.backend.websocket;

import com.lorvidex.neurozoid.backend.TrustAllManager;
import com.lorvidex.neurozoid.backend.WebSocketClient;
import com.lorvidex.neurozoid.callback.WebSocketClientCallback;
import com.lorvidex.neurozoid.util.Logger;
import com.lorvidex.neurozoid.util.ProcessException;
import com.koushikdutta.async.AsyncServer;
import com.koushikdutta.async.ByteBufferList;
import com.koushikdutta.async.DataEmitter;
import com.koushikdutta.async.callback.CompletedCallback;
import com.koushikdutta.async.callback.DataCallback;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.WebSocket;
import com.koushikdutta.async.http.spdy.SpdyMiddleware;

import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.AllowAllHostnameVerifier;

public class KoushWebSocketClient extends WebSocketClient {

    private WebSocket webSocketClient = null;

    public KoushWebSocketClient(String url, WebSocketClientCallback callback) {
        super(url, callback);
    }

    public void connect() {

        AsyncHttpClient asyncHttpClient = new AsyncHttpClient(AsyncServer.getDefault());

        if(this.url.toLowerCase().startsWith("wss://") && (!ProcessException.isReleaseBuild() || isAllowSelfSigned())) {
            SpdyMiddleware sslMiddleware = asyncHttpClient.getSSLSocketMiddleware();
            try {
                TrustManager[] trustManagers = new TrustManager[] { new TrustAllManager() };
                SSLContext sc = SSLContext.getInstance("TLS");
                sc.init(null, trustManagers, new SecureRandom());
                sslMiddleware.setSSLContext(sc);
                sslMiddleware.setTrustManagers(trustManagers);
            } catch (NoSuchAlgorithmException e) {
                Logger.log(e);
            } catch (KeyManagementException e) {
                Logger.log(e);
            }
            sslMiddleware.setHostnameVerifier(new AllowAllHostnameVerifier());
            sslMiddleware.setSpdyEnabled(true);
            sslMiddleware.setConnectAllAddresses(true);
            asyncHttpClient.getSocketMiddleware().setConnectAllAddresses(true);
        }

        URI serverUri = URI.create(this.url);
        AsyncHttpGet get = new AsyncHttpGet(this.url.replace("ws://", "http://").replace("wss://", "https://"));
        get.setTimeout(5000);
        asyncHttpClient.websocket(get, serverUri.getScheme(), wsConnectCallback);
    }

    // The closed callback clears webSocketClient, so each call works on the socket it read once.
    public void sendTextMessage(String message) {
        WebSocket webSocket = webSocketClient;
        if(webSocket != null)
            webSocket.send(message);
    }

    public void sendBinaryMessage(byte[] buffer) {
        WebSocket webSocket = webSocketClient;
        if(webSocket != null)
            webSocket.send(buffer);
    }

    public void ping() {
        webSocketClient.ping("");
    }

    public void close() {
        WebSocket webSocket = webSocketClient;
        if(webSocket != null)
            webSocket.close();
    }

    WebSocketConnectCallback wsConnectCallback = new WebSocketConnectCallback();

    WebSocket.StringCallback wsStringCallback  = new WebSocket.StringCallback() {

        @Override
        public void onStringAvailable(String s) {
            onTextMessageCallback(s);
        }
    };

    DataCallback wsDataCallback  = new DataCallback() {

        @Override
        public void onDataAvailable(DataEmitter dataEmitter, ByteBufferList byteBufferList) {
            // Copies all buffered bytes into one array before recycle hands the buffers back to
            // the library, so the listener gets data that stays valid.
            onBinaryMessageCallback(byteBufferList.getAllByteArray());
            byteBufferList.recycle();
        }
    };

    CompletedCallback wsCompleteCallback  = new CompletedCallback() {

        @Override
        public void onCompleted(Exception e) {
            // The null check keeps a second completion from failing, and detaching the callbacks
            // first stops further events for the closed socket reaching this object.
            if(webSocketClient != null) {
                webSocketClient.setStringCallback(null);
                webSocketClient.setDataCallback(null);
                webSocketClient.setClosedCallback(null);
                webSocketClient = null;
            }
            onCloseCallback(e);
        }
    };

    private class WebSocketConnectCallback implements AsyncHttpClient.WebSocketConnectCallback {

        @Override
        public void onCompleted(Exception error, WebSocket webSocket) {
            // The field is assigned even when webSocket is null, so a failed connect clears any
            // earlier socket, and the error, null on success, goes to the base connect callback.
            webSocketClient = webSocket;
            if(webSocket != null) {
                webSocket.setStringCallback(wsStringCallback);
                webSocket.setDataCallback(wsDataCallback);
                webSocket.setClosedCallback(wsCompleteCallback);
            }
            onConnectCallback(error);
        }
    }
}
