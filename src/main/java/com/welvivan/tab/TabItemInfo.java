/*
 * Data holder for one tab: name, type, style, optional link URL, icon resource, channel guid and
 * contentLive array. Each constructor fills a different subset, and TabView reads name and
 * tabIconId to build the tab views.
 */
package com.welvivan.tab;

public class TabItemInfo {
	
	public enum TAB_TYPE {
		TIMELINE, NORMAL, CHANNELS, MEMBERS, WEB_LINK, MORE, CHAT
	}
	
	public enum TAB_STYLE {
		LIST, MATRIX, COVERFLOW, SPECIFIC_MATRIX_3x1, SPECIFIC_MATRIX_3x2
	}
	
	public String name = null;
	public String linkUrl = null;
	public TAB_TYPE tab_type;
	public TAB_STYLE tab_style;
	public int tabIconId;
	public String ch_guid;
	public String [] contentLive; 
	
	
	/**
	 * Leaves linkUrl and tab_style null.
	 */
	public TabItemInfo(String _name, TAB_TYPE _type, int tabIconId) {
		name = _name;
		tab_type = _type;
		this.tabIconId = tabIconId;
	}
	
	/**
	 * tabIconId stays 0 here, so TabView loads this tab's icon from a stored file.
	 */
	public TabItemInfo(String _name, String tabUrl, TAB_TYPE _type, TAB_STYLE _style) {
		name = _name;
		linkUrl = tabUrl;
		tab_type = _type;
		tab_style = _style;
	}

	public TabItemInfo(String _name, String tabUrl, TAB_TYPE _type, TAB_STYLE _style, String guid, String [] contentLive) {
		name = _name;
		linkUrl = tabUrl;
		tab_type = _type;
		tab_style = _style;
		ch_guid = guid;
		this.contentLive = contentLive;
	}
	
}
