/*
 * Compares version numbers from the server with numbers kept in one preferences store and with the
 * installed app's version code. updateStationVer fetches the station info version and saves it
 * only when it grows. checkUpdateClient downloads the update item array and keeps it in jsonItem.
 * checkClearCache and increaseUpdateVersion read that array, so they only act after
 * checkUpdateClient has stored one. initializeUpdateVersion seeds the stored update version before
 * the first clear-cache check.
 */
package com.welvivan.app;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.welvivan.db.LocalSharePreference;
import com.welvivan.net.HttpRequest;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class CheckClient {
	/**
	 * Name of the preferences store that holds both keys below; each key reads as 0 until a value
	 * is saved.
	 */
	private final String CHECK_CLIENT                 = "SharedPreferences_CheckClient";
	private final String STATION_VERSION         = "stationVersion";
	private final String UPDATE_VERSION = "updateVersion";
	
	private Context m_context;
	/**
	 * Request parameters reused by getStationInfoVer, which clears them first so no key from an
	 * earlier call is sent.
	 */
	private HashMap<String, String> params;
	private LocalSharePreference cachedLocalCheckClient;

	/**
	 * Item array from the last valid update response; null until checkUpdateClient gets one, and
	 * left as it was when a later response is null or invalid.
	 */
	private JSONArray jsonItem;

	public CheckClient(Context context) {
		m_context = context;
		params = new HashMap<String, String>();
		cachedLocalCheckClient = new LocalSharePreference(m_context, CHECK_CLIENT);
	}

	private int getCachedStationVersionData() {
		return (Integer)cachedLocalCheckClient.getValue(STATION_VERSION, 0);
	}

	private void setCacheStationVersionData(int ver) {
		cachedLocalCheckClient.addValueEditor(STATION_VERSION, ver);
	    cachedLocalCheckClient.commit();
	}

	private int getStationInfoVer() {
		int version;
		try {
			params.clear();
			params.put("st_name", Config.GROUP_NAME);
			params.put("app_type", Config.getAppTypeName());
			params.put("ver", "1");


			String http =  HttpRequest.getString(m_context, URL.STATION_INFOMATION_VERSION, HttpRequest.Method.GET, params, false, false);

			JSONObject json = new JSONObject(http);
			String ver = json.getString("si_ver");

			version = Integer.parseInt(ver);
		} catch (Exception e) {
			// 0 when the response could not be parsed
			e.printStackTrace();
			version = 0;
		}


		
		return version;
	}
	
	/**
	 * Example: stored 3 and server 5 saves 5 and returns true; server 3, or a failed request that
	 * yields 0, returns false and keeps 3, so the stored value never goes down.
	 */
	public boolean updateStationVer() {
		// 기존에 저장된 버전 읽어오는 부분
		int localVersion = getCachedStationVersionData();
		
		// 현재 RunTime 중에 stationinfo 버전 읽어 오는 부분 
		int latestVersion = getStationInfoVer();

		// 현재 버전이 기존에 있던 버전보다 큰 경우에만 버전관련 sharedpref 갱신한다.
		boolean updated;
		if(localVersion < latestVersion) {
			setCacheStationVersionData(latestVersion);
			updated = true;
		} else {
			updated = false;
		}
		return updated;
	}
	

	/**
	 * A missing type field is caught and counts as not install.
	 */
	private boolean isInstallType(JSONObject json) {
		boolean isInstall = false;
		try {
			if (json.getString("type").compareTo("install") == 0) {
				isInstall = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return isInstall;
	}
	
	/**
	 * Sends the installed version code and returns true at the first install item whose ver is
	 * above it; for example, installed 12 with items 10 and 14 returns true at 14. Null, invalid
	 * or unparsable responses give false; only a failure reading the package info is rethrown.
	 */
	public boolean checkUpdateClient() throws Exception{
		int version = 0;
		
		try {
			PackageInfo i = m_context.getPackageManager().getPackageInfo(m_context.getPackageName(), 0);
			version = i.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
		
		HashMap<String, String> params = new HashMap<String, String>();
		try {
			params.put("device", "android");
			params.put("ver", "1");
			params.put("client_ver", Integer.toString(version));
			params.put("group_name", Config.GROUP_NAME);

			String https = HttpRequest.getString(m_context, URL.CLIENT_UPDATE, HttpRequest.Method.GET, params, false, false);

			if(https == null) {
				return false;
			}
			
			JSONObject json = null; 
			
			json = new JSONObject(https);
			if (!HttpRequest.isValidResponse(json)) {
				return false;
			}
			
			// Stored before the loop so the clear-cache methods see these items even when this
			// method returns early.
			jsonItem = json.getJSONArray("item");
			
			for (int i=0; i<jsonItem.length(); i++) {
				if (isInstallType(jsonItem.getJSONObject(i)) == true) {
					int ver = Integer.parseInt(jsonItem.getJSONObject(i).getString("ver"));
					if (version < ver) {
						return true;	
					}
				}
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	private void setUpdateVersion(int value) {
		cachedLocalCheckClient.addValueEditor(UPDATE_VERSION, value);
		cachedLocalCheckClient.commit();
	}
	
	private int getUpdateVersion() {
		return (Integer)cachedLocalCheckClient.getValue(UPDATE_VERSION, 0);
	}
	
	private boolean isClearCacheType(JSONObject json) {
		boolean isClearCache = false;
		try {
			if (json.getString("type").compareTo("clear_cache") == 0) {
				isClearCache = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return isClearCache;
	}
	
	/**
	 * Saves the installed version code only while the stored update version is 0, so a value later
	 * saved by increaseUpdateVersion is never overwritten.
	 */
	public void initializeUpdateVersion(Context context) throws Exception {
		
		try {
			int version = getUpdateVersion();
			if (version == 0) {
				PackageInfo i = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
				version = i.versionCode;
				setUpdateVersion(version);
			}
					
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * True when some clear_cache item's ver is above the stored update version, e.g. stored 12 and
	 * item 14; false when no item array has been stored yet.
	 */
	public boolean checkClearCache() {
		if (jsonItem != null) {
			try {
				for (int i=0; i<jsonItem.length(); i++) {
					if (isClearCacheType(jsonItem.getJSONObject(i)) == true) {
						int ver = Integer.parseInt(jsonItem.getJSONObject(i).getString("ver"));
						
						int cachedVersion = getUpdateVersion();
						
						if (cachedVersion < ver) {
							return true;
						}
					}
				} 
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return false;
	}
	
	/**
	 * Saves the largest ver over items of every type, e.g. 14 and 16 saves 16, so checkClearCache
	 * then returns false for this item set. An item without a numeric ver throws before the save,
	 * leaving the stored value unchanged.
	 */
	public void increaseUpdateVersion() {
		int ver = 0;
		try {
			for (int i=0; i<jsonItem.length(); i++) {
				if (ver < Integer.parseInt(jsonItem.getJSONObject(i).getString("ver"))) {
					ver = Integer.parseInt(jsonItem.getJSONObject(i).getString("ver"));
				}
			}
			setUpdateVersion(ver);	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
}
