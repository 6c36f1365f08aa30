/*
 * Shows LiveStream items as list rows with a colour swatch and a subject name. createHolder looks
 * up a row's two views once and keeps them in a LegendHolder; bindHolder fills them from the
 * holder's data, and its casts throw ClassCastException unless that data is a LiveStream and the
 * holder came from createHolder.
 */
package com.lorvidex.neurozoid.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvidex.neurozoid.R;
import com.lorvidex.neurozoid.data.LiveStream;

import java.util.List;

public class LegendListAdapter extends ClickableListAdapter {
	public LegendListAdapter(Context context, int textViewResourceId, List<?> objects) {
		super(context, textViewResourceId, objects);
	}

	@Override
	protected ViewHolder createHolder(View v) {
		LegendHolder h = new LegendHolder(); 
		h.color = (ImageView)v.findViewById(R.id.img_legend_color); 
		h.subjectName = (TextView)v.findViewById(R.id.txt_legend_subject_name); 
		return h;
	}

	@Override
	protected void bindHolder(ViewHolder h) {
		LiveStream lsData = (LiveStream)h.data; 
		LegendHolder lsh = (LegendHolder)h; 
		// Each bind builds a new flat-colour drawable from the stream's colour integer, so no
		// drawable is shared between rows.
		lsh.color.setImageDrawable(new ColorDrawable(lsData.getColor())); 
		lsh.subjectName.setText(lsData.getSubjectName());		
	}
	
	public class LegendHolder extends ViewHolder {
		public ImageView color = null;
		public TextView subjectName = null; 
	};	
}
