package com.lorvidex.neurozoid.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Adapter over the caller's own list, so changes to that list show after notifyDataSetChanged.
 * Each row view is inflated from viewId once, gets its holder from createHolder, and is bound
 * through bindHolder with the row's item in holder.data.
 */
public abstract class ClickableListAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private int viewId;
	private List<?> objects;

	public ClickableListAdapter(Context context, int viewId, List<?> objects) {
		this.inflater = LayoutInflater.from(context);
		this.viewId = viewId;
		this.objects = objects;
	}

	protected abstract ViewHolder createHolder(View v);

	protected abstract void bindHolder(ViewHolder h);

	@Override
	public int getCount() {
		return objects.size();
	}

	@Override
	public Object getItem(int position) {
		return objects.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		ViewHolder holder;
		if (v == null) {
			v = inflater.inflate(viewId, parent, false);
			holder = createHolder(v);
			v.setTag(holder);
		} else {
			holder = (ViewHolder)v.getTag();
		}
		holder.data = getItem(position);
		bindHolder(holder);
		return v;
	}

	public static class ViewHolder {
		public Object data = null;
	}

	/**
	 * Click listener for a row; it hands on the row's holder, whose data is the item bound last.
	 */
	public static abstract class OnClickListener implements View.OnClickListener {
		private ViewHolder viewHolder;

		public OnClickListener(ViewHolder viewHolder) {
			this.viewHolder = viewHolder;
		}

		@Override
		public void onClick(View v) {
			onClick(v, viewHolder);
		}

		public abstract void onClick(View v, ViewHolder viewHolder);
	}
}
