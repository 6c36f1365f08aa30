/*
 * Builds a successful GetSubjectsResult from a "subjects" JSON array, creating one Subject per
 * element from its required id and name. Unlike the other handlers, it logs nothing.
 */
package com.lorvidex.neurozoid.backend.handler;

import com.lorvidex.neurozoid.backend.attribute.ResultType;
import com.lorvidex.neurozoid.backend.exception.JsonObjectIsNullException;
import com.lorvidex.neurozoid.backend.result.GetSubjectsResult;
import com.lorvidex.neurozoid.data.Subject;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@ResultType(Class = GetSubjectsResult.class)
public class GetSubjectsJsonResultHandler extends JsonResultHandler {

	@Override
	public GetSubjectsResult handleResult(JSONObject res) throws JsonObjectIsNullException, JSONException {
		if (res == null) {
			throw new JsonObjectIsNullException();
		}
		List<Subject> subjects = new ArrayList<Subject>();
		JSONArray jSubjects = res.getJSONArray("subjects");
		int count = jSubjects.length();
		for (int i = 0; i < count; i++) {
			JSONObject jSubj = jSubjects.getJSONObject(i);
			int id = jSubj.getInt("id");
			String name = jSubj.getString("name");
			// The JSON id goes in the third constructor argument, and the first is always 0L here
			// rather than a JSON value.
			Subject subj = new Subject(0L, name, id);
			subjects.add(subj);
		}
		GetSubjectsResult result = new GetSubjectsResult(true);
		result.setSubjects(subjects);
		return result;
	}

}
