/*
 * Connects to a "live" WebSocket endpoint derived from the WcfHandler base URL and exchanges text
 * commands and binary data with it, using one of three socket libraries chosen at construction.
 * connect retries up to ten times and proves the link with a synchronous ping. A synchronous
 * command records the calling thread and command name in shared fields, sends, then blocks until
 * the inner callback handler matches a reply on the socket's thread and notifies it. Replies that
 * match no pending command go to LiveHandlerCallback.onMessage. Only one synchronous command may
 * be pending at a time, and commands need a prior successful connect.
 */
package com.lorvidex.neurozoid.backend;

import android.util.Log;

import com.lorvidex.neurozoid.backend.result.BackendResult;
import com.lorvidex.neurozoid.backend.websocket.CodeButlerWebSocketClient;
import com.lorvidex.neurozoid.backend.websocket.KoushWebSocketClient;
import com.lorvidex.neurozoid.backend.websocket.TooTallNateWebSocketClient;
import com.lorvidex.neurozoid.callback.LiveHandlerCallback;
import com.lorvidex.neurozoid.callback.WebSocketClientCallback;
import com.lorvidex.neurozoid.data.live.LiveCommandResult;
import com.lorvidex.neurozoid.data.live.PingResult;
import com.lorvidex.neurozoid.data.live.TextMessageResult;
import com.lorvidex.neurozoid.exception.LiveSessionCommandTimeout;
import com.lorvidex.neurozoid.exception.LiveSessionMultiThreadException;
import com.lorvidex.neurozoid.exception.LiveSessionNotConnectedException;
import com.lorvidex.neurozoid.exception.LiveSessionSingleThreadException;
import com.lorvidex.neurozoid.exception.SessionCancelledException;
import com.lorvidex.neurozoid.util.Logger;
import com.lorvidex.neurozoid.util.UrlUtil;
import com.google.gson.Gson;

import java.security.cert.CertificateException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveHandler {

	/**
	 * Selectors for the constructor's webSocketLib argument; any other value leaves
	 * webSocketClient null, so sendCommand, sendData and close then throw
	 * LiveSessionNotConnectedException.
	 */
	public static int 		WEB_SOCKET_LIB_KOUSH = 1;
	public static int 		WEB_SOCKET_LIB_TOO_TALL_NATE = 2;
	public static int 		WEB_SOCKET_LIB_CODE_BUTLER = 3;
	
	/**
	 * Command names sent as the base of each text command; a text reply counts as the answer only
	 * when its cmd field equals the name that was sent.
	 */
	public  static String 	CMD_SESSION_INIT 							= "init_writer_multi";
	public  static String 	CMD_SESSION_INIT_READER 					= "init_reader_multi";
	public  static String 	CMD_SESSION_REINIT_WRITER 					= "reinit_writer";
	public  static String 	CMD_SESSION_CLOSE_WRITER 					= "close_writer";
	public  static String 	CMD_SESSION_CLOSE_READER 					= "close_reader";
	public  static String 	CMD_SESSION_ADD_SUBJECT_TO_READER 			= "add_subject_to_stream";
	public  static String 	CMD_SESSION_REMOVE_SUBJECT_FROM_READER 		= "remove_subject_from_stream";
	public  static String 	CMD_PING 									= "ping";
	
	/**
	 * Values of the command_type field in incoming JSON that onTextMessage treats as possible
	 * command replies.
	 */
	public  static String 	MESSAGE_TYPE_TEXT 							= "textMessage";
	public  static String 	MESSAGE_TYPE_PING 							= "ping";
	
	private WebSocketClient				webSocketClient = null;
	private boolean 					isConnected = false;
	private boolean 					isAborted = false;
	private Thread 				        webSocketThread = null;
	/**
	 * Name of the pending synchronous command, used to match replies and to fill the thread
	 * exceptions; null when nothing is pending.
	 */
	private String 						webSocketCommand = null;
	private boolean 					isWebSocketCommandResponseReceived = false;
	/**
	 * Records a notify that came before the waiter reached wait(), so waitForConfirmation skips
	 * waiting instead of missing it.
	 */
	private boolean 					isWebSocketThreadNotified = false;
	/**
	 * Reply parsed by onTextMessage for the pending command; read by sendCommand only after
	 * isWebSocketCommandResponseReceived is true.
	 */
	private LiveCommandResult 			webSocketResult = null;
	private LiveHandlerCallback 		callback = null;
	
	/**
	 * Built at field initialisation, before the constructor body runs, so it already exists when
	 * handed to the library client.
	 */
	private WebSocketClientCallbackHandler webSocketClientCallback = new WebSocketClientCallbackHandler(); 

	public LiveHandler(LiveHandlerCallback callback, int webSocketLib) {
		
		this.callback = callback;
		
		String uri = WcfHandler.getInstance().getUrl();
		
		// The base URL is expected to end with a path separator, as "live" is appended with none.
		uri += "live";
		
		// http(s):// -> ws(s)://
		if ( uri.toLowerCase().startsWith("http://") || uri.toLowerCase().startsWith("https://") ) {
			uri = "ws" + uri.substring(4);
		}
		
		if ( webSocketLib == WEB_SOCKET_LIB_KOUSH ) {
			webSocketClient = new KoushWebSocketClient(uri, webSocketClientCallback);
		} else if ( webSocketLib == WEB_SOCKET_LIB_TOO_TALL_NATE ) {
			webSocketClient = new TooTallNateWebSocketClient(uri, webSocketClientCallback);
		} else if ( webSocketLib == WEB_SOCKET_LIB_CODE_BUTLER ) {
			webSocketClient = new CodeButlerWebSocketClient(uri, webSocketClientCallback);
		} 
		
		if ( webSocketClient != null ) {
			Logger.log("WebSocketLib: " + webSocketClient.getClass().getName());
		} else {
			Logger.log("WebSocketLib: UNKNOWN !!!");
		}
	}
	
	public boolean isConnected() {
		return isConnected;
	}
	
	public void setAllowSelfSigned(boolean allowSelfSigned) {
		webSocketClient.setAllowSelfSigned(allowSelfSigned);
	}
	
	/**
	 * With isAsync true, connectInternal returns without waiting, so whether isConnected() is
	 * already true at the check depends on onConnect having run.
	 */
	public void connect(boolean isAsync) throws LiveSessionNotConnectedException {
		
		Throwable error = null;
		
		// Up to 10 attempts with 200 ms sleeps between them. An exception in one attempt is logged
		// and the loop moves on to the next attempt; abortConnection ends the attempts.
		for ( int counter = 1; counter <= 10 && !isAborted; counter++) {
			
			try {
				
				if( callback != null ) {
					callback.connectingServerAttempt(counter);
				}
				
				connectInternal( isAsync);
			
				Logger.logd("LiveSession: connected - " + isConnected() + " Attempt #" + counter);
				
				// success and exception are the values left by the latest onConnect call for this
				// attempt.
				if ( !webSocketClientCallback.isSuccess() ) {
					
					Throwable exception = webSocketClientCallback.getException();
					
					Throwable cause = null;
					
					if ( exception != null ) {
						cause = exception.getCause();
					}
					
					// certificate problems will not go away by retrying
					if ( exception != null &&
						 exception instanceof SSLHandshakeException &&
					     cause != null &&
					     cause instanceof CertificateException		
					) {
						error = exception;
						break;
					}
				}
				
				if ( isConnected() ) {
					
					Logger.logd("Sending PING command to ensure live connection is ok...");
					
					// Synchronous ping that waits up to 30 seconds; connectInternal's wait already
					// cleared webSocketThread, so sendCommand's pending check passes.
					PingResult pingResult = sendPing(false);
					
					Logger.log(String.format("PING response: success - %b, counter - %d, value - %s", pingResult.isOk(), pingResult.getCounter(), pingResult.getValue()));
					
					if ( pingResult.isOk() ) {
						return;
					}
				}
				
				Logger.log("Sleeping...");
				// If sendPing throws, control jumps to the catch and this sleep is skipped before
				// the next attempt.
				Thread.sleep(200);
			
			} catch (Exception e) {
				// An InterruptedException from abortConnection lands here; the loop then sees
				// isAborted and stops.
				Logger.log(e);
			}
		}
		
		// Only the certificate failure above throws. Running out of attempts returns with
		// isConnected() false, so the caller drops the handler and goes on offline.
		if ( error != null ) {
			throw new LiveSessionNotConnectedException(error);
		}
	}
	
	private void connectInternal(boolean isAsync) {
		
	    Logger.logd("Connecting: " + webSocketClient.getUrl() );
		
	    // set before connecting, so an answer that comes at once still finds the waiting thread
	    webSocketThread = isAsync ? null : Thread.currentThread();
	    isWebSocketThreadNotified = false;
	    // The waiting thread is woken by onConnect on success or failure, or by onClose.
	    webSocketClient.connect();
	    
	    if ( isAsync == false ) {
	    	// Waits with no time limit, so a library that never calls back keeps the caller
	    	// blocked until abortConnection interrupts it.
	    	waitForConfirmation(0);
	    }
	}
	
	/**
	 * A timeout of 0 waits with no limit. The wait ends on notify from the socket callbacks (also
	 * one that came before the wait began), on the timeout, or on interrupt from abortConnection.
	 * The caller sets webSocketThread before it sends. The finally block clears the pending
	 * thread and command, so the next synchronous command passes the check in sendCommand and late
	 * replies no longer match.
	 */
	private void waitForConfirmation(long timeout) {
		try {
			synchronized (webSocketThread) {
				if ( !isWebSocketThreadNotified ) {
					// Holding the thread object's monitor while checking the flag pairs with
					// notifyWebSocketThread, which sets the flag under the same monitor.
					webSocketThread.wait(timeout);
				}
			}
			
		} catch (Exception e) {
			Logger.log(e);
		} finally {
			webSocketThread = null;
			webSocketCommand = null;
		}
	}
	
	/**
	 * Sets the flag that ends connect's loop and makes a pending synchronous command throw
	 * SessionCancelledException once its wait returns.
	 */
	public void abortConnection() {
		  
		isAborted = true;
		  
		// Interrupting the blocked thread makes wait() throw; waitForConfirmation catches it and
		// returns, so the caller then checks isAborted.
		if ( webSocketThread != null && webSocketThread.isAlive() ) {
			
			webSocketThread.interrupt();
			
			webSocketThread = null;
			webSocketCommand = null;
		}
	}
	
	/**
	 * Does nothing when no synchronous caller is registered, so async commands and late replies
	 * wake no one.
	 */
	public void notifyWebSocketThread() {
		try {
			if ( webSocketThread != null ) {
				synchronized (webSocketThread) {
					isWebSocketThreadNotified = true;
					webSocketThread.notify();
				}
			}
		} catch (Exception e) {
			Logger.log(e);
		}
	}
	
	private LiveCommandResult sendCommand(String cmd, HashMap<String, String> parameters, boolean isAsync) throws LiveSessionNotConnectedException, LiveSessionSingleThreadException, LiveSessionMultiThreadException, LiveSessionCommandTimeout, SessionCancelledException {
		 
		LiveCommandResult result = null;
		Logger.log("Command: " + cmd + ", parametersCount: " + (parameters != null ? parameters.size() : "<null>"));
		
		// Each new command clears an earlier abort, so abortConnection only cancels work that is
		// already running.
		isAborted = false;
		
		// A synchronous command while another is pending fails at once: the same thread gets
		// LiveSessionSingleThreadException, any other thread LiveSessionMultiThreadException.
		if ( isAsync == false && webSocketThread != null ) {
			
			Thread currentThread = Thread.currentThread();
			
			if ( webSocketThread.getId() == currentThread.getId() ) {
				throw new LiveSessionSingleThreadException( webSocketCommand != null ? webSocketCommand : "");
			}
			
			throw new LiveSessionMultiThreadException( webSocketThread, webSocketCommand != null ? webSocketCommand : "");
		}
		
		if ( webSocketClient == null || isConnected == false ) {
			throw new LiveSessionNotConnectedException();
		}
		
		String cmdFull = UrlUtil.addParametersToUrl(parameters, cmd);
		 
		// keep the auth token out of the log
		String logToken = parameters != null ? parameters.get("token") : null;
		// Replaces every occurrence of the token text with ***; an empty token is skipped since
		// replacing "" would insert *** between every character.
		Logger.log("Command with parameters: " + (logToken != null && !logToken.isEmpty() ? cmdFull.replace(logToken, "***") : cmdFull));
		
		if ( isAsync == false ) {
			// These are reset so a result or flag left from an earlier command is not taken as
			// this command's reply. They are set before sending, as the reply may come at once.
			webSocketThread = Thread.currentThread();
			isWebSocketThreadNotified = false;
			webSocketCommand = cmd;
			webSocketResult = null;
			isWebSocketCommandResponseReceived = false;
		}
		
		webSocketClient.sendTextMessage(cmdFull);
		 
		if ( isAsync == false ) {
			// Waits up to 30 seconds; the wait also ends early on abort or on onClose, which sends
			// no reply.
			waitForConfirmation(30000);
			// Checked before the reply flag, so an abort yields SessionCancelledException rather
			// than a timeout.
			if ( isAborted ) {
				throw new SessionCancelledException("Session stopped");
			}
		  
			if ( isWebSocketCommandResponseReceived == false ) { 
				throw new LiveSessionCommandTimeout(cmd);
			}
		 
			// Async commands skip this and return null; their replies reach the callback through
			// onMessage.
			result = checkCommandResult(webSocketResult, cmd, parameters, isAsync);
		}
		
		return result;
	}
	
	/**
	 * Maps server error replies: non-error results are returned as they are.
	 */
	private LiveCommandResult checkCommandResult(LiveCommandResult result, String cmd, HashMap<String, String> parameters, boolean isAsync) throws LiveSessionNotConnectedException, LiveSessionSingleThreadException, LiveSessionMultiThreadException, LiveSessionCommandTimeout, SessionCancelledException {
		
		if ( result.isErr() ) {
			
			if ( "InvalidAuthToken".equals(result.getMessage()) ) {
			 
				WcfHandler wcfHandler = WcfHandler.getInstance();
							
				BackendResult br = wcfHandler.refreshToken();
		
				if ( br.isSuccess() ) {
					
					if ( parameters.containsKey("token") ) {
						parameters.put("token", wcfHandler.getAuthToken());
					}
					
					// The resent command goes through sendCommand again, so its reply passes
					// through this check in turn.
					result = sendCommand(cmd, parameters, isAsync);
				} else {
					// A failed refresh turns into an error result carrying the refresh error
					// message instead of the server's.
					result = new TextMessageResult("err", br.getLastErrorMessage(), cmd);
				}
			} else if ( "LoginTokenExpired".equals(result.getMessage()) ) {
				throw new LiveSessionNotConnectedException();
			} else if ( !(result instanceof PingResult) ) {
				// Any other error becomes a TextMessageResult carrying the server message and this
				// command name. A ping's error stays a PingResult, as sendPing returns one.
				result = new TextMessageResult("err", result.getMessage(), cmd);
			}
		}
		
		return result;
	}

	
	/**
	 * The cast assumes the reply is a TextMessageResult, which onTextMessage produces for matching
	 * textMessage replies.
	 */
	public TextMessageResult sendSessionInit(int subjectId, Date traceTime, int samples, String format, String traceType ) throws LiveSessionNotConnectedException, LiveSessionMultiThreadException, LiveSessionSingleThreadException, LiveSessionCommandTimeout, SessionCancelledException {
		
		String token = WcfHandler.getInstance().getAuthToken();
		
		Calendar cal = Calendar.getInstance();
		TimeZone tz = cal.getTimeZone();
		// Date.getTime() gives milliseconds since the epoch; the device's default time-zone ID is
		// sent alongside it as tz.
		long localTraceTime = traceTime.getTime();
		
		HashMap<String, String> params = new HashMap<String, String>();
		
		params.put("token",       token);
		params.put("subject_id",  String.valueOf(subjectId));
		params.put("trace_time",  String.valueOf(localTraceTime));
		params.put("tz",          tz.getID());
		params.put("samples",     String.valueOf(samples));
		params.put("format",      format);
		params.put("trace_type",  traceType);
		
		return (TextMessageResult)sendCommand(CMD_SESSION_INIT, params, false);
	}
	
	public TextMessageResult sendSessionReInit(int subjectId) throws LiveSessionNotConnectedException, LiveSessionMultiThreadException, LiveSessionSingleThreadException, LiveSessionCommandTimeout, SessionCancelledException {
		
		String token = WcfHandler.getInstance().getAuthToken();
		
		HashMap<String, String> params = new HashMap<String, String>();
		
		params.put("token",       token);
		params.put("subject_id",  String.valueOf(subjectId));
		
		return (TextMessageResult)sendCommand(CMD_SESSION_REINIT_WRITER, params, false);
	}
	
	public TextMessageResult sendSessionInitReader() throws LiveSessionNotConnectedException, LiveSessionMultiThreadException, LiveSessionSingleThreadException, LiveSessionCommandTimeout, SessionCancelledException {
		
		String token = WcfHandler.getInstance().getAuthToken();
		
		HashMap<String, String> params = new HashMap<String, String>();
		
		params.put("token",       token);
		
		return (TextMessageResult)sendCommand(CMD_SESSION_INIT_READER, params, false);
	}
	
	public TextMessageResult sendSessionCloseWriter() throws LiveSessionNotConnectedException, LiveSessionMultiThreadException, LiveSessionSingleThreadException, LiveSessionCommandTimeout, SessionCancelledException {
		return (TextMessageResult)sendCommand(CMD_SESSION_CLOSE_WRITER, null, false);
	}
	
	public TextMessageResult sendSessionCloseReader() throws LiveSessionNotConnectedException, LiveSessionMultiThreadException, LiveSessionSingleThreadException, LiveSessionCommandTimeout, SessionCancelledException {
		return (TextMessageResult)sendCommand(CMD_SESSION_CLOSE_READER, null, false);
	}
	
	/**
	 * With isAsync true no reply is awaited and the method returns null.
	 */
	public PingResult sendPing(boolean isAsync) throws LiveSessionNotConnectedException, LiveSessionSingleThreadException, LiveSessionMultiThreadException, LiveSessionCommandTimeout, SessionCancelledException {
		return (PingResult)sendCommand(CMD_PING, null, isAsync);
	}
	
	/**
	 * Sent without waiting; the server's reply, if any, arrives through callback.onMessage.
	 */
	public void addSubjectToReader(int subjectId) throws LiveSessionNotConnectedException, LiveSessionMultiThreadException, LiveSessionSingleThreadException, LiveSessionCommandTimeout, SessionCancelledException {
		
		String token = WcfHandler.getInstance().getAuthToken();
		
		HashMap<String, String> params = new HashMap<String, String>();
		
		params.put("token",       token);
		params.put("subject_id",  String.valueOf(subjectId));
		
		sendCommand(CMD_SESSION_ADD_SUBJECT_TO_READER, params, true);
	}
	
	public void removeSubjectFromReader(int subjectId) throws LiveSessionNotConnectedException, LiveSessionMultiThreadException, LiveSessionSingleThreadException, LiveSessionCommandTimeout, SessionCancelledException {
		
		String token = WcfHandler.getInstance().getAuthToken();
		
		HashMap<String, String> params = new HashMap<String, String>();
		
		params.put("token",       token);
		params.put("subject_id",  String.valueOf(subjectId));
		
		sendCommand(CMD_SESSION_REMOVE_SUBJECT_FROM_READER, params, true);
	}
	
	/**
	 * Binary frames are sent without waiting and take no part in reply matching.
	 */
	public void sendData(byte[] buf) throws LiveSessionNotConnectedException {
		
		if ( webSocketClient == null || isConnected == false ) {
			throw new LiveSessionNotConnectedException();
		}
		
		webSocketClient.sendBinaryMessage(buf);
	}
	
	/**
	 * The client's close is expected to lead to onClose, which clears isConnected and reports to
	 * the callback.
	 */
	public void close() throws LiveSessionNotConnectedException {
		
		if ( webSocketClient == null || isConnected == false ) {
			throw new LiveSessionNotConnectedException();
		}
		
		Logger.log("Closing conncetion...");
		
		webSocketClient.close();
	}
	
	/**
	 * Runs on the socket library's thread and writes the outer handler's shared fields, waking the
	 * blocked caller through notifyWebSocketThread.
	 */
	private class WebSocketClientCallbackHandler implements WebSocketClientCallback {
		
		private Throwable exception = null;
		private boolean success = false;
		
		public Throwable getException() {
			return exception;
		}
		
		public boolean isSuccess() {
			return success;
		}
		
		/**
		 * Both branches update isConnected before notifying, so connectInternal's caller reads the
		 * outcome right after its wait returns.
		 */
		@Override
		public void onConnect(Throwable error) {
			if ( error != null ) {
				Logger.log(error);
				isConnected = false;
				success = false;
				exception = error;
				notifyWebSocketThread();
			} else {
				Log.i("Websocket", "Opened");
				isConnected = true;
				success = true;
				exception = null;
				notifyWebSocketThread();
			}
		}
			
		@Override
		public void onTextMessage(String message) {
			
			Logger.logd("TextMessage: " + message);
			
			String command_type = "";
			
			try {
				// A message that is not JSON or lacks command_type leaves command_type empty, so
				// it is never matched and goes to the callback.
				command_type = new JSONObject(message).getString("command_type");
			} catch (JSONException e) {
				Logger.log(e);
			}
			
			boolean isCommandResponseReceived = false;
			
			// A message counts as the awaited reply only while a synchronous command is pending
			// and its command_type is textMessage or ping. A ping reply answers only a pending
			// ping.
			if ( webSocketThread != null && webSocketCommand != null && !"".equals(webSocketCommand) && (command_type.equals(MESSAGE_TYPE_TEXT) || command_type.equals(MESSAGE_TYPE_PING))   ) {
				
				if ( command_type.equals(MESSAGE_TYPE_PING) ) {
					
					if ( CMD_PING.equals(webSocketCommand) ) {
						webSocketResult = new Gson().fromJson(message, PingResult.class);
						isCommandResponseReceived = true;
					}
					
				} else {	
					
					TextMessageResult textResult = new Gson().fromJson(message, TextMessageResult.class);
					
					// A text reply for another command, for example cmd close_reader while
					// close_writer is pending, is forwarded to the callback and the wait goes on.
					if ( textResult != null && webSocketCommand.equals(textResult.getCmd()) ) {
						webSocketResult = textResult;
						isCommandResponseReceived = true;
					}
				}
				
				// The result and flag are set before the notify, so the woken caller finds both in
				// place.
				if ( isCommandResponseReceived ) {	
					isWebSocketCommandResponseReceived = true;
					notifyWebSocketThread();
				}
			}
			
			// anything that is not the awaited command response goes to the callback
			if ( isCommandResponseReceived == false && callback != null ) {
				// Also receives replies to async commands and any reply arriving after its
				// synchronous caller gave up.
				callback.onMessage(message);
			}
		}
		
		@Override
		public void onBinaryMessage(byte[] data) {
			Logger.logd("BinaryMessage: " + (data != null ? "length = " + data.length : "<null>") );
		}
		
		/**
		 * Left empty; this handler reacts to failures in onConnect and onClose.
		 */
		@Override
		public void onError(Throwable error) {
		}
		
		@Override
		public void onClose(Throwable error) {
			
			// Closing also wakes a waiting command. With no reply received, that command ends in
			// LiveSessionCommandTimeout. A socket that never opened (a failed connect, which some
			// libraries report as a close) lost no connection, so the session is not told.
			boolean wasConnected = isConnected;
			isConnected = false;
			notifyWebSocketThread();
					
			// An error close reports to callback.onError whether or not the socket had opened.
			if ( error != null ) {
		
				Logger.logd("Disconnect error");
				Logger.log(error);
				
				if ( callback != null ) {
					callback.onError(error);
				}
			} else {
				if ( callback != null && wasConnected ) {
					callback.onComplete();
				}
				Logger.logd("Disconnect success");
			}
			
		}
	}
}
