/*
 * Converts a JSON response with an "aliases" array into a successful GetDeviceAliasResult holding
 * one BluetoothDeviceAlias per element, pairing a device serial number with its alias. Both fields
 * are required in every element, so one malformed entry throws JSONException for the whole
 * response.
 */
package com.lorvidex.neurozoid.backend.handler;

import com.lorvidex.neurozoid.backend.attribute.ResultType;
import com.lorvidex.neurozoid.backend.exception.JsonObjectIsNullException;
import com.lorvidex.neurozoid.backend.result.GetDeviceAliasResult;
import com.lorvidex.neurozoid.data.BluetoothDeviceAlias;
import com.lorvidex.neurozoid.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ResultType(Class = GetDeviceAliasResult.class)
public class GetDeviceAliasJsonResultHandler extends JsonResultHandler {

	@Override
	public GetDeviceAliasResult handleResult(JSONObject res) throws JsonObjectIsNullException, JSONException {
		Logger.log("start");
		if (res == null) {
			throw new JsonObjectIsNullException();
		}
		Logger.log("Result: " + res.toString());

		List<BluetoothDeviceAlias> aliases = new ArrayList<BluetoothDeviceAlias>();
		// An empty array gives a successful result with an empty list, while a missing "aliases"
		// key throws JSONException.
		JSONArray jAliases = res.getJSONArray("aliases");
		int count = jAliases.length();
		Logger.log("aliases count: " + count);
		for (int i = 0; i < count; i++) {
			JSONObject jDevAlias = jAliases.getJSONObject(i);
			String serialNo = jDevAlias.getString("serialNo");
			String alias = jDevAlias.getString("alias");
			// Logs each pair before it is wrapped, so the log shows how far parsing got if a later
			// element fails.
			Logger.log("alias: serialNo - " + serialNo + ", alias - " + alias);
			BluetoothDeviceAlias devAlias = new BluetoothDeviceAlias(serialNo, alias);
			aliases.add(devAlias);
		}
		GetDeviceAliasResult result = new GetDeviceAliasResult(true);
		result.setDeviceAliases(aliases);
		Logger.log("Aliases loaded: " + (aliases != null ? aliases.size() : "<null>"));
		return result;
	}
}
