/*
 * Parses the JSON reply to an ECG data upload into a successful SendEcgDataResult carrying an
 * EcgDataResponse. The payload may arrive wrapped under a "Result" key or at top level. When all
 * five metrics are missing or null, the no-argument EcgDataResponse is used. Otherwise each
 * present metric is read as a double, and any absent metric defaults to 0.
 */
package com.lorvidex.neurozoid.backend.handler;

import com.lorvidex.neurozoid.backend.attribute.ResultType;
import com.lorvidex.neurozoid.backend.exception.JsonObjectIsNullException;
import com.lorvidex.neurozoid.backend.result.BackendResult;
import com.lorvidex.neurozoid.backend.result.SendEcgDataResult;
import com.lorvidex.neurozoid.data.EcgDataResponse;
import com.lorvidex.neurozoid.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

@ResultType(Class = SendEcgDataResult.class)
public class SendEcgDataJsonResultHandler extends JsonResultHandler {

	@Override
	public BackendResult handleResult(JSONObject res) throws JsonObjectIsNullException, JSONException {
		Logger.log("start");
		if (res == null) {
			throw new JsonObjectIsNullException();
		}
		// has is true even when "Result" maps to JSON null, and getJSONObject then throws
		// JSONException.
		if (res.has("Result")) {
			res = res.getJSONObject("Result");
		}
		Logger.log("Result: " + res.toString());

		double cvt = 0;
		double confidence = 0;
		double hrMean = 0;
		double cardiacReserve = 0;
		double crChange = 0;
		EcgDataResponse ecgDataResponse;
		// For example, {"cvt": 1.5} takes the else branch and gives (1.5, 0, 0, 0, 0), while {}
		// takes this branch.
		if (res.isNull("cvt") && res.isNull("confidence") && res.isNull("hrMean") && res.isNull("cardiacReserve") && res.isNull("crChange")) {
			ecgDataResponse = new EcgDataResponse();
		} else {
			if (!res.isNull("cvt")) {
				cvt = res.getDouble("cvt");
			}
			if (!res.isNull("confidence")) {
				confidence = res.getDouble("confidence");
			}
			if (!res.isNull("hrMean")) {
				hrMean = res.getDouble("hrMean");
			}
			if (!res.isNull("cardiacReserve")) {
				cardiacReserve = res.getDouble("cardiacReserve");
			}
			if (!res.isNull("crChange")) {
				crChange = res.getDouble("crChange");
			}
			Logger.log("cvt: " + cvt + ", confidence: " + confidence + ", hrMean: " + hrMean + ", cardiacReserve: " + cardiacReserve + ", crChange: " + crChange);
			ecgDataResponse = new EcgDataResponse(cvt, confidence, hrMean, cardiacReserve, crChange);
		}
		// Success is set on both branches, including the empty one.
		SendEcgDataResult result = new SendEcgDataResult(true);
		result.setEcgDataResponse(ecgDataResponse);
		return result;
	}
}
