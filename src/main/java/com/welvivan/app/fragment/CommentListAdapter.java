/*
 * Fills each comment row with the commenter's id, the comment text and the registration date from
 * its JSON object. It reuses the row the list hands back and inflates a new one only when there is
 * none. A missing key stops at that field: the fields set before it keep their new text, and the
 * later ones keep whatever they held.
 */
package com.welvivan.app.fragment;

import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welvivan.app.R;

import java.util.ArrayList;

import org.json.JSONObject;

/**
 * Rows of the comment list: the "comment" objects of cmt_list.php. A plain ArrayAdapter, not the
 * app's ListAdapter, whose getView sends what=3, which FragmentComment reads as LIST_EMPTY.
 */
public class CommentListAdapter extends ArrayAdapter<JSONObject> {
	private int resource;
	private LayoutInflater inflater;

	public CommentListAdapter(Context context, int layoutId, ArrayList<JSONObject> list, Handler handler) {
		super(context, layoutId, list);
		resource = layoutId;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(resource, parent, false);
		}

		try {
			// getItem reads from the list given to the constructor, by position.
			JSONObject item = getItem(position);

			((TextView) view.findViewById(R.id.txtUserName)).setText(item.getString("usr_id"));
			((TextView) view.findViewById(R.id.txtComment)).setText(item.getString("comment"));
			((TextView) view.findViewById(R.id.txtDate)).setText(item.getString("reg_date"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return view;
	}
}
