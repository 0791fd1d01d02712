/*
 * Stores downloaded content records keyed by ct_guid in the download_contents table, where each
 * row names a private file holding a JSON document. addContentsInfo saves a stream to a new
 * timestamp-named file and inserts or repoints the row. getContentsInfo opens that file, and
 * existData and getAllContentsPrimaryKey query the keys. deleteContentsInfo parses the JSON,
 * deletes every file listed under its "data" array, then the JSON file and the row. Each method
 * opens and closes its own adapter, and errors are logged rather than thrown.
 */
package com.welvivan.db;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.welvivan.module.FileManager;
import com.welvivan.net.HttpRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;

import org.json.JSONObject;

public class DownloadDBConnector {
	public static InputStream getContentsInfo(Context context, String ct_guid){
		DownloadDBAdapter adapter = null;
		FileInputStream fis = null;
		try {
			adapter = new DownloadDBAdapter(context);
			adapter.open();
			
			String query = String.format("select path from '%s' where ct_guid=?;", "download_contents");
			Cursor cursor = adapter.db.rawQuery(query, new String[]{ct_guid});
			
			// Returns null when no row matches or opening fails; the caller must close a returned
			// stream.
			if(cursor.getCount() > 0 && cursor.moveToFirst()) {
				String filename = cursor.getString(0);
				fis = context.openFileInput(filename);
			}
			cursor.close();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if (adapter != null) adapter.close();
		}
		
		return fis;
	}
	
	public static ArrayList<String> getAllContentsPrimaryKey(Context context){
		DownloadDBAdapter adapter = null;
		ArrayList<String> list_ctGuid = null;
		try {
			adapter = new DownloadDBAdapter(context);
			adapter.open();
			
			String query = String.format("select ct_guid from '%s';", "download_contents");
			Cursor cursor = adapter.db.rawQuery(query, null);
			
			// An empty table or an error leaves the result null rather than an empty list.
			if(cursor.getCount() > 0) {
				list_ctGuid = new ArrayList<String>();
				cursor.moveToFirst();
				do{
					String ct_guid = cursor.getString(0);
					list_ctGuid.add(ct_guid);
					cursor.moveToNext();
				}while(!cursor.isAfterLast());
			}
			cursor.close();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if (adapter != null) adapter.close();
		}
		
		return list_ctGuid;
	}
	
	public static boolean existData(Context context, String ct_guid){
		DownloadDBAdapter adapter = null;
		try {
			adapter = new DownloadDBAdapter(context);
			adapter.open();
			
			String query = String.format("select path from '%s' where ct_guid=?;", "download_contents");
			Cursor cursor = adapter.db.rawQuery(query, new String[]{ct_guid});
			// The row count decides the result, and any exception also yields false.
			int count = cursor.getCount();
			cursor.close();
			if(count != 0){
				return true;
			}
		}catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (adapter != null) adapter.close();
		}
		
		return false;
	}
	
	
	public static void deleteContentsInfo(Context context, String ct_guid){
		DownloadDBAdapter adapter = null;
		FileInputStream fis = null;
		try {
			adapter = new DownloadDBAdapter(context);
			adapter.open();
			
			String query = String.format("select path from '%s' where ct_guid=?;", "download_contents");
			Cursor cursor = adapter.db.rawQuery(query, new String[]{ct_guid});
			
			if(cursor.getCount() > 0 && cursor.moveToFirst()) {
				String filename = cursor.getString(0);
				fis = context.openFileInput(filename);
				
				String itemString = HttpRequest.s2s(fis);
				// The document must be a JSON object with a "data" array whose entries each carry
				// a "url" field.
				JSONObject jsonItem = new JSONObject(itemString);
				for(int i=0; i < jsonItem.getJSONArray("data").length(); i++) {
					try{
						// Each "url" is used as an absolute file path, and a failing entry is
						// logged while the loop goes on to the rest.
						String path = jsonItem.getJSONArray("data").getJSONObject(i).getString("url");
						File file = new File(path);
						file.delete();
					}catch (Exception e2) {
						e2.printStackTrace();
					}
				}
				
				// The JSON file and its row are removed only after every listed file has been
				// attempted.
				FileManager.deleteFile(context, filename);
				
				query = String.format("delete from '%s' where ct_guid=?;", "download_contents");
				adapter.db.execSQL(query, new Object[]{ct_guid});
			}
			cursor.close();
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if (adapter != null) adapter.close();
		}
	}
	
	public static boolean addContentsInfo(Context context,String ct_guid, InputStream inStream) {
		DownloadDBAdapter adapter = null;
		try {
			
			// Saved under a millisecond timestamp name such as "<millis>.dat" before the database
			// is opened.
			String filename = String.format("%s.dat", String.valueOf(System.currentTimeMillis()));
			FileManager.saveFile(context, filename, inStream);
			Log.d("localdb","5. start saveDB");
			adapter = new DownloadDBAdapter(context);
			adapter.open();
		
			boolean dbExists = false;
			String oldFilename = null;
			String query = String.format("select path from '%s' where ct_guid=?;", "download_contents");
			Cursor cursor = adapter.db.rawQuery(query, new String[]{ct_guid});
			
			// Keeps the previous file name so it can be deleted once the row points elsewhere.
			if(cursor.getCount() > 0 && cursor.moveToFirst()) {
				dbExists = true;
				oldFilename = cursor.getString(0);
			}
			cursor.close();
			
			// An existing GUID is repointed to the new file, and its old file is deleted; otherwise
			// a row is inserted. Returns true only when the save and the write both succeed.
			if(dbExists) {
				query = String.format("update '%s' set path=? where ct_guid=?;", "download_contents");
				adapter.db.execSQL(query, new Object[]{filename, ct_guid});
				if(!filename.equals(oldFilename)) {
					FileManager.deleteFile(context, oldFilename);
				}
				Log.d("localdb","6. update DB");
				System.out.println("6. update DB");
			}
			else {
				query = String.format("insert into '%s'(ct_guid,path) values(?,?);", "download_contents");
				adapter.db.execSQL(query, new Object[]{ct_guid, filename});
				Log.d("localdb","6. insert DB");
				System.out.println("6. insert DB");
			}
			adapter.close();
			return true;
		} catch(Exception e) {
			e.printStackTrace();
		} finally {
			if (adapter != null) adapter.close();
		}
		return false;
	}
	
}
