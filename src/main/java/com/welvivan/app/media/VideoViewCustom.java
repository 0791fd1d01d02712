/*
 * VideoView whose measured size is fixed by setDimensions, which stores the size and requests a
 * layout pass so onMeasure applies it.
 */
package com.welvivan.app.media;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView that takes the size given by setDimensions; until then it measures as a VideoView.
 */
public class VideoViewCustom extends VideoView {
	private int m_width = 0;
	private int m_height = 0;

	public VideoViewCustom(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDimensions(int width, int height) {
		m_width = width;
		m_height = height;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Both values must be positive. A zero or negative value in either one, as in
		// setDimensions(640, 0), falls back to the VideoView's own measuring.
		if (m_width > 0 && m_height > 0) {
			setMeasuredDimension(m_width, m_height);
		} else {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}
}
