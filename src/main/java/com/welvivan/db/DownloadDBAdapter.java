/*
 * Supplies ContentDBAdapter with the download database's file name and a one-table schema in which
 * each ct_guid can appear at most once.
 */
package com.welvivan.db;

import android.content.Context;

/**
 * Opens the download database: table download_contents maps a content GUID to its info file.
 */
public class DownloadDBAdapter extends ContentDBAdapter {
	public DownloadDBAdapter(Context context) {
		super(context, "download.db", "create table 'download_contents'(ct_guid text unique, path text);");
	}
}
