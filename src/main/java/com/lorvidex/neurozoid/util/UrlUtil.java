package com.lorvidex.neurozoid.util;

import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

public class UrlUtil {

	/**
	 * Appends the parameters URL-encoded as key=value pairs joined by '&'. A '?' is added when the
	 * URL has none, and a '&' when it already has a query that does not end in '?' or '&'. Null or
	 * empty parameters leave the URL unchanged; a null value is sent empty.
	 */
	public static String addParametersToUrl(HashMap<String, String> parameters, String url) {
		if (parameters == null || parameters.isEmpty())
			return url;

		StringBuilder sb = new StringBuilder(url);
		if (url.indexOf('?') < 0)
			sb.append('?');
		else if (!url.endsWith("?") && !url.endsWith("&"))
			sb.append('&');

		boolean isFirst = true;
		for (Map.Entry<String, String> param : parameters.entrySet()) {
			if (!isFirst)
				sb.append('&');
			isFirst = false;
			String value = param.getValue() != null ? param.getValue() : "";
			sb.append(Uri.encode(param.getKey())).append('=').append(Uri.encode(value));
		}
		return sb.toString();
	}
}
