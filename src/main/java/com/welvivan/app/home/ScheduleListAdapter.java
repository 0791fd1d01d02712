/*
 * Builds schedule rows on top of ListAdapter's per-position row cache. A row is built only when
 * the base getView gives none; it is then filled and stored with setReusableView. Each row shows
 * the programme name and its "start ~ end" time, and reveals imgNow when the item's id equals its
 * nowProgramID.
 */
package com.welvivan.app.home;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvivan.app.R;
import com.welvivan.app.adapter.ListAdapter;

import java.util.List;

import org.json.JSONObject;

/**
 * Schedule rows: time, title, and the on-air mark on the programme whose id is the item's
 * nowProgramID. liveSchedule is true for live_schedule.php programmes (the schedule dialog) and
 * false for schedule.php ones (the video detail screen); both are read with the keys id, name,
 * start and end.
 */
public class ScheduleListAdapter extends ListAdapter {

	private LayoutInflater inflater;

	public ScheduleListAdapter(Context context, int textViewResourceId, List<JSONObject> objects, Handler handler, boolean liveSchedule) {
		super(context, textViewResourceId, objects, handler);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout layoutItem = (LinearLayout) super.getView(position, convertView, parent);

		if (layoutItem == null) {
			try {
				JSONObject item = getItem(position);
				layoutItem = new LinearLayout(getContext());
				inflater.inflate(resource, layoutItem, true);

				// The ids are compared as strings, so "7" and "07" do not match. Otherwise the
				// on-air mark keeps the layout's default visibility.
				if (item.getString("id").equals(item.getString("nowProgramID"))) {
					layoutItem.findViewById(R.id.imgNow).setVisibility(View.VISIBLE);
				}
				((TextView) layoutItem.findViewById(R.id.text_title)).setText(item.getString("name"));
				((TextView) layoutItem.findViewById(R.id.text_time)).setText(item.getString("start") + " ~ " + item.getString("end"));

				setReusableView(position, layoutItem);
			} catch (Exception e) {
				// A missing key leaves the row uncached, so it is built again the next time it is
				// asked for.
				e.printStackTrace();
			}
		}
		return layoutItem;
	}
}
