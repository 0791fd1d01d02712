/*
 * Builds the rows of the channel list, each with name, station, an optional live badge and a
 * thumbnail. In the all-category style, it also shows a category header when a row's category
 * differs from the last one seen. That last category lives in a field shared across calls, so
 * headers depend on rows being built in order, and resetChannelCategory clears it for a fresh
 * pass. Built rows are stored through setReusableView, and a row the base class returns is reused
 * without rebuilding.
 */
package com.welvivan.app.channel;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.LayoutInflater;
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

import org.json.JSONObject;

public class ChannelListAdapter extends ListAdapter {

	private String previousCategory = "";
	/**
	 * Defaults to the all-category style, so the first constructor always shows category headers.
	 */
	private ActChannel.ChannelStyle m_listType = ActChannel.ChannelStyle.ALL_CATEGORY_LIST;
	private Context m_context;
	private LayoutInflater inflater;

	public ChannelListAdapter(Context context, int textViewResourceId, List<JSONObject> objects, Handler handler) {
		super(context, textViewResourceId, objects, handler);
		m_context = context;
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public ChannelListAdapter(Context context, int textViewResourceId, List<JSONObject> objects, Handler handler, ActChannel.ChannelStyle listType) {
		super(context, textViewResourceId, objects, handler);
		m_context = context;
		m_listType = listType;		
		inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base class returns a row already stored for this position, or null; only a null
		// result is built below.
		LinearLayout layoutItem = (LinearLayout) super.getView(position, convertView, parent);
		if (layoutItem == null) {
			try {
				JSONObject item = getItem(position);
				layoutItem = new LinearLayout(getContext());
				inflater.inflate(resource, layoutItem, true);

				try {
					// For categories A, A, B, rows 0 and 2 get headers. Row 1 gets none because
					// its category matches previousCategory. A blank category never shows a header
					// or changes previousCategory.
					if (m_listType == ActChannel.ChannelStyle.ALL_CATEGORY_LIST) {
						if (position == 0) {
							if (!Util.TrimOrEmpty(item.getString("category")).equals("")) {
								TextView textCategory = (TextView) layoutItem.findViewById(R.id.text_category);
								textCategory.setVisibility(View.VISIBLE);
								textCategory.setText(item.getString("category"));
								previousCategory = item.getString("category");
							}
						} else {
							if (!Util.TrimOrEmpty(item.getString("category")).equals(""))
								if (!Util.TrimOrEmpty(item.getString("category")).equals(previousCategory)) {
									TextView textCategory = (TextView) layoutItem.findViewById(R.id.text_category);
									textCategory.setVisibility(View.VISIBLE);
									textCategory.setText(item.getString("category"));
									previousCategory = item.getString("category");
								}
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				
				TextView textName = (TextView) layoutItem.findViewById(R.id.textName);
				textName.setText(item.getString("ch_name"));
				TextView textStation = (TextView) layoutItem.findViewById(R.id.textStation);
				textStation.setText(item.getString("st_name"));

				// Only live video and live audio channels get the badge, drawn at alpha 160 of
				// 255, showing the on icon when "live_on" is "true" and the off icon otherwise.
				if (item.getString("ch_type").equals("live_video") || item.getString("ch_type").equals("live_audio")) {
					ImageView imgLive = (ImageView) layoutItem.findViewById(R.id.imgLive);
					imgLive.setAlpha(160);

					imgLive.setVisibility(View.VISIBLE);
					if (Util.TrimOrEmpty(item.getString("live_on")).equals("true")) {
						imgLive.setImageResource(R.drawable.icon_live);
					} else {
						imgLive.setImageResource(R.drawable.icon_live_off);
					}
				}

				WebImage imgChThumb = (WebImage) layoutItem.findViewById(R.id.imgChThumb);
				
				// The placeholder is a saved "default_img_80x60" file when it exists and decodes,
				// otherwise the bundled 57x57 image; it shows until the remote thumbnail loads.
				if (FileManager.existFile(m_context, "default_img_80x60")) {
					Bitmap bmp = BitmapFactory.decodeFile(m_context.getFileStreamPath("default_img_80x60").getPath(), Util.getBitmapFactoryOption());
					if (bmp != null) {
						imgChThumb.setImageBitmap(bmp);
					} else {
						imgChThumb.setImageResource(R.drawable.img_default_57x57);
					}
				} else {
					imgChThumb.setImageResource(R.drawable.img_default_57x57);
				}
				
				imgChThumb.load(item.getString("ch_thumbnail"), true, true);

				// The row is stored for reuse only if every step above succeeded; after an
				// exception a partly filled row is returned without being stored.
				setReusableView(position, layoutItem);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return layoutItem;
	}
	
	@Override
	public void resetChannelCategory() {
		previousCategory = "";
	}
}
