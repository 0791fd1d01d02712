/*
 * Turns a ViewFlipper into a swipe-driven pager whose pages come lazily from a delegate. update
 * fills the slots with empty placeholder layouts tagged "temporary" and loads only the requested
 * page; nextSlide and previousSlide swap in the real view for the neighbour before flipping, then
 * recycle bitmaps of pages two slots away. Swipes reach onTouch because insertView makes this
 * flipper each page's touch listener, and each counted swipe reports the new index to the index
 * delegate and first, middle or last status to the page delegate.
 */
package com.welvivan.control;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

public class PageSlideViewFlipper extends ViewFlipper implements View.OnTouchListener, View.OnClickListener {

	public interface PageSlideViewFlipperDelegate {
		
		//전체 페이지 수와 인덱스에 해당하는 페이지 아이탬을 반환한다
		public int getCountPageSlideView();
		public View getPageSlideViewWithIndex(int index);

		public void onFirstPage();
		public void onMiddlePage();
		public void onLastPage();

	}
	
	public interface PageSlideIndexDelegate {
		
		public void pageSlideChanged(int index);
		
	}
	
	private PageSlideViewFlipperDelegate m_pageSlideViewFlipperDelegate = null;
	private PageSlideIndexDelegate m_pageSlideIndexDelegate = null;
	
	private int pageSlideViewCount;		//이동 가능한 전체 페이지
	private int currentPage;		//현재 페이지
	
	private float xAtDown;
	private float xAtUp;
	
	private LinearLayout temporaryLayout;

	public PageSlideViewFlipper(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		currentPage = 0;
	}

	public void setPageSlideViewFlipperDelegate(PageSlideViewFlipperDelegate delegate) {
		m_pageSlideViewFlipperDelegate = delegate;
	}
	
	public void setPageSlideIndexDelegate(PageSlideIndexDelegate delegate) {
		m_pageSlideIndexDelegate = delegate;
	}
	
	/**
	 * Replaces the child at slot i with v and registers this flipper as its touch and click
	 * listener; a null view is ignored and a failed add is only printed.
	 */
	private void insertView(View v, int i) {
		if(v != null) {
			try {
				if(getChildAt(i) != null) {
					removeViewAt(i);
				}
				
				v.setOnTouchListener(this);
				v.setOnClickListener(this);
				
				addView(v, i);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each call returns a new empty layout; its tag is what the slide methods and
	 * freeBitmapImageView test to tell placeholders from loaded pages.
	 */
	private View makeTemporaryView() {
		temporaryLayout = new LinearLayout(getContext().getApplicationContext());
		temporaryLayout.setTag("temporary");

		return temporaryLayout;
	}

	/**
	 * 뷰에서 bitmap을 제거 합니다.
	 */
	private void freeBitmapImageView(int idx) {
		// Only a ViewGroup with no tag and at least one child is freed: a bitmap shown by its
		// first child is recycled, then the page becomes a fresh placeholder so the slide methods
		// reload it later. A missing or non-ViewGroup child throws, and that is only printed.
		try {
			ViewGroup vg = (ViewGroup) getChildAt(idx);
			String tempOption = (String) vg.getTag();
		
			if(tempOption == null && vg.getChildCount() > 0) {

				View view = vg.getChildAt(0);
				
				if(view instanceof ImageView) 
				if(((ImageView)view).getDrawable() != null) 
				if(((BitmapDrawable)((ImageView)view).getDrawable()).getBitmap() != null) {
					((BitmapDrawable)((ImageView)view).getDrawable()).getBitmap().recycle();
				}
				
				removeViewAt(idx);
				addView(makeTemporaryView(), idx);
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	/**
	 * 현재 페이지에서 두 칸 떨어진 뷰의 bitmap을 제거 합니다.
	 */
	private void replaceView(int idx) {
		try {
			// Frees pages two slots from idx: with 10 pages, idx 5 frees 3 and 7, idx 1 frees only
			// 3, and idx 8 frees only 6.
			if(idx > 1 && idx < pageSlideViewCount-2) {
				
				freeBitmapImageView(idx-2);
				
				freeBitmapImageView(idx+2);
			} else if(idx <= 1) {
				
				freeBitmapImageView(idx+2);
			} else if(idx >= pageSlideViewCount-2) {
				
				freeBitmapImageView(idx-2);
				
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public int nextSlide() {
		int nextPage = currentPage+1;

		if(nextPage < pageSlideViewCount) {
			String tag = (String) getChildAt(nextPage).getTag();
			
			Log.d("onTouch", "Tag = "+ tag + ", nextPage = " + Integer.toString(nextPage));			
			
			// A placeholder in the next slot means the page was never loaded or was freed, so the
			// delegate supplies it before flipping.
			if(tag != null && tag.compareTo("temporary") == 0) {
				insertView(m_pageSlideViewFlipperDelegate.getPageSlideViewWithIndex(nextPage), nextPage);
				Log.d("onTouch", "Insert Image View");

			}
			
			showNext();

			currentPage = nextPage;

			replaceView(currentPage);

			if(currentPage == pageSlideViewCount-1) {
				m_pageSlideViewFlipperDelegate.onLastPage();
			} else {
				m_pageSlideViewFlipperDelegate.onMiddlePage();
			}
		}
		return currentPage;
	}
	
	public int previousSlide() {
		int previousPage = currentPage-1;
		if(previousPage >= 0) {
			String tag = (String) getChildAt(previousPage).getTag();
			
			Log.d("onTouch", "Tag = "+ tag + ", previousPage = " + Integer.toString(previousPage));			
			
			if(tag != null && tag.compareTo("temporary") == 0) {
				insertView(m_pageSlideViewFlipperDelegate.getPageSlideViewWithIndex(previousPage), previousPage);
				Log.d("onTouch", "Insert Image View");

			}
			
			showPrevious();
			
			currentPage = previousPage;
			
			replaceView(currentPage);
			
			if(currentPage == 0) {
				m_pageSlideViewFlipperDelegate.onFirstPage();
			} else {
				m_pageSlideViewFlipperDelegate.onMiddlePage();
			}
		}
		return currentPage;
	}
	
	public void update(int index) {
		
		if(m_pageSlideViewFlipperDelegate == null) {
			return;
		}
		
		if(index > m_pageSlideViewFlipperDelegate.getCountPageSlideView()) {
			return;
		}
		
		try {
			removeAllViews();

			currentPage = index;
			pageSlideViewCount = m_pageSlideViewFlipperDelegate.getCountPageSlideView();
			
			// Creates placeholders for slots 0 through the count, so each getChildAt in the slide
			// methods finds a child.
			for(int i=0; i<=pageSlideViewCount; i++) {
				insertView(makeTemporaryView(), i);
			}
			
			insertView(m_pageSlideViewFlipperDelegate.getPageSlideViewWithIndex(index), index);
			
			setDisplayedChild(index);			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		
		if(m_pageSlideViewFlipperDelegate == null) {
			return false;
		}
		
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			Log.d("onTouch", "Action_Down");
			// Returning false here passes the down event on to the page's own handling; the other
			// actions end by returning true.
			xAtDown = event.getX();
			return false;
		case MotionEvent.ACTION_UP:
			Log.d("onTouch", "Action_Up");
			xAtUp = event.getX();
			// A swipe counts only past 100 pixels of horizontal travel: down at 400 and up at 250
			// moves 150 leftward and advances a page, while up at 350 is ignored. The index
			// delegate is called on each counted swipe, so it must be set.
			if (xAtUp < xAtDown) {
				
				//다음페이지
				if (Math.abs(xAtDown - xAtUp) > 100) {
					Log.d("onTouch", "Move Right");
					
					m_pageSlideIndexDelegate.pageSlideChanged(nextSlide());
					
					
				}

			} else if(xAtUp > xAtDown) {

				//이전페이지
				if (Math.abs(xAtUp - xAtDown) > 100) {
					Log.d("onTouch", "Move Left");
					
					m_pageSlideIndexDelegate.pageSlideChanged(previousSlide());

				}
			}
			break;
		}
		return true;
	}

	@Override
	public void onClick(View v) {
		Log.d("onTouch", "onClick");
		
	}

}
