/*
 * Base for WebSocket clients: subclasses implement connect, sending, ping and close for a concrete
 * transport, and report events through the protected on*Callback methods. Each of these forwards
 * to the optional callback given at construction, skips a null callback, and logs any exception
 * the callback throws, so listener errors do not reach the transport code. The self-signed flag is
 * only stored here, for subclasses to read.
 */
package com.lorvidex.neurozoid.backend;

import com.lorvidex.neurozoid.callback.WebSocketClientCallback;
import com.lorvidex.neurozoid.util.Logger;

public abstract class WebSocketClient {

	protected String url;
	private WebSocketClientCallback callback;

	private boolean isAllowSelfSigned = false;

	
	public WebSocketClient(String url, WebSocketClientCallback callback) {
		this.url = url;
		this.callback = callback;
	}

	public String getUrl() {
		return url;
	}

	protected boolean isAllowSelfSigned() {
		return isAllowSelfSigned;
	}

	public void setAllowSelfSigned(boolean isAllowSelfSigned) {
		this.isAllowSelfSigned = isAllowSelfSigned;
	}

	public abstract void connect();
	public abstract void sendTextMessage(String message);
	public abstract void sendBinaryMessage(byte[] data);
	public abstract void ping();
	public abstract void close();

	/*
	 * Callback invocations
	 */
	protected void onConnectCallback(Throwable error) {
		try {
			if (callback != null)
				callback.onConnect(error);
		} catch (Exception ex) {
			Logger.log(ex);
		}
	}

	protected void onTextMessageCallback(String message) {
		try {
			if (callback != null)
				callback.onTextMessage(message);
		} catch (Exception ex) {
			Logger.log(ex);
		}
	}

	protected void onBinaryMessageCallback(byte[] data) {
		try {
			if (callback != null)
				callback.onBinaryMessage(data);
		} catch (Exception ex) {
			Logger.log(ex);
		}
	}

	protected void onErrorCallback(Throwable error) {
		try {
			if (callback != null)
				callback.onError(error);
		} catch (Exception ex) {
			Logger.log(ex);
		}
	}

	protected void onCloseCallback(Throwable error) {
		try {
			if (callback != null)
				callback.onClose(error);
		} catch (Exception ex) {
			Logger.log(ex);
		}
	}
}
