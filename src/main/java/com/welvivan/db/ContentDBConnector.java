/*
 * Keeps a file cache of content keyed by URL: each row of t_content holds a URL, the name of a
 * file in the app's private storage and a ttl counter. addContent saves a stream to a new file and
 * inserts or repoints the row, and getContent opens the file for a URL and records that URL as
 * used. Usage is tracked between startCacheContentsManagement and endCacheContentsManagement. The
 * end call lowers the ttl of every row not read in that window, then deletes the rows and files
 * whose ttl has reached zero. getContent can only record a URL after the start call, because the
 * list is null until then.
 */
package com.welvivan.db;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.welvivan.module.FileManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class ContentDBConnector {
	/**
	 * URLs read through getContent since startCacheContentsManagement; stays null until that call.
	 */
	private static ArrayList<String> listUsedContents = null;

	public static void startCacheContentsManagement(){
		listUsedContents = new ArrayList<String>();
	}
	private static void addCacheContents(Context context, String url){
		// Checks a snapshot copy for the URL and returns early on a match, so each URL is stored
		// once.
		ArrayList<String> listClone = (ArrayList<String>)listUsedContents.clone();
		for(String m_url : listClone){
			if(m_url.equals(url)){
				return;
			}
		}
		listUsedContents.add(url);
	}
	public static void endCacheContentsManagement(Context context){
		try {
			// With nothing read, both passes are skipped, so no ttl changes, and the list is left
			// empty rather than set back to null.
			if(listUsedContents != null && listUsedContents.size() > 0){
				// The ttl pass runs before eviction, so an unused entry at ttl 1 drops to 0 and is
				// removed in the same call.
				updateTTL(context);
				deleteLRU(context);
				listUsedContents.clear();
				listUsedContents = null;
			}
		} catch (Exception e) {
		}
	}
	// Removes cached entries (file and row) whose TTL has run out.
	private static void deleteLRU(Context context){
		ContentDBAdapter adapter = null;
		try {
			adapter = new ContentDBAdapter(context);
			adapter.open();
			
			// Uses <= rather than = so that entries whose ttl has gone below zero are evicted as
			// well.
			String query = String.format("select url, path from t_content where ttl<=0;");
			Cursor cursor = adapter.db.rawQuery(query, null);
			
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					String url = cursor.getString(0);
					String path = cursor.getString(1);
					
					// The file is deleted first, then the row keyed by the same URL.
					FileManager.deleteFile(context, path);
					
					query = "delete from t_content where url=?;";
					adapter.db.execSQL(query, new Object[]{url});
					cursor.moveToNext();
				} while(!cursor.isAfterLast());
			}
			cursor.close();
			
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if (adapter != null) adapter.close();
		}
	}

	// Decrements the TTL of every cached entry that was not used since management started.
	private static void updateTTL(Context context){
		ContentDBAdapter adapter = null;
		try {
			adapter = new ContentDBAdapter(context);
			adapter.open();
			
			String query = String.format("select url from t_content;");
			Cursor cursor = adapter.db.rawQuery(query, null);
			
			if(cursor.getCount() > 0) {
				cursor.moveToFirst();
				do {
					String url = cursor.getString(0);
					boolean unused = true;
					// Linear scan of the used list; a match leaves this row's ttl unchanged.
					for(String m_url : listUsedContents){
						if(url.equals(m_url)){
							unused = false;
							break;
						}
					}
					if(unused){
						query = "select ttl from t_content where url=?;";
						Cursor ttlCursor = adapter.db.rawQuery(query, new String[]{url});
						if(ttlCursor.getCount() > 0){
							if(ttlCursor.moveToFirst()){
								// Reads the current value and writes back one less, e.g. 3 becomes
								// "2".
								int ttl = ttlCursor.getShort(0);
								query = "update t_content set ttl=? where url=?;";
								adapter.db.execSQL(query, new Object[]{String.valueOf(ttl-1), url});
							}
						}
						ttlCursor.close();
					}
					cursor.moveToNext();
				} while(!cursor.isAfterLast());
			}
			cursor.close();
			
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (adapter != null) adapter.close();
			} catch (Exception e) {
			}
		}
	}
	
	public static InputStream getContent(Context context, String url) {
		ContentDBAdapter adapter = null;
		FileInputStream fis = null;
		try {
			adapter = new ContentDBAdapter(context);
			adapter.open();
			
			String query = "select path from t_content where url=?;";
			Cursor cursor = adapter.db.rawQuery(query, new String[]{url});
			
			// With no row, or on any exception, null is returned; the caller owns and must close a
			// returned stream.
			if(cursor.getCount() > 0&&cursor.moveToFirst()) {
				String filename = cursor.getString(0);
				// The stored path is a bare name resolved against the app's private files
				// directory.
				fis = context.openFileInput(filename);
				// The URL counts as used only after its file opened without an exception.
				addCacheContents(context, url);
			}
			cursor.close();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			
			if (adapter != null) adapter.close();
		}
		
		return fis;
	}

	public static boolean addContent(Context context, String url, InputStream inStream) {
		ContentDBAdapter adapter = null;
		boolean result = false;
		try {
			String filename;
			// Locking on the context's class serializes the timestamp name and the file write
			// across callers, so two saves in one millisecond cannot write the same
			// "<millis>.dat".
			synchronized (context.getClass()) {
				filename = String.format("%s.dat", String.valueOf(System.currentTimeMillis()));
				FileManager.saveFile(context, filename, inStream);
			}
			
			adapter = new ContentDBAdapter(context);
			adapter.open();
			boolean dbExists = false;
			String oldFilename = null;
			
			String query = "select path from t_content where url=?;";
			Cursor cursor = adapter.db.rawQuery(query, new String[]{url});
			
			if(cursor.getCount() > 0 && cursor.moveToFirst()) {
				dbExists = true;
				oldFilename = cursor.getString(0);
			}
			cursor.close();
			
			if(dbExists) {
				query = "update t_content set path=? where url=?;";
				adapter.db.execSQL(query, new Object[]{filename, url});
				// The file the row pointed to before is no longer reached.
				if(!filename.equals(oldFilename)) {
					FileManager.deleteFile(context, oldFilename);
				}
			}
			else {
				// If the insert throws SQLException, the new path is written with an update
				// instead.
				synchronized (context.getClass()) {
					try {
						query = "insert into t_content(url,path) values(?,?);";
						adapter.db.execSQL(query, new Object[]{url, filename});
					} catch (SQLException e) {
						e.printStackTrace();
						query = "update t_content set path=? where url=?;";
						adapter.db.execSQL(query, new Object[]{filename, url});
					}
				}
			}
			adapter.close();
			
			// Reached only if the save and the row write raised no exception.
			result = true;
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if (adapter != null) adapter.close();
		}

		return result;
	}
	
	public static void clearDBTable(Context context) throws Exception{
		
		ContentDBAdapter adapter = null;
		try {
			adapter = new ContentDBAdapter(context);
			adapter.open();
			
			String query = String.format("select path from t_content;");
			Cursor cursor = adapter.db.rawQuery(query, null);
			
			// Deletes every cached file, then every row in a single statement.
			if(cursor != null) {
				while(cursor.moveToNext()) {
					String path = cursor.getString(0);
					File file = context.getFileStreamPath(path);
					file.delete();
				}
			}
			cursor.close();
			
			query = "delete from t_content;";
			adapter.db.execSQL(query);
			
		} catch(Exception e) {
			e.printStackTrace();
			// Rethrown after logging so the caller sees the failure; the adapter is still closed
			// in finally.
			throw e;
		} finally {
			if (adapter != null) adapter.close();
		}
	}
	
}
