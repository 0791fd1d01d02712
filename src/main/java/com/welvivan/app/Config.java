/*
 * Holds app-wide settings in static fields. initialize reads the group name and measures the
 * screen; it must run before code that uses GROUP_NAME or the size fields, which stay null or 0
 * until then. The two login methods post to the server, and loginByStation keeps the parsed
 * response in station.
 */
package com.welvivan.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.welvivan.net.HttpRequest;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class Config {
	public enum AppType {WELVIVAN,GROUP};
	
	/**
	 * Fixed to GROUP, so getAppTypeName always returns group.
	 */
	public final static AppType APP_TYPE = AppType.GROUP;
	public final static String device = "android";
	public final static int LOW_DIP_STATUS_BAR_HEIGHT = 19;
	public final static int MEDIUM_DIP_STATUS_BAR_HEIGHT = 25;
	public final static int HIGH_DIP_STATUS_BAR_HEIGHT = 38;
	public final static int EXTRA_HIGH_DIP_STATUS_BAR_HEIGHT = 50;
	
	public static float screen_width = 0, screen_height = 0, navi_height = 0,  tabbar_height = 0, banner_height = 0;
	/**
	 * Read from system resources once, when the class loads.
	 */
	public static final int DENSITY = Resources.getSystem().getDisplayMetrics().densityDpi;
	public static JSONObject station = null;
	public static String GROUP_NAME;

	/**
	 * Shared by every loginByStation call; its three keys are overwritten on each call.
	 */
	private static HashMap<String, String> params = new HashMap<String, String>();
	
	public Config() {
	}
	
	public static void initialize(Activity act) {
		GROUP_NAME = (String)act.getApplicationContext().getResources().getText(R.string.group_name);
		
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager w = act.getWindowManager();
		Display d = w.getDefaultDisplay();
		d.getMetrics(displayMetrics);
		
		int dpi = displayMetrics.densityDpi;
		Log.d("test", "dip = "+dpi);
		int statusBarHeight = 0;
		// The listed densities use fixed heights; any other scales the medium height, e.g. density
		// 3.0 gives 25 × 3.0 = 75 pixels.
		switch (displayMetrics.densityDpi) {
		case DisplayMetrics.DENSITY_LOW:
			statusBarHeight = LOW_DIP_STATUS_BAR_HEIGHT;
			break;
		case DisplayMetrics.DENSITY_MEDIUM:
			statusBarHeight = MEDIUM_DIP_STATUS_BAR_HEIGHT;
			break;
		case DisplayMetrics.DENSITY_HIGH:
			statusBarHeight =  HIGH_DIP_STATUS_BAR_HEIGHT;
			break;
		case DisplayMetrics.DENSITY_XHIGH:
			statusBarHeight = EXTRA_HIGH_DIP_STATUS_BAR_HEIGHT;
			break;
		default:
			statusBarHeight = (int) (MEDIUM_DIP_STATUS_BAR_HEIGHT * displayMetrics.density);
			break;
		}
		
		screen_width  = d.getWidth();
		// Height left below the status bar, e.g. 1920 minus 75 gives 1845.
		screen_height = d.getHeight() - statusBarHeight;

		navi_height = Util.getPixelByDipID(act.getBaseContext(), R.dimen._navi_height);
		tabbar_height  = Util.getPixelByDipID(act.getBaseContext(), R.dimen.tab_height);
		banner_height  = Util.getPixelByDipID(act.getBaseContext(), R.dimen.banner_height);
	}
	
	public static String getAppTypeName() {
		return (Config.APP_TYPE == AppType.GROUP ? "group" : "welvivan");
	}

	/**
	 * readCached and updateCache go straight to HttpRequest.getString; a response that is not
	 * valid JSON leaves ret false.
	 */
	public static boolean loginByStation(Context context, String name, boolean readCached, boolean updateCache) {
		boolean ret = false;
		String http;
		
		try {
			params.put("st_name", name);
			params.put("app_type", getAppTypeName());
			params.put("ver", "3");
			
			http = HttpRequest.getString(context, URL.LOGIN_STATION, HttpRequest.Method.POST, params, readCached, updateCache);
			
			station = new JSONObject(http);
			if(station!=null) {
				ret = true;
			} else {
				ret = false;
			}
				
		} catch (JSONException e) {
			
		}
	
		return ret;
	}
	
	/**
	 * Returns true only for result code 000; any other code logs the server message, and a null
	 * response or a parse failure also returns false.
	 */
	public static boolean loginByGroupAPI(Context context) {
		boolean ret = false;
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("gr_nm", Config.GROUP_NAME);
		params.put("gr_key", context.getResources().getString(R.string.group_key));
		params.put("jver", "1");
		
		String http = HttpRequest.getString(context, URL.GROUP_LOGIN_FOR_APP, HttpRequest.Method.POST, params, false, false);
		if(http != null) {
			try {
				JSONObject json = new JSONObject(http);
				
				if(HttpRequest.getWelvivanAPI2ResultCode(json).equals("000")) {
					Log.d("test", "groupLogin success");
					ret = true;
				} else {
					Log.e("test", "groupLogin = "+json.getJSONObject("result").getString("msg"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return ret;
	}
	
	public static AppType getAppType() {
		return APP_TYPE;
	}
}
