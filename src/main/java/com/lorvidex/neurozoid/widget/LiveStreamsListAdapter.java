/*
 * Shows LiveStream items as list rows with a subject name and a trace time; createHolder keeps the
 * row's two text views in a LiveStreamHolder, and bindHolder fills them from the holder's data,
 * which must be a LiveStream.
 */
package com.lorvidex.neurozoid.widget;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.lorvidex.neurozoid.R;
import com.lorvidex.neurozoid.data.LiveStream;

import java.text.SimpleDateFormat;
import java.util.List;

public class LiveStreamsListAdapter extends ClickableListAdapter {
	public LiveStreamsListAdapter(Context context, int textViewResourceId, List<?> objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	protected ViewHolder createHolder(View v) {
		LiveStreamHolder h = new LiveStreamHolder(); 
		h.subjectName = (TextView)v.findViewById(R.id.subject_name); 
		h.traceTime = (TextView)v.findViewById(R.id.trace_time); 
		return h;
	}

	@Override
	protected void bindHolder(ViewHolder h) {
		LiveStream lsData = (LiveStream)h.data; 
		LiveStreamHolder lsh = (LiveStreamHolder)h; 
		lsh.subjectName.setText(lsData.getSubjectName());
		// Uses the default locale and time zone to render weekday, day, month name, four-digit
		// year and 24-hour time; format accepts only a Date or Number here, otherwise it throws
		// IllegalArgumentException.
		lsh.traceTime.setText(new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss").format(lsData.getTrackTime()));
	}
	
	public class LiveStreamHolder extends ViewHolder {
		public TextView subjectName = null;
		public TextView traceTime = null; 
	};	
}
