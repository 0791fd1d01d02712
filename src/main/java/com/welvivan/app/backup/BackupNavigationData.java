/*
 * Plain holder for navigation state: tab index and name, parent, title, channel type.
 */
package com.welvivan.app.backup;

/**
 * @detail 保存导航状态的数据
 */
public class BackupNavigationData {
	public int tabIndex;
	public String strTabName;			//	当前tab的名字
	public String parentName;		
	public String title;
	public String channelType;
}
