/*
 * Client for a JSON-over-HTTP backend that builds each request URL from a server base, an action
 * name and query parameters, sends it as GET or POST with a per-action timeout, and passes the
 * parsed JSON to a JsonResultHandler that turns it into a typed BackendResult. One shared instance
 * holds the session state: auth token, login token, username and the relogin flag. auth and
 * getAuthToken fill that state through AuthJsonResultHandler, and the typed request methods send
 * the auth token as "token". When the server reports InvalidAuthToken, callService gets a new auth
 * token with the login token and repeats the request. Credential errors set relogin, which then
 * stops every action except Auth.
 */
package com.lorvidex.neurozoid.backend;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.lorvidex.neurozoid.R;
import com.lorvidex.neurozoid.activity.SettingsMain;
import com.lorvidex.neurozoid.backend.attribute.ResultType;
import com.lorvidex.neurozoid.backend.exception.JsonObjectIsNullException;
import com.lorvidex.neurozoid.backend.handler.GetAvailableStreamsJsonResultHandler;
import com.lorvidex.neurozoid.backend.handler.GetDeviceAliasJsonResultHandler;
import com.lorvidex.neurozoid.backend.handler.GetFunctionsJsonResultHandler;
import com.lorvidex.neurozoid.backend.handler.GetSubjectsJsonResultHandler;
import com.lorvidex.neurozoid.backend.handler.JsonResultHandler;
import com.lorvidex.neurozoid.backend.handler.SendEcgDataJsonResultHandler;
import com.lorvidex.neurozoid.backend.result.BackendResult;
import com.lorvidex.neurozoid.backend.result.Functions;
import com.lorvidex.neurozoid.backend.result.GetAvailableStreamsResult;
import com.lorvidex.neurozoid.backend.result.GetDeviceAliasResult;
import com.lorvidex.neurozoid.backend.result.GetSubjectsResult;
import com.lorvidex.neurozoid.backend.result.SendEcgDataResult;
import com.lorvidex.neurozoid.data.EcgPacket;
import com.lorvidex.neurozoid.data.EcgSession;
import com.lorvidex.neurozoid.util.Logger;
import com.lorvidex.neurozoid.util.ProcessException;
import com.lorvidex.neurozoid.util.TokenManager;
import com.lorvidex.neurozoid.util.UrlUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class WcfHandler {

	/**
	 * The ResultType annotation lets callService pre-build a plain BackendResult for this handler.
	 * Both Auth and GetAuthToken use it to write tokens into the enclosing instance.
	 */
	@ResultType(Class=BackendResult.class)
	private class AuthJsonResultHandler extends JsonResultHandler {

		private String username = "";
		/**
		 * The username is held here and copied to the outer field only after a response passes the
		 * token check.
		 */
		public AuthJsonResultHandler(String username) {
			this.username = username;
		}

		@Override
		public BackendResult handleResult(JSONObject res) throws JsonObjectIsNullException, JSONException {
			Logger.log("start");

			if (res == null)
				throw new JsonObjectIsNullException();

			// It doesn't matter what happens to be inside authToken
			// (except null exception probably), we just take what we get
			authToken = null;
			// org.json getString throws JSONException when the key is missing, and callService's
			// catch block turns that into a failed result.
			authToken = res.getString("authToken");
			// When the response has no loginToken, the stored one is kept, so a refresh that
			// returns only an authToken can still pass the check below.
			if (res.has("loginToken")) {
				loginToken = null;
				loginToken = res.getString("loginToken");
			}

			boolean isSuccess = true;
			// Both tokens must be non-empty. For example, a valid authToken paired with an empty
			// stored login token gives isSuccess false.
			if (authToken == null || "".equals(authToken) || loginToken == null || "".equals(loginToken))
				isSuccess = false;
				
			BackendResult authResult = new BackendResult(isSuccess);
			if (isSuccess) {
				// The inner class has its own username field, so the outer field must be named
				// through WcfHandler.this.
				WcfHandler.this.username = username;
				// save token
				TokenManager.saveToken(context);
				
				// Clearing relogin lets callService accept non-Auth actions again.
				setRelogin(false);
				if (!res.isNull("functions")) {
					JSONObject funcs = res.getJSONObject("functions");
					// The handler fills the shared authFunctions object in place. Its return value
					// is dropped, so this call still returns authResult.
					GetFunctionsJsonResultHandler handlerF = new GetFunctionsJsonResultHandler(authFunctions);
					handlerF.handleResult(funcs);
				}
			}

			return authResult;
		}
	};

	public static final String METHOD_NAME_AUTH = "Auth";
	public static final String METHOD_NAME_GET_AUTH_TOKEN = "GetAuthToken";
	public static final String METHOD_NAME_CHECK_TOKEN = "CheckToken";
	public static final String METHOD_NAME_RESET_PASSWORD = "ResetPassword";
	public static final String METHOD_NAME_GET_SUBJECTS = "GetSubjects";
	public static final String METHOD_NAME_GET_DEVICE_ALIAS = "GetDeviceAlias";
	public static final String METHOD_NAME_UPLOAD_DATA = "UploadData";
	public static final String METHOD_NAME_GET_AVAILABLE_STREAMS = "GetAvailableStreams";
	public static final String METHOD_NAME_GET_FUNCTIONS = "GetFunctions";

	private static final String SERVER_NAME_DEVELOP = "https://dev.service.example/NZWS_war/";
	private static final String SERVER_NAME_TEST = "https://tst.service.example/NZWS_war/";
	private static final String SERVER_NAME_RELEASE = "https://app.service.example/NZWS_war/";
	private static final String SERVER_NAME_LOCAL = "http://203.0.113.10:8088/NZWS_war/";

	/**
	 * Singleton pattern implemented.
	 */
	private static WcfHandler mInstance = null;

	/**
	 * Upload gets 5 * 60 * 1000 = 300000 ms, while other actions use TIMEOUT_DEFAULT. Instances
	 * come from getInstance.
	 */
	protected WcfHandler() {
		// set timeouts
		timeoutMap.put(METHOD_NAME_UPLOAD_DATA, 5 * 60 * 1000);
	}

	/**
	 * A non-blank server URL from settings wins, and build flags pick the base only as a fallback.
	 * Callers append the action name directly to the result.
	 */
	public String getUrl() {
		String result = context != null ? SettingsMain.getServerUrl(context) : null;
		if (result == null || "".equals(result.trim())){
			if (ProcessException.isDebuggable()) {
				// individual build server
				if (ProcessException.isInternalBuild()) result = SERVER_NAME_LOCAL;
				// develop build server
				else if (ProcessException.isDevBuild()) result = SERVER_NAME_DEVELOP;
				// test server
				else if (ProcessException.isTestBuild()) result = SERVER_NAME_TEST;
				// release server in test mode
				else result = SERVER_NAME_RELEASE;
			}else{
				// test server if is not debuggable
				if (ProcessException.isTestBuild()) result = SERVER_NAME_TEST;
				// or release server if is not debuggable (production version)
				else result = SERVER_NAME_RELEASE;
			}
		}
		return result;
	}

	/**
	 * Sent as the "token" query parameter by the typed request methods and replaced after a token
	 * refresh.
	 */
	private String authToken = "";
	private String loginToken = "";
	private String username = "";
	/**
	 * Indexed by session type minus one in getSessionTypeName. It is filled from resources by
	 * setContext unless set earlier.
	 */
	private String[] sessionTypeNames = null;
	/**
	 * Caches the serial from the first getSerialNumber call.
	 */
	private String deviceSerial = null;

	/**
	 * Set by UsernameOrPasswordInvalid or LoginTokenExpired responses and cleared by a successful
	 * auth response.
	 */
	private boolean relogin = false;
	
	public static final int TIMEOUT_DEFAULT = 30000;//ms

	/**
	 * Per-action timeouts in ms. callService uses each one for both the connect timeout and the
	 * socket read timeout.
	 */
	private HashMap<String, Integer> timeoutMap = new HashMap<String, Integer>();

	/**
	 * Lets https requests go through HttpManager even in release builds.
	 */
	private boolean isAllowSelfSigned = false;

	/**
	 * Passed to the functions handlers, which update it in place, so callers holding this object
	 * see the newest flags.
	 */
	private Functions authFunctions = new Functions(false);

	public String getAuthToken()
	{
		return authToken;
	}

	public String getLoginToken()
	{
		return loginToken;
	}

	public String getUsername()
	{
		return username;
	}

	public Functions getAuthFunctions() {
		return authFunctions;
	}

	/**
	 * Accepts only exactly 32 ASCII letters or digits, in any case. Any other value leaves the
	 * token unchanged and returns false.
	 */
	public boolean setAuthToken(String authToken) {
		boolean result = false;

		Pattern p = Pattern.compile("^[a-z0-9]{32}$", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(authToken);
		if (m.matches()) {
			this.authToken = authToken;
			result = true;
		}

		return result;
	}

	public boolean setLoginToken(String loginToken) {
		boolean result = false;

		Pattern p = Pattern.compile("^[a-z0-9]{32}$", Pattern.CASE_INSENSITIVE);
		Matcher m = p.matcher(loginToken);
		if (m.matches()) {
			this.loginToken = loginToken;
			result = true;
		}

		return result;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public void setSessionTypeNames(String[] sessionTypeNames) {
		this.sessionTypeNames = sessionTypeNames;
	}

	/**
	 * Sets the fields to null; isTokenEmpty treats null the same as an empty string.
	 */
	public void clearToken() {
		authToken = null;
		loginToken = null;
		username = null;
	}

	public boolean isTokenEmpty() {
		return ((authToken == null) || "".equals(authToken) || (loginToken == null) || "".equals(loginToken));
	}

	public void setAllowSelfSigned(boolean isAllowSelfSigned) {
		this.isAllowSelfSigned = isAllowSelfSigned;
	}

	public static WcfHandler getInstance() {
		return getInstance(null);
	}

	/**
	 * Creates the instance on first use. Only the first non-null Context is attached, and contexts
	 * passed later are ignored.
	 */
	public static WcfHandler getInstance(Context context) {
		if (mInstance == null)
			mInstance = new WcfHandler();
		if (context != null && mInstance.context == null)
			mInstance.setContext(context);
		return mInstance;
	}
		
	/**
	 * When true, request failures are only logged instead of passed to ProcessException with the
	 * Activity.
	 */
	private boolean isSkipExceptions = false;
	public void skipExceptions(boolean isSkip) {
		isSkipExceptions = isSkip;
	}

	private Context context = null;
	/**
	 * The connection error text is loaded from resources only once, while it is still empty.
	 */
	private String errConnection = "";
	public void setContext(Context context) {
		this.context = context;
		if (this.context != null && sessionTypeNames == null)
			sessionTypeNames = this.context.getResources().getStringArray(R.array.session_type_names);
		if (this.context != null)
			if ("".equals(errConnection))
				errConnection = this.context.getResources().getString(R.string.err_connection);
			
	}

	public static final int HTTP_GET = 1;
	public static final int HTTP_POST = 2;

	/**
	 * Shortcut for a GET request with no body.
	 */
	public BackendResult callService(String action, HashMap<String, String> parameters, JsonResultHandler handler) {
		return callService(action, HTTP_GET, parameters, null, handler);
	}

	/**
	 * Send request to backend.
	 * @param method request method
	 */
	public BackendResult callService(String action, int method, HashMap<String, String> parameters, HttpEntity httpBody, JsonResultHandler handler) {
		// Pre-builds the handler's declared result type so that early returns and error paths
		// still give an object the typed callers can cast. A plain BackendResult is the fallback.
		BackendResult result = createBackendResultObject(handler != null ? handler.getClass() : null);
		if (result == null)
			result = new BackendResult(false);

		// While relogin is set, every action except Auth returns the unsuccessful result at once,
		// without any network call.
		if(relogin && !action.equals(METHOD_NAME_AUTH))
			return result;

		String url = getUrl() + action + "?";

		Logger.log("url: " + url);
		// The parameters are appended after the "?" added above.
		url = UrlUtil.addParametersToUrl(parameters, url);

		try {
			// get timeout
			int timeout = TIMEOUT_DEFAULT;
			// Actions with no map entry use the 30000 ms default.
			if (timeoutMap.containsKey(action))
				timeout = timeoutMap.get(action);

			// create request & add parameters/body
			HttpUriRequest request = null;
			if (method == HTTP_GET)
				request = new HttpGet(url);
			else if (method == HTTP_POST) {
				HttpPost postMtd = new HttpPost(url);
				postMtd.setEntity(httpBody);
				request = postMtd;
			}

			Logger.log("action: " + action + ", method: " + (method == HTTP_GET ? "GET" : "POST") + ", bodyLength: " + (httpBody != null ? httpBody.getContentLength() : -1) + ", timeout: " + timeout);

			HttpParams httpParams = new BasicHttpParams();
		    HttpConnectionParams.setConnectionTimeout(httpParams, timeout);
		    HttpConnectionParams.setSoTimeout(httpParams, timeout);

			HttpResponse resp;
			// https requests go through HttpManager in non-release builds, or when self-signed
			// certificates are allowed. All other requests use a new DefaultHttpClient.
			if (url.toLowerCase().startsWith("https://") && (!ProcessException.isReleaseBuild() || isAllowSelfSigned)) {
				HttpManager.setParams(httpParams);
				resp = HttpManager.execute((HttpRequestBase)request);
			} else
				resp = new DefaultHttpClient(httpParams).execute(request);


			StatusLine statusLine = resp.getStatusLine();

			Logger.log("action: " + action + ", responseStatus: " + statusLine.getReasonPhrase());
			// A non-200 reply has its body logged and then becomes an IOException. The catch block
			// turns that into a failure with code -100 and the reason phrase as the message.
			if (statusLine.getStatusCode() != 200) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				resp.getEntity().writeTo(out);
				out.close();

				String responseString = out.toString();

				Logger.log("action: " + action + ", responseError: " + responseString);

				resp.getEntity().getContent().close();
				throw new IOException(statusLine.getReasonPhrase());
			}

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			resp.getEntity().writeTo(out);
			out.close();

			String responseString = out.toString();

			// auth responses carry tokens, keep them out of the log
			if (METHOD_NAME_AUTH.equals(action) || METHOD_NAME_GET_AUTH_TOKEN.equals(action))
				Logger.log("action: " + action + ", responseValue: <hidden>");
			else
				Logger.log("action: " + action + ", responseValue: " + responseString);
	        
			JSONObject responseObject = null;

			boolean isSuccess = true;
			// An empty body skips parsing, so the handler receives null. AuthJsonResultHandler,
			// for example, throws on null.
			if (responseString != null && !"".equals(responseString)) {
				responseObject = new JSONObject(responseString);
				int errorCode = 0;
				String errorMessage = null;
				result.setLastErrorCode(errorCode);
				result.setLastErrorMessage(errorMessage);

				// The server's errorCode field is read as a string, and a literal "null" counts as
				// no error.
				if (responseObject.has("errorCode"))
					errorMessage = responseObject.getString("errorCode");

				// Any real error code ends the call here without running the handler.
				if(errorMessage != null && !"".equals(errorMessage) && !"null".equalsIgnoreCase(errorMessage)) {
					if ("InvalidAuthToken".equalsIgnoreCase(errorMessage)) {
						// Gets a new auth token with the stored login token. On success it
						// replaces "token" in the caller's map, only if that key is present, and
						// re-runs the whole request recursively, returning that result.
						BackendResult ares = getAuthToken(loginToken);
						if (ares.isSuccess()) {
							if (parameters.containsKey("token"))
								parameters.put("token", getAuthToken());

							result = callService(action, method, parameters, httpBody, handler);
						} else {
							result.setSuccess(ares.isSuccess());
							result.setLastErrorCode(ares.getLastErrorCode());
							result.setLastErrorMessage(ares.getLastErrorMessage());
						}
					} else if ("UsernameOrPasswordInvalid".equalsIgnoreCase(errorMessage)) {
						// Rejected credentials and expired login tokens both set relogin, which
						// blocks later calls until Auth succeeds.
						setRelogin(true);
						isSuccess = false;
						result.setSuccess(isSuccess);
						result.setLastErrorMessage(errorMessage);
					} else if ("LoginTokenExpired".equalsIgnoreCase(errorMessage)) {
						// ask user to re-auth
						setRelogin(true);
						isSuccess = false;
						result.setSuccess(isSuccess);
						result.setLastErrorMessage(errorMessage);
					} else {
						// Any other error code gets the generic code -100 and the server's text as
						// the message.
						result.setLastErrorCode(-100);
						result.setLastErrorMessage(errorMessage);
						isSuccess = false;
						result.setSuccess(isSuccess);
					}
					return result;
				}

			}

			// Without a handler, a reply with no error code counts as success.
			if (handler != null)
				result = handler.handleResult(responseObject);
			else
				result.setSuccess(isSuccess);

		} catch (Exception connEx) {
			// The failure is shown through ProcessException only when the context is an Activity
			// and skipping is off. Otherwise it is just logged with the URL.
			if (isSkipExceptions || !(context instanceof Activity))
				Logger.log(connEx, getUrl() + action);
			else
				ProcessException.DoProcess(connEx, (Activity) context);
			
			if (result == null)
				result = new BackendResult(false);
			else
				result.setSuccess(false);
				
			result.setLastErrorCode(-100);
			result.setLastErrorMessage(connEx.getMessage());
		}

		return result;
	}

	/**
	 * Try to get new auth token by using login token 
	 */
	public BackendResult refreshToken() {
		return getAuthToken(loginToken);
	}

	// Tries to create BackendResult with ResultType annotation 
	private BackendResult createBackendResultObject(Class<? extends JsonResultHandler> handlerClass) {
		BackendResult result = null;

		if (handlerClass != null && handlerClass.isAnnotationPresent(ResultType.class)) {
			ResultType resultType = handlerClass.getAnnotation(ResultType.class);
			Class<? extends BackendResult> resultTypeClass = resultType.Class();
			if (resultTypeClass != null) {
				try {
					// use Boolean as parameter 
					Constructor<? extends BackendResult> resultTypeClassConstructor = resultTypeClass.getConstructor(Boolean.class);
					result = resultTypeClassConstructor.newInstance(false);
				} catch (NoSuchMethodException e) {
					Logger.log(e);
				} catch (InvocationTargetException e) {
					Logger.log(e);
				} catch (InstantiationException e) {
					Logger.log(e);
				} catch (IllegalAccessException e) {
					Logger.log(e);
				}
			}
		}

		return result;
	}

	/**
	 * Sends the device serial, password and user name as query parameters of a GET request.
	 */
	public BackendResult auth(String userName, String password) {
		Logger.log("username - " + userName);

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("device", getSerialNumber());
    	params.put("password", password);
    	params.put("userName", userName);

		return callService(METHOD_NAME_AUTH, params, new AuthJsonResultHandler(userName));
	}

	public boolean isRelogin() {
		return relogin;
	}

	public void setRelogin(boolean flag) {
		relogin = flag;
	}

	/**
	 * Uses the stored username, so it depends on an earlier successful auth or on setUsername.
	 */
	public BackendResult getAuthToken(String loginToken) {

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("device", getSerialNumber());
		params.put("userName", username);
		params.put("loginToken", loginToken);

		return callService(METHOD_NAME_GET_AUTH_TOKEN, params, new AuthJsonResultHandler(username));
	}

	public BackendResult resetPassword(String userName) {
		Logger.log("username - " + userName);

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("userName", userName);

		return callService(METHOD_NAME_RESET_PASSWORD, params, null);
	}

	public Functions getFunctions() {

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("token", getAuthToken());

		// The cast holds because the handler's ResultType makes callService build or return the
		// matching subclass.
		return (Functions)callService(METHOD_NAME_GET_FUNCTIONS, params, new GetFunctionsJsonResultHandler(authFunctions));
	}

	public GetSubjectsResult getSubjects() {
		Logger.log("start");

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("token", getAuthToken());

		return (GetSubjectsResult)callService(METHOD_NAME_GET_SUBJECTS, params, new GetSubjectsJsonResultHandler());
	}

	public GetDeviceAliasResult getDeviceAlias(String deviceList) {
		Logger.log("start");

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("token", getAuthToken());
		params.put("deviceList", deviceList);

		return (GetDeviceAliasResult)callService(METHOD_NAME_GET_DEVICE_ALIAS, params, new GetDeviceAliasJsonResultHandler());
	}

	public GetAvailableStreamsResult getAvailableStreams() {
		Logger.log("start");

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("token", getAuthToken());

		return (GetAvailableStreamsResult)callService(METHOD_NAME_GET_AVAILABLE_STREAMS, params, new GetAvailableStreamsJsonResultHandler());
	}

	/**
	 * Query parameters describe the session. The capture time goes in epoch ms, and the format is
	 * "C" when the server version setting is 1, otherwise "D". EcgDataEntity streams the samples
	 * as the POST body and reports progress to the listener.
	 */
	public SendEcgDataResult sendEcdData(EcgSession ecgSession, List<EcgPacket> ecgData, HttpEntityProgressListener progressListener) {

		final Date captureAt = ecgSession.getCapturedAt();
		final Calendar cal = Calendar.getInstance();
		final TimeZone tz = cal.getTimeZone();
		final long localCaptureAt = captureAt.getTime();
		final String filename = ecgSession.getDataFileName();

		Logger.log(String.format("captureAt - %d (GMT), %d (Local)", captureAt.getTime(), localCaptureAt));
		Logger.log(String.format("subject_id - %d, trace_time - %tc, tz - %s, samples - %d, fileName - %s, dataSize - %d", ecgSession.getSubjectId(), captureAt, tz.getID(), ecgSession.getFrameRate(), filename, (filename != null ? new File(filename).length() : -1)));

		int serverVer = SettingsMain.getServerVersion(context);
		Logger.log("serverVersion - " + serverVer);

		int sessionType = ecgSession.getSessionType();
		int dataSettings = ecgSession.getDataSettings();
		String sessionTypeName = getSessionTypeName(sessionType);
		Logger.log(String.format("sessionType - %d, sessionTypeName - %s, dataSettings - %d", sessionType, sessionTypeName, dataSettings));

		HashMap<String, String> params = new HashMap<String, String>();
		params.put("token", getAuthToken());
		params.put("subject_id", String.valueOf(ecgSession.getSubjectId()));
		params.put("trace_time", String.valueOf(localCaptureAt));
		params.put("samples", String.valueOf(ecgSession.getFrameRate()));
		params.put("format", (serverVer == 1 ? "C" : "D"));
		params.put("tz", tz.getID());
		params.put("trace_type", sessionTypeName);
		params.put("filter_setting", String.valueOf(ecgSession.getFilterSetting()));

		HttpEntity data = new EcgDataEntity(ecgData, serverVer, dataSettings, captureAt, filename, progressListener);

		return (SendEcgDataResult)callService(METHOD_NAME_UPLOAD_DATA, HTTP_POST, params, data, new SendEcgDataJsonResultHandler());
	}

	/**
	 * Session types are 1-based; for example, type 2 maps to sessionTypeNames[1], and 0 or any
	 * value past the array length gives "".
	 */
	public String getSessionTypeName(int sessionType) {
		return (sessionType > 0 && sessionType <= sessionTypeNames.length) ? sessionTypeNames[sessionType - 1] : "";
	}

    /**
     * Reads the ro.serialno system property through reflection on android.os.SystemProperties. An
     * empty value or a reflection failure gives "emulator", which is then cached like a real
     * serial.
     */
    public String getSerialNumber() {
    	
		if (deviceSerial != null) 
			return deviceSerial; 
		 
		try { 
			Class<?> c = Class.forName("android.os.SystemProperties"); 
			Method get = c.getMethod("get", String.class); 
			deviceSerial = (String)get.invoke(c, "ro.serialno"); 
		} 
		catch (Exception ignored) { 

		} 
		 
		if( android.text.TextUtils.isEmpty(deviceSerial)) 
			deviceSerial = "emulator"; 
		 
		return deviceSerial; 
	} 
}
