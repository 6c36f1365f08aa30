/*
 * Base type for handlers that turn a parsed JSON response into a BackendResult; subclasses may
 * narrow the return type.
 */
package com.lorvidex.neurozoid.backend.handler;

import com.lorvidex.neurozoid.backend.exception.JsonObjectIsNullException;
import com.lorvidex.neurozoid.backend.result.BackendResult;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class JsonResultHandler {

	public abstract BackendResult handleResult(JSONObject res) throws JsonObjectIsNullException, JSONException;
}
