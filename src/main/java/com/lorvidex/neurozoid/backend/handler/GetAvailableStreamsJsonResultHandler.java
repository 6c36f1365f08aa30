/*
 * Turns a JSON response holding a "streams" array into a successful GetAvailableStreamsResult with
 * one LiveStream per element. Each element is read field by field. subjectId and subjectName are
 * required, while traceTime, traceType and isSubscribed fall back to 0, null and false when
 * missing or JSON null. A missing required key or a wrong value type makes org.json throw
 * JSONException, which propagates out of handleResult rather than skipping the element.
 */
package com.lorvidex.neurozoid.backend.handler;

import com.lorvidex.neurozoid.backend.attribute.ResultType;
import com.lorvidex.neurozoid.backend.exception.JsonObjectIsNullException;
import com.lorvidex.neurozoid.backend.result.BackendResult;
import com.lorvidex.neurozoid.backend.result.GetAvailableStreamsResult;
import com.lorvidex.neurozoid.data.LiveStream;
import com.lorvidex.neurozoid.util.Logger;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ResultType(Class = GetAvailableStreamsResult.class)
public class GetAvailableStreamsJsonResultHandler extends JsonResultHandler {

	@Override
	public BackendResult handleResult(JSONObject res) throws JsonObjectIsNullException, JSONException {
		Logger.log("start");
		if (res == null) {
			throw new JsonObjectIsNullException();
		}
		Logger.log("Result: " + res.toString());

		List<LiveStream> streams = new ArrayList<LiveStream>();
		// getJSONArray throws JSONException when "streams" is absent or not an array, so no
		// streams must arrive as an empty array, which yields an empty list.
		JSONArray jStreams = res.getJSONArray("streams");
		int count = jStreams.length();
		Logger.log("streams count: " + count);
		for (int i = 0; i < count; i++) {
			JSONObject jStream = jStreams.getJSONObject(i);
			int subjectId = jStream.getInt("subjectId");
			// A missing traceTime becomes 0, which the log line below prints as the epoch date in
			// the local time zone.
			long traceTime = jStream.isNull("traceTime") ? 0 : jStream.getLong("traceTime");
			String subjectName = jStream.getString("subjectName");
			String traceType = jStream.isNull("traceType") ? null : jStream.getString("traceType");
			boolean isSubscribed = jStream.isNull("isSubscribed") ? false : jStream.getBoolean("isSubscribed");
			Logger.log(String.format("stream: subjectId - %d, traceTime - %s, subjectName - %s, traceType - %s, isSubscribed - %b",
												subjectId, new Date(traceTime).toString(), subjectName, traceType, isSubscribed));
			LiveStream stream = new LiveStream(subjectId, traceTime, subjectName, traceType, isSubscribed);
			streams.add(stream);
		}
		// Success is set only after every element parsed; any exception above returns no partial
		// list.
		GetAvailableStreamsResult result = new GetAvailableStreamsResult(true);
		result.setAvailableStreams(streams);
		Logger.log("Streams loaded: " + (streams != null ? streams.size() : "<null>"));
		return result;
	}
}
