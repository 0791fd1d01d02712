/*
 * Builds friend list rows from JSON station items, each showing a display name, the station name,
 * a thumbnail and a send icon. A row is built only when the base adapter has none for that
 * position, and the built row is then handed back to it. Touching the send icon passes that row's
 * item to the delegate registered through setSendButtonDelegate.
 */
package com.welvivan.app.friend;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvivan.app.R;
import com.welvivan.app.Util;
import com.welvivan.app.adapter.ListAdapter;
import com.welvivan.control.WebImage;
import com.welvivan.module.FileManager;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FriendListAdapter extends ListAdapter {

	/**
	 * Receives the JSON item of the row whose send icon was pressed.
	 */
	public interface SendButtonClickDelegate {
		void sendButtonClick(JSONObject jsonobject);
	}

	private SendButtonClickDelegate m_sendButtonDelegate = null;
	private LayoutInflater inflater = null;
	private Context m_context;

	public FriendListAdapter(Context context, int textViewResourceId, List<JSONObject> objects, Handler handler) {
		super(context, textViewResourceId, objects, handler);
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		m_context = context;
	}

	public void setSendButtonDelegate(SendButtonClickDelegate delegate) {
		m_sendButtonDelegate = delegate;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		LinearLayout layoutItem = (LinearLayout) super.getView(position, convertView, parent);

		if (layoutItem == null) {

			try {
				JSONObject item = getItem(position);

				layoutItem = new LinearLayout(getContext());
				inflater.inflate(resource, layoutItem, true);

				TextView textName = (TextView) layoutItem.findViewById(R.id.textName);

				// The "tag" value is taken as an object whose non-empty "name" is shown. An empty
				// name falls back to st_name, and a missing tag key throws and is caught below.
				JSONArray jsonitem = new JSONArray();
				jsonitem.put(item.get("tag"));

				if (jsonitem.length() != 0) {
					JSONObject tag = (JSONObject) jsonitem.get(0);
					if (tag.getString("name").compareTo("") != 0) {
						textName.setText(tag.getString("name"));
					} else {
						textName.setText(item.getString("st_name"));
					}
				} else {
					textName.setText(item.getString("st_name"));
				}

				TextView textStation = (TextView) layoutItem.findViewById(R.id.textStation);
				textStation.setText(item.getString("st_name"));

				ImageView sendMessage = ((ImageView) layoutItem.findViewById(R.id.LayoutSendMessage));
				sendMessage.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Reacts only on ACTION_DOWN but returns true for every event, so the icon
						// consumes all touches. The delegate is called without a null check and
						// must be set before the list is touched.
						switch (event.getAction()) {
							case MotionEvent.ACTION_DOWN: {
								Integer position = (Integer) v.getTag();
								JSONObject item = getItem(position);
								m_sendButtonDelegate.sendButtonClick(item);
								break;
							}
						}
						return true;
					}
				});
				// The row's position is kept in the tag, because the listener reads it back to
				// look up the item.
				sendMessage.setTag(new Integer(position));

				WebImage imgStThumb = (WebImage) layoutItem.findViewById(R.id.imgStThumb);

				// The placeholder is a bitmap from the app's private file, if one exists and
				// decodes. Otherwise the bundled 57x57 drawable is used, and the remote
				// st_thumbnail load comes after.
				if (FileManager.existFile(m_context, "default_img_80x60")) {
					Bitmap bmp = BitmapFactory.decodeFile(m_context.getFileStreamPath("default_img_80x60").getPath(), Util.getBitmapFactoryOption());
					if (bmp != null) {
						imgStThumb.setImageBitmap(bmp);
					} else {
						imgStThumb.setImageResource(R.drawable.img_default_57x57);
					}
				} else {
					imgStThumb.setImageResource(R.drawable.img_default_57x57);
				}

				imgStThumb.load(item.getString("st_thumbnail"), true, true);

				// Hands the finished row to the base adapter for this position.
				setReusableView(position, layoutItem);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return layoutItem;
	}
}
