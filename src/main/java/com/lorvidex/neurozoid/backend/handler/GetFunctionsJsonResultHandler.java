/*
 * Copies boolean feature flags from a JSON response onto a Functions object supplied at
 * construction, then marks it successful and returns that same object. Flags that are missing or
 * null in the JSON keep whatever value the object already held, so earlier values survive. Because
 * the handler keeps one Functions instance, repeated calls mutate and return the same object.
 */
package com.lorvidex.neurozoid.backend.handler;

import com.lorvidex.neurozoid.backend.attribute.ResultType;
import com.lorvidex.neurozoid.backend.exception.JsonObjectIsNullException;
import com.lorvidex.neurozoid.backend.result.Functions;
import com.lorvidex.neurozoid.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

@ResultType(Class = Functions.class)
public class GetFunctionsJsonResultHandler extends JsonResultHandler {
	/**
	 * Target that every call mutates; handleResult returns this reference.
	 */
	private Functions functions;

	public GetFunctionsJsonResultHandler(Functions functions) {
		this.functions = functions;
	}

	@Override
	public Functions handleResult(JSONObject res) throws JsonObjectIsNullException, JSONException {
		Logger.log("start");
		if (res == null) {
			throw new JsonObjectIsNullException();
		}
		Logger.log("Result: " + res.toString());

		processFunctionsResponse(res);
		functions.setSuccess(true);
		return functions;
	}

	/**
	 * isNull is true for both a missing key and an explicit JSON null, so either case leaves a
	 * flag untouched. A non-boolean value makes getBoolean throw JSONException, possibly after
	 * earlier flags were already set, and success is then never set.
	 */
	private void processFunctionsResponse(JSONObject res) throws JSONException {
		if (!res.isNull("canMark")) {
			functions.setCanMark(res.getBoolean("canMark"));
		}
		if (!res.isNull("fatigue")) {
			functions.setFatigue(res.getBoolean("fatigue"));
		}
		if (!res.isNull("stress")) {
			functions.setStress(res.getBoolean("stress"));
		}
		if (!res.isNull("stressAndStim")) {
			functions.setStressAndStim(res.getBoolean("stressAndStim"));
		}
		if (!res.isNull("recovery")) {
			functions.setRecovery(res.getBoolean("recovery"));
		}
		if (!res.isNull("trainer")) {
			functions.setTrainer(res.getBoolean("trainer"));
		}
		if (!res.isNull("viewResults")) {
			functions.setViewResults(res.getBoolean("viewResults"));
		}
		Logger.log("canMark: " + functions.isCanMark());
		Logger.log("fatigue: " + functions.isFatigue());
		Logger.log("stress: " + functions.isStress());
		Logger.log("stressAndStim: " + functions.isStressAndStim());
		Logger.log("recovery: " + functions.isRecovery());
		Logger.log("trainer: " + functions.isTrainer());
		Logger.log("viewResults: " + functions.isViewResults());
	}

}
