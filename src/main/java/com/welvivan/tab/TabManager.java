/*
 * Keeps tab descriptions in one static list shared by every caller in the process. Entries are
 * filled in add order and removed all at once by deleteTabItemInfo. getTabItemInfoList returns the
 * live list, so changes made through it are seen by the other methods.
 */
package com.welvivan.tab;

import java.util.ArrayList;

/**
 * The process-wide tab list. A tab's index is its position in the list.
 */
public class TabManager {
	private static ArrayList<TabItemInfo> listTabItemInfo = new ArrayList<TabItemInfo>();

	public static int getSize() {
		return listTabItemInfo.size();
	}

	public static void addTabItemInfo(TabItemInfo info) {
		listTabItemInfo.add(info);
	}

	public static TabItemInfo getTabItemInfo(int index) {
		return listTabItemInfo.get(index);
	}

	public static void deleteTabItemInfo() {
		listTabItemInfo.clear();
	}

	public static ArrayList<TabItemInfo> getTabItemInfoList() {
		return listTabItemInfo;
	}
}
