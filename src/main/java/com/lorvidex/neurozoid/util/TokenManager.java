/*
 * Keeps WcfHandler's session tokens in the default shared preferences across app restarts.
 * initializeWcfHandlerToken loads both stored tokens into the handler and, only if the handler
 * accepts both, the username too. saveToken writes the handler's current values back. clearToken
 * removes the tokens from both places and records whether a re-login follows.
 */
package com.lorvidex.neurozoid.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.lorvidex.neurozoid.backend.WcfHandler;

/**
 * Utility to manage Token
 */
public class TokenManager {
	public static final String PREF_AUTH_TOKEN				= "authToken";
	public static final String PREF_LOGIN_TOKEN				= "loginToken";
	public static final String PREF_RELOGIN					= "isRelogin";
	public static final String PREF_USERNAME				= "username";

	public static boolean initializeWcfHandlerToken(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		String authToken = preferences.getString(PREF_AUTH_TOKEN, null);
		String loginToken = preferences.getString(PREF_LOGIN_TOKEN, null);
		boolean isTokenValid = false;
		// If either token is missing or empty, the handler is left untouched and false is
		// returned.
		if ((authToken != null) && (!"".equals(authToken))
				&& (loginToken != null) && (!"".equalsIgnoreCase(loginToken))) {
			// The token exists
			isTokenValid = WcfHandler.getInstance().setAuthToken(authToken);
			// The login token is only passed on after the handler accepts the auth token.
			if (isTokenValid) {
				isTokenValid = WcfHandler.getInstance().setLoginToken(loginToken);
			}
		}

		if (isTokenValid) {
			String username = preferences.getString(PREF_USERNAME, null);
			// A missing username does not make the tokens invalid; the handler keeps whatever
			// username it had.
			if ((username != null) && (!"".equals(username))) {
				WcfHandler.getInstance().setUsername(username);
			}
		}

		return isTokenValid;
	}

	public static void clearToken(Context context, boolean isRelogin) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(PREF_AUTH_TOKEN);
		editor.remove(PREF_LOGIN_TOKEN);
		// The username is left in place; only the two tokens are removed.
		editor.putBoolean(PREF_RELOGIN, isRelogin);
		// commit writes synchronously, before the handler's in-memory tokens are cleared.
		editor.commit();

		WcfHandler.getInstance().clearToken();
	}

	public static void saveToken(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		WcfHandler handler = WcfHandler.getInstance();
		editor.putString(PREF_AUTH_TOKEN, handler.getAuthToken());
		editor.putString(PREF_LOGIN_TOKEN, handler.getLoginToken());
		editor.putString(PREF_USERNAME, handler.getUsername());
		// Saving a session drops the re-login flag that clearToken set.
		editor.remove(PREF_RELOGIN);
		editor.commit();
	}
}
