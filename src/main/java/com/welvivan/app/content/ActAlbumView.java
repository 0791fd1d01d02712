/*
 * Pages through album image URLs full screen, one page per URL. PageSlideViewFlipper asks
 * FlipperDelegate for the page count and builds each page through makeImageView, which loads the
 * image with WebImageListScheduler. The flipper reports moves to flipperIndexDelegate, which keeps
 * m_index and the "n/total" title in step. onCreate sizes the content area from the display height
 * and orientation. It takes the list and index from the map retained across a configuration
 * change, or else from the intent, then shows the page at m_index. The prev and next buttons are
 * hidden at the ends.
 */
package com.welvivan.app.content;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.welvivan.app.Config;
import com.welvivan.app.R;
import com.welvivan.app.navi.ActNavigation;
import com.welvivan.control.PageSlideViewFlipper;
import com.welvivan.module.WebImageListScheduler;

import java.util.ArrayList;
import java.util.HashMap;

public class ActAlbumView extends ActNavigation implements View.OnClickListener {
	private PageSlideViewFlipper viewFlipper;
	private ArrayList<String> albumList;
	/**
	 * Zero-based current page; every title shows m_index+1.
	 */
	private int m_index;
	private Display display;
	/**
	 * Created in onCreate and stopped in onDestroy; it is shared by every page that makeImageView
	 * builds.
	 */
	private WebImageListScheduler imgLoader;
	private LinearLayout layout_album_bottom;
	private ImageView prevButton;
	private ImageView nextButton;
	
	private PageSlideViewFlipper.PageSlideIndexDelegate flipperIndexDelegate = new PageSlideViewFlipper.PageSlideIndexDelegate() {
		@Override
		public void pageSlideChanged(int index) {
			// For example, index 2 in a list of 5 gives the title "3/5".
			setTitle((index+1) + "/" + albumList.size());
			m_index = index;
		}
	};
	
	/**
	 * Pages are built on demand from albumList; the first, last and middle callbacks are the only
	 * place the buttons change after onCreate.
	 */
	private PageSlideViewFlipper.PageSlideViewFlipperDelegate FlipperDelegate = new PageSlideViewFlipper.PageSlideViewFlipperDelegate() {
		@Override
		public View getPageSlideViewWithIndex(int index) {
			return makeImageView(albumList.get(index));
		}

		@Override
		public int getCountPageSlideView() {
			return albumList.size();
		}

		@Override
		public void onFirstPage() {
			prevButton.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onLastPage() {
			nextButton.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onMiddlePage() {
			prevButton.setVisibility(View.VISIBLE);
			nextButton.setVisibility(View.VISIBLE);
		}
	};
	
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if( savedInstanceState == null || !savedInstanceState.getBoolean("PAUSE", false)) {
			img_background.setVisibility(View.GONE);

			/** create WebImageListScheduler **/
			WindowManager window = (WindowManager) getSystemService(WINDOW_SERVICE);
			display = window.getDefaultDisplay();
			// This must exist before viewFlipper.update runs, because building a page calls
			// imgLoader.DisplayImage.
			imgLoader = new WebImageListScheduler(m_context, true);
			
			/** 화면 구성 **/
			LayoutInflater li = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
			li.inflate(R.layout.album_view, layoutContent);
			
			/** create PageSlideViewFlipper **/
			this.viewFlipper = (PageSlideViewFlipper) findViewById(R.id.flipper_page);
			this.viewFlipper.setPageSlideViewFlipperDelegate(FlipperDelegate);
			this.viewFlipper.setPageSlideIndexDelegate(flipperIndexDelegate);
			
			/** create prev, next Button **/
			layout_album_bottom = (LinearLayout) findViewById(R.id.layout_album_bottom);
			prevButton = (ImageView) findViewById(R.id.btn_prev);
			prevButton.setOnClickListener(this);
			nextButton = (ImageView) findViewById(R.id.btn_next);
			nextButton.setOnClickListener(this);
			
			/** Content 영역 View 만들기 **/
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager w = getWindowManager();
			Display d = w.getDefaultDisplay(); 
			d.getMetrics(dm); 
			int densityDpi = dm.densityDpi;

			// Densities other than low, medium and high leave this at 0, so the full display
			// height is used.
			int statusBarHeight = 0;
			switch( densityDpi ) {
			case DisplayMetrics.DENSITY_LOW : 
				statusBarHeight = 19;
					break;
			case DisplayMetrics.DENSITY_MEDIUM : 
				statusBarHeight = 25;
				break;
			case DisplayMetrics.DENSITY_HIGH : 
				statusBarHeight = 38;
				break;
			}
			
			// For example, at medium density on an 800 pixel tall display, height is 800 - 25 =
			// 775.
			float height = d.getHeight() - statusBarHeight;

			// Portrait keeps the navigation bar and bottom buttons and subtracts
			// Config.navi_height; landscape hides both and gives the content the whole height.
			if( this.isOrientationPort() ) {
				layoutNaviBar.setVisibility(View.VISIBLE);
				layout_album_bottom.setVisibility(View.VISIBLE);
				layoutContent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int)(height-Config.navi_height)));
			} else {
				layoutNaviBar.setVisibility(View.GONE);
				layout_album_bottom.setVisibility(View.GONE);
				layoutContent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int)height));
			}
			
			/** onRetainCustomNonConfigurationInstance 에서 저장된 albumList, index 받기 **/
			@SuppressWarnings("unchecked")
			HashMap<String, Object> backUpMap = (HashMap<String, Object>) getLastCustomNonConfigurationInstance();
			// The map exists only when onRetainCustomNonConfigurationInstance ran before a
			// configuration change; albumList is taken from it only if it was stored.
			if( backUpMap != null ) {
				if( backUpMap.get("albumList") != null ) 
					albumList = (ArrayList<String>) backUpMap.get("albumList"); 
				// The index is always stored in the map, so this unboxes the saved position.
				m_index = (Integer) backUpMap.get("index");
			} else {
				/** parsing intent extras **/
				Intent intent = getIntent();
				albumList = intent.getExtras().getStringArrayList("albumList");
				m_index = intent.getIntExtra("index", 0);
			}

			/** index 값에 따라 Prev, Next 버튼 처리 - 0, albumList.size()-1 구분 **/
			if( m_index == 0 ) {
				prevButton.setVisibility(View.INVISIBLE);
			}
			if ( m_index == albumList.size() - 1 ) {
				nextButton.setVisibility(View.INVISIBLE);
			}
			
			/** set albumList, index, Title **/
			viewFlipper.update(m_index);
			btnBack.setVisibility(View.VISIBLE);
			setTitle((m_index+1) + "/" + albumList.size());
		}
	}
	
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		HashMap<String, Object> backUpMap = new HashMap<String, Object>();
		// A shallow copy of the list is kept, and only when it is non-empty; the index is always
		// kept.
		if( albumList.size() > 0 ) backUpMap.put("albumList", albumList.clone());
		backUpMap.put("index", m_index);
		
		return backUpMap;
	}
	
	@Override
	protected void onDestroy() {
		imgLoader.stopThread();
		imgLoader = null;
		super.onDestroy();
	}
	
	@SuppressWarnings("deprecation")
	protected boolean isOrientationPort() {
    	// Treats rotations 0 and 2 as portrait, and 1 and 3 as landscape.
    	boolean isPort = false;
    	int orientation = display.getOrientation();
    	if( orientation % 2 == 0 ) isPort = true;

    	return isPort;
    }
	
	/**
	 * Wraps an ImageView that fills its parent in a LinearLayout; if an exception occurs, whatever
	 * layout was built so far is returned.
	 */
	private View makeImageView(String url) {
		LinearLayout layout = null;
		
		try {
			layout = new LinearLayout(m_context);
			FrameLayout.LayoutParams linearParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);			
			layout.setLayoutParams(linearParams);
			
			ImageView imgView = new ImageView(m_context);
			FrameLayout.LayoutParams imgParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);
			imgView.setLayoutParams(imgParams);
			imgView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imgView.setTag(url);
			
			/** AlbumView 화면 표시 **/
			imgLoader.DisplayImage(url, imgView, 5);
			layout.addView(imgView);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return layout;
	}
	
	@Override
	public void onClick(View v) {
		if(v.equals(prevButton)) {
			// previousSlide and nextSlide return the new index, which updates both m_index and the
			// title.
			m_index = viewFlipper.previousSlide();
			setTitle((m_index + 1)+"/"+albumList.size());
		} else if(v.equals(nextButton)) {
			m_index = viewFlipper.nextSlide();
			setTitle((m_index + 1)+"/"+albumList.size());
		}
		
		// Every click is also passed to the base class, including the prev and next buttons.
		super.onClick(v);
	}
}
