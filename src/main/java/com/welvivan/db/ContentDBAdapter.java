/*
 * Wraps an SQLiteOpenHelper for one database file. The constructor only prepares the helper; open
 * creates the file and table on first use and keeps a writable handle in db; close releases it.
 * The package-private constructor takes any file name and create statement, while the public one
 * uses content.db with t_content.
 */
package com.welvivan.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens the cache database: table t_content maps a request URL to its file and ttl.
 */
public class ContentDBAdapter {
	private static final int DATABASE_VERSION = 1;

	SQLiteDatabase db;
	private SQLiteOpenHelper m_helper;

	public ContentDBAdapter(Context context) {
		// A new row starts with ttl 2, so it goes after two managed sessions without a read.
		this(context, "content.db", "create table t_content(url text unique, path text, ttl integer default 2);");
	}

	/**
	 * A database file of this name, made with this table when it does not exist yet.
	 */
	ContentDBAdapter(Context context, String databaseName, final String createTable) {
		// onCreate runs only when the file does not exist yet, so changing createTable has no
		// effect on an existing database.
		m_helper = new SQLiteOpenHelper(context, databaseName, null, DATABASE_VERSION) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL(createTable);
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
	}

	/**
	 * Must be called before db is used, because db stays null until then. getWritableDatabase
	 * creates the file and runs onCreate the first time.
	 */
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
