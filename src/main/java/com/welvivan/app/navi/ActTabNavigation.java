/*
 * Navigation screen with a bottom tab bar. After the base setup it shrinks the content frame by
 * the tab bar height, builds a TabView from TabManager's tab list, selects the tab named in the
 * intent, and appends the bar to the root layout. A tab tap looks up the tab's index in the static
 * mapTabIndex and asks ActMain to switch to it. clearTab empties that map together with
 * TabManager's tab info.
 */
package com.welvivan.app.navi;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;

import com.welvivan.app.ActMain;
import com.welvivan.app.Config;
import com.welvivan.tab.TabItemInfo;
import com.welvivan.tab.TabItemView;
import com.welvivan.tab.TabManager;
import com.welvivan.tab.TabView;

import java.util.HashMap;

public class ActTabNavigation extends ActNavigation implements TabView.OnTabClickListener
{
	public final static String TAB_NAME = "tab_name";
	
	protected TabView tab = null;
	
	/**
	 * Shared by every instance for the life of the process, it maps tab names to the indexes
	 * passed to ActMain.setCurrentTab.
	 */
	public static HashMap<String, Integer> mapTabIndex = new HashMap<String, Integer>();
	
	public static void clearTab()
	{
		mapTabIndex.clear();
		TabManager.deleteTabItemInfo();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// The base onCreate has already sent a rebuilt screen back to ActMain and finished it, so
		// tab setup runs only on a fresh start.
		if(savedInstanceState == null || !savedInstanceState.getBoolean("PAUSE", false))
		{
			Intent intent = this.getIntent();
			navigationBackup.strTabName = intent.getStringExtra(TAB_NAME); //탭 이름
			
	        try
	        {
	        	float f = Config.screen_height - Config.navi_height - Config.tabbar_height;
	        	layoutContent.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, (int)f));
	        	
                //------------------------------------------------------------------
                // 하단탭
                tab = new TabView(m_context, TabManager.getTabItemInfoList());
                tab.setOnTabClickListener(this);
                tab.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
                
                // 최초 페이지 세팅
                if(navigationBackup.strTabName != null)
                {
                	tab.setTabSelector(navigationBackup.strTabName);
                }

                layoutRoot.addView(tab);
            }
	        catch (Exception e)
            {
                // A failure while building the tab bar closes the screen.
                e.printStackTrace();
                finish();
            }
		}
	}
	
	//------------------------------------------------------------------
	//탭 클릭시 이벤트.
	@Override
	public void onTabClick(Context context, TabItemView view, TabItemInfo oneTabItem)
	{
		// Unboxing the Integer requires the tapped tab's name to be present in mapTabIndex.
		int index = mapTabIndex.get(oneTabItem.name);
		ActMain.setCurrentTab(context, index);
	}
}
