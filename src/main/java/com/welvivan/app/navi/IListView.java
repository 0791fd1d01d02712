package com.welvivan.app.navi;

import java.util.Map;

/**
 * Contract for list content, set up from a URL and a string map.
 */
public interface IListView
{
	public boolean init(String url, Map<String, String> map);
	
	public void update();
	
	public boolean getTabRefresh(int index);
	
	public void setTabRefresh(int index);
	
	public void startAutoRun();
	
	public boolean more();
}
