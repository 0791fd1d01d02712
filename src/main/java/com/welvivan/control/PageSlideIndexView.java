/*
 * Draws a centred horizontal row of dot labels, one per page, and marks the current page by
 * leaving only its dot enabled while the others are disabled. setCount rebuilds the row and
 * selects the first dot; showNext and showPrevious step the shared index and redraw.
 */
package com.welvivan.control;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welvivan.app.R;

public class PageSlideIndexView extends LinearLayout {

	public interface PageSlideIndexViewDelegate {
		
		public void notifyPageSlideIndex(PageSlideView.SLIDE_TYPE slideType);

	}	

	private LayoutParams lp;
	
	private int totalItemCount;
	private int curItemIndex;

	public PageSlideIndexView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);

		setOrientation(HORIZONTAL);
		// 중앙 정렬
		setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
	}
	
	public void showNext() {
		// Clamps at the last dot without redrawing: with 3 items and index 2 the step gives 3,
		// which is reset to 2.
		curItemIndex++;
		if(curItemIndex >= totalItemCount) {
			curItemIndex = totalItemCount - 1;
		} else {
			show(curItemIndex);
		}
	}
	
	public void showPrevious() {
		curItemIndex--;
		if(curItemIndex < 0) {
			curItemIndex = 0;			
		} else {
			show(curItemIndex);
		}
	}
	
	public void setCount(int count) {
		totalItemCount = count;
		curItemIndex = 0;
		
		removeAllViews();
		removeAllViewsInLayout();
		
		for(int i=0; i<count; i++) {
			TextView text = new TextView(getContext());
			text.setText(" \u25cf ");
			text.setTextAppearance(getContext(), R.style.slideTextType);
			
			addView(text, lp);
		}
		
		show(0);
	}
	
	/**
	 * An index outside 0 to count-1 disables every dot; the loop relies on the child count
	 * matching totalItemCount, as setCount builds it.
	 */
	public void show(int index) {
		if(getChildCount() > 0) {
			for(int i=0; i<totalItemCount; i++) {
				if(i==index) {
					getChildAt(i).setEnabled(true);
				} else {
					getChildAt(i).setEnabled(false);
				}

			}		
		}
	}
		
}
