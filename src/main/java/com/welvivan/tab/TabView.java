/*
 * Builds a horizontal row of tab views from a list of TabItemInfo. Each tab gets an equal share of
 * the screen width and an icon from either the "more" drawable or a stored file. Clicks go to a
 * registered listener together with the matching info. Tabs are looked up by name to highlight the
 * selected one and by view id, which equals the list index, on click. A missing tab name finishes
 * the hosting activity and brings the main screen to the top.
 */
package com.welvivan.tab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.welvivan.app.ActMain;
import com.welvivan.app.Common;
import com.welvivan.app.Config;
import com.welvivan.app.R;
import com.welvivan.app.Util;
import com.welvivan.module.FileManager;

import java.util.ArrayList;
import java.util.HashMap;

public final class TabView extends LinearLayout implements View.OnClickListener {
	protected OnTabClickListener listenerTabClick = null;
	
	protected ArrayList<TabItemInfo> listTabItemInfo = null;
	/**
	 * Keyed by tab name, so a duplicate name overwrites the earlier entry and only the later tab
	 * can be highlighted.
	 */
	protected HashMap<String, TabItemView> mapTabItemView = new HashMap<String, TabItemView>();

	private Context m_context;
	
	/**
	 * Leaves m_context and the tab list unset and creates no tab views.
	 */
	public TabView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TabView(Context context, ArrayList<TabItemInfo> datas) {
		super(context);
		m_context = context;
		listTabItemInfo = datas;
		
		createTabItemView(listTabItemInfo);
	}
	
	public void setTabSelector(String tabName) {
		try {
			// An unknown name returns null, and the call on it throws, which leads into the catch
			// path.
			TabItemView selectedTab = mapTabItemView.get(tabName);
			selectedTab.setBackgroundColor(Util.getColor(m_context, R.color.selected_tab));
		} catch(Exception e) {
			e.printStackTrace();
			// 선택할 탭이 없으면 메인 화면으로 돌아가 종료시킨다
			Intent intent = new Intent(m_context, ActMain.class);
			// FLAG_ACTIVITY_CLEAR_TOP removes activities above an existing ActMain so that
			// instance comes to the top.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("finish", true);
			((Activity)m_context).setResult(Common.RES_PREV_ACTIVITY_FINISH);
			m_context.startActivity(intent);
			((Activity)m_context).finish();
		}
	}
	
	public interface OnTabClickListener {
		public void onTabClick(Context context, TabItemView tabItem, TabItemInfo tabItemInfo);
	}
	
	public void setOnTabClickListener(OnTabClickListener fn) {
		listenerTabClick = fn;
	}
	

	private void createTabItemView(ArrayList<TabItemInfo> lstTabItemInfo) {
		try {
			float _tabW = Config.screen_width / lstTabItemInfo.size();

			for(int i = 0 ; i < lstTabItemInfo.size() ; i++) {
				TabItemInfo aTabInfo = lstTabItemInfo.get(i);

				TabItemView aTabItem;
				aTabItem = new TabItemView(m_context);
				aTabItem.setText(aTabInfo.name);
				//tab더보기 일 때 탭메뉴(icon)
				if(aTabInfo.tabIconId == R.drawable.tab_more) {
					aTabItem.setTabImgId(aTabInfo.tabIconId);
				} else {
					// Icon files are looked up by list position, "icon0", "icon1" and so on, so
					// stored files must follow tab order.
					if(FileManager.existFile(m_context, "icon"+i)) {
						Bitmap bmp =BitmapFactory.decodeFile(m_context.getFileStreamPath("icon"+i).getPath(), Util.getBitmapFactoryOption());

						if(bmp!=null) {
							aTabItem.setTabImg(bmp);
						}
					}
				}
				
				// The id is the list index that onClick uses to fetch this tab's TabItemInfo.
				aTabItem.setId(i);
				aTabItem.setOnClickListener(this);
				this.addView(aTabItem, new LinearLayout.LayoutParams((int)_tabW, LinearLayout.LayoutParams.WRAP_CONTENT));
				mapTabItemView.put(aTabInfo.name, aTabItem);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	
	public void onClick(View view) {	
		try {
			// This view is registered as click listener only on the TabItemView instances created
			// above, so the cast holds for them.
			TabItemView viewTabItem = (TabItemView)view;
			if(listenerTabClick != null) {
				listenerTabClick.onTabClick(m_context, viewTabItem, listTabItemInfo.get(viewTabItem.getId()));
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
    }

}
