package com.welvivan.app.backup;

/**
 * State of a channel screen.
 */
public class BackupChannelData {
	/**
	 * The START_MODE extra; "SEARCH_CONTENT_LIST" for a search.
	 */
	public String startMode;
}
