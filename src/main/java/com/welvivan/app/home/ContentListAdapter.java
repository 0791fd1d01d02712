/*
 * Builds content list rows on top of ListAdapter's per-position row cache. When the base getView
 * gives no row, this one inflates the text or normal layout by ct_type, fills the title, date,
 * type icon and thumbnail, and stores the row with setReusableView. Taps reach the owner through
 * handlerMessage: the thumbnail sends CLICK, and the arrow sends DELETE_LOCAL_CONTENTS only in
 * edit mode. changeLinkView switches the mode and restyles every cached row.
 */
package com.welvivan.app.home;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvivan.app.Common;
import com.welvivan.app.R;
import com.welvivan.app.Util;
import com.welvivan.app.adapter.ListAdapter;
import com.welvivan.app.navi.ActListNavigation;
import com.welvivan.control.WebImage;
import com.welvivan.module.FileManager;

import java.util.List;

import org.json.JSONObject;

/**
 * Content rows: thumbnail, type icon, name and date. Text items get the row without a thumbnail.
 * A thumbnail tap sends CLICK and, in edit mode, a tap on the delete button sends
 * DELETE_LOCAL_CONTENTS, both with the position as arg1.
 */
public class ContentListAdapter extends ListAdapter {

	private Context m_context;
	private LayoutInflater inflater;
	/**
	 * Read both when a row is styled and when its arrow is tapped, so a mode change applies to
	 * existing listeners without rebinding them.
	 */
	private boolean m_editMode = false;

	public ContentListAdapter(Context context, int textViewResourceId, List<JSONObject> objects, Handler handler) {
		super(context, textViewResourceId, objects, handler);
		m_context = context;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * In edit mode the arrow of each row becomes the delete button.
	 */
	public void changeLinkView(boolean editMode) {
		m_editMode = editMode;
		// Only rows already cached in mapView are restyled here. Rows built later read m_editMode
		// through setLinkView in getView.
		for (View row : mapView.values()) {
			setLinkView(row);
		}
	}

	private void setLinkView(View row) {
		ImageView btnArrow = (ImageView) row.findViewById(R.id.btn_arrow);
		btnArrow.setImageResource(m_editMode ? R.drawable.btn_delete : R.drawable.btn_arrow);
		// Outside edit mode a tap on the arrow goes to the row.
		btnArrow.setClickable(m_editMode);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// The base class gives the cached row for this position, or null when this adapter has to
		// build it.
		LinearLayout layoutItem = (LinearLayout) super.getView(position, convertView, parent);

		if (layoutItem == null) {
			try {
				JSONObject item = getItem(position);
				Common.CT_TYPE type = Common.S2CT(item.getString("ct_type"));

				layoutItem = new LinearLayout(getContext());
				// Text items use content_list_text; every other type uses the layout passed to the
				// constructor.
				inflater.inflate(type == Common.CT_TYPE.CT_TEXT ? R.layout.content_list_text : resource, layoutItem, true);

				ImageView btnArrow = (ImageView) layoutItem.findViewById(R.id.btn_arrow);
				btnArrow.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (m_editMode) {
							// arg1 carries the position this row was built for.
							handlerMessage.sendMessage(Message.obtain(handlerMessage, ActListNavigation.DELETE_LOCAL_CONTENTS, position, 0));
						}
					}
				});
				// Applies the current mode to the new row at once.
				setLinkView(layoutItem);

				((TextView) layoutItem.findViewById(R.id.textTitle)).setText(item.getString("ct_name"));
				((TextView) layoutItem.findViewById(R.id.textDate)).setText(item.getString("ct_pubDate"));

				ImageView imgContentType = (ImageView) layoutItem.findViewById(R.id.imgContentType);
				// Any other type leaves the layout's own icon in place.
				switch (type) {
					case CT_VIDEO: imgContentType.setImageResource(R.drawable.img_video); break;
					case CT_AUDIO: imgContentType.setImageResource(R.drawable.img_audio); break;
					case CT_PICTURE: imgContentType.setImageResource(R.drawable.img_img); break;
					case CT_TEXT: imgContentType.setImageResource(R.drawable.img_text); break;
					case CT_PDF: imgContentType.setImageResource(R.drawable.img_pdf); break;
					case CT_Album: imgContentType.setImageResource(R.drawable.img_album); break;
					default: break;
				}

				WebImage imgCtThumb = (WebImage) layoutItem.findViewById(R.id.imgCtThumb);
				// Null in a layout without a thumbnail view, so such rows get neither an image nor
				// a thumbnail tap.
				if (imgCtThumb != null) {
					// The stored default image shows until the thumbnail loads.
					Bitmap bmp = null;
					if (FileManager.existFile(m_context, "default_img_80x60")) {
						bmp = BitmapFactory.decodeFile(m_context.getFileStreamPath("default_img_80x60").getPath(), Util.getBitmapFactoryOption());
					}
					if (bmp != null) {
						imgCtThumb.setImageBitmap(bmp);
					} else {
						imgCtThumb.setImageResource(R.drawable.img_default_80x60);
					}

					imgCtThumb.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							handlerMessage.sendMessage(Message.obtain(handlerMessage, ActListNavigation.CLICK, position, 0));
						}
					});
					imgCtThumb.load(item.getString("ct_thumbnail_middle"), true, true);
				}

				// Cached only once every field is filled; a partly built row is rebuilt next time.
				setReusableView(position, layoutItem);
			} catch (Exception e) {
				// On a missing key the row is not cached. The method then returns the partly built
				// row, or null if the failure came before the row was created.
				e.printStackTrace();
			}
		}
		return layoutItem;
	}
}
