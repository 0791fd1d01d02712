/*
 * Gallery subclass that adds no behaviour. It keeps the inflation constructor so the view can be
 * declared in a layout under its own name, and it suppresses Gallery's deprecation warnings.
 */
package com.welvivan.control;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * Horizontal strip of channel thumbnails on the cover-flow screens; the selected item is centred.
 */
@SuppressWarnings("deprecation")
public class CoverFlow extends Gallery {
	public CoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
