package com.welvivan.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the download database: table download_contents maps a content GUID to its info file.
 */
public class DownloadDBAdapter {
	private static final String DATABASE_NAME = "download.db";
	private static final int DATABASE_VERSION = 1;

	SQLiteDatabase db;
	private DatabaseHelper m_helper;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table 'download_contents'(ct_guid text unique, path text);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public DownloadDBAdapter(Context context) {
		m_helper = new DatabaseHelper(context);
	}

	public void open() throws SQLException {
		db = m_helper.getWritableDatabase();
	}

	/**
	 * Safe to call again after the database is closed.
	 */
	public void close() {
		m_helper.close();
	}
}
