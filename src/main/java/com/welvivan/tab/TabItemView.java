/*
 * Inflates the tab item layout into this LinearLayout and keeps its name label and thumbnail.
 * Callers then set the text, and either a drawable resource or a bitmap as the icon.
 */
package com.welvivan.tab;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvivan.app.R;

/**
 * One tab of TabView: an icon over the tab name. TabView colours the selected tab's background.
 */
public class TabItemView extends LinearLayout {
	private TextView txtName;
	private ImageView imgThumb;

	public TabItemView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.tabitem, this);
		// Set on this view itself after inflation, so the background lies under both child views.
		setBackgroundResource(R.drawable.bg_tab);
		// The lookups work because inflate attached the layout's views to this view; the name
		// label's id is tabItemSelect.
		txtName = (TextView)findViewById(R.id.tabItemSelect);
		imgThumb = (ImageView)findViewById(R.id.imgThumb);
	}

	public void setText(String tabName) {
		txtName.setText(tabName);
	}

	public void setTabImgId(int drawableId) {
		imgThumb.setImageResource(drawableId);
	}

	public void setTabImg(Bitmap bmp) {
		imgThumb.setImageBitmap(bmp);
	}
}
