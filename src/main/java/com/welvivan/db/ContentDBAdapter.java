package com.welvivan.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the cache database: table t_content maps a request URL to its file and ttl.
 */
public class ContentDBAdapter {
	private static final String DATABASE_NAME = "content.db";
	private static final int DATABASE_VERSION = 1;

	SQLiteDatabase db;
	private DatabaseHelper m_helper;

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// A new row starts with ttl 2, so it goes after two managed sessions without a read.
			db.execSQL("create table t_content(url text unique, path text, ttl integer default 2);");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	public ContentDBAdapter(Context context) {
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
