/*
 * ArrayAdapter over thumbnail URLs for an album grid. Each getView clears the cell's image, tags
 * the cell with its URL, and asks the shared WebImageListScheduler to load that URL into it.
 */
package com.welvivan.app.content;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.welvivan.app.R;
import com.welvivan.module.WebImageListScheduler;

import java.util.ArrayList;

/**
 * Album thumbnail grid. Cells are reused; each image lands only in the cell still tagged with its
 * URL.
 */
public class ThumbnailListAdapter extends ArrayAdapter<String> {
	WebImageListScheduler imgLoader;
	private int resource;
	private LayoutInflater inflater;

	public ThumbnailListAdapter(Context context, int layoutId, ArrayList<String> thumbnailList) {
		super(context, layoutId, thumbnailList);
		resource = layoutId;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// One loader serves the whole adapter and every cell it builds.
		imgLoader = new WebImageListScheduler(context, true);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(resource, parent, false);
		}

		String url = getItem(position);
		ImageView imgThumb = (ImageView) view.findViewById(R.id.img_thumb);
		// Cleared first, so a reused cell does not keep showing the previous URL's picture while
		// the new one loads.
		imgThumb.setImageBitmap(null);
		imgThumb.setTag(url);
		imgLoader.DisplayImage(url, imgThumb, 5);

		return view;
	}
}
