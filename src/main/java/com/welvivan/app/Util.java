/*
 * Static helpers shared by the app's screens: unit and resource conversions, null-to-empty string
 * handling, WebView cookie reading and parsing, and launching and resolving camera and gallery
 * requests. Cookie helpers read the cookie string for a URL's host and split it into "name=value"
 * pairs on "; ". CallLocalIntent starts a capture or picker activity with a request code from
 * Common. GetLocalIntent takes that same request code back and resolves the result to a file path.
 * The photo capture path depends on this order, because the output Uri is stored in FileUri and a
 * preference between the two calls.
 */
package com.welvivan.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.File;
import java.util.ArrayList;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;

/**
 * @brief 静态工具类
 */
public class Util {
	public enum SEND_TYPE{
		SELECT_VIDEO,
		SELECT_PICTURE,
		SELECT_TEXT,
		SELECT_EXSITING_PICTURE,
		SELECT_EXSITING_VIDEO,
	}
	/**
	 * Holds the camera output file between CallLocalIntent(SELECT_PICTURE) and
	 * GetLocalIntent(503), which reads it and then clears it. The preference
	 * "SharedPreferences_Camera" keeps it too, for a process killed while the camera is in front.
	 */
	public static Uri FileUri ;
	/**
	 * set the routine bitmap factory option
	 */
	public static BitmapFactory.Options getBitmapFactoryOption(){
		// A new Options object is built on each call, so a caller can change it without affecting
		// other callers; inSampleSize 1 keeps full resolution.
		BitmapFactory.Options option = new BitmapFactory.Options();
		option.inSampleSize = 1;
		option.inPurgeable = true;
		option.inDither = true;
		return option;
	}
	/**
	 * Uses the platform's DIP conversion and keeps the fractional pixel value.
	 */
	public static float dip2px (Context context, float dip){
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dip,
                context.getResources().getDisplayMetrics());
    }

	
	public static int dip2px(Context context, int dip){
		final float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5f before the cast rounds to the nearest pixel. For example, 3 dip at density
		// 1.5 gives 4.5 + 0.5 = 5.0, so the result is 5.
		return (int) (dip * scale + 0.5f);
	}
	public static int sp2px(Context context, int sp)
	{
		float scaledDensity = context.getResources().getDisplayMetrics().scaledDensity;
		// The cast truncates instead of rounding: 3 sp at scaledDensity 1.5 gives 4.5, so the
		// result is 4.
		return (int) (sp * scaledDensity);
	}
	public static float getPixelByDipID(Context context, int id){
		// getDimension returns the dimension resource already converted to pixels for the current
		// display, and getPixel below does the same.
		return context.getResources().getDimension(id);
	}
	public static float getPixel(Context context, int id){
		return context.getResources().getDimension(id);
	}
	
	/**
	 *  获取Color
	 * @param id Color 的ID
	 * @return  返回Color
	 */
	public static int getColor(Context context, int id){

		return context.getResources().getColor(id);
	}

	public static String getText(Context context,int id){
		Resources res = context.getResources();
		CharSequence text = res.getText(id);
		// The resource text may be styled, and toString drops the styling.
		return text.toString();
	}

	/**
	 * 如果参数 str 为null值，返回""。如果str有值，返回trim(str)
	 * @param str
	 * @return string
	 */
	public static String TrimOrEmpty(String str) {
		// Empty input also returns "", and a whitespace-only string trims to "".
		return TextUtils.isEmpty(str) ? "" :  str.trim();
	}
	
	public static String S2Linux(String str) {
		// Null becomes "" first. Each carriage return becomes a line feed, so "a\r\nb" turns into
		// "a\n\nb".
		return N2E(str).replace((char)13, (char)10);
	}
	
	/*
	 * 得到当前域下的cookie
	 */
	public static String getCookie(Context context, String strUrl){
		String strCookie = "";
		// The sync manager instance is created before CookieManager is used to read cookies.
		CookieSyncManager.createInstance(context);
		CookieManager cookieManager = CookieManager.getInstance(); 
	    strCookie = cookieManager.getCookie(Uri.parse(strUrl).getHost()); 
	    return strCookie;
	}
	
	public static Cookie[] parseCookieString(String value, String domain){
		try {
			ArrayList<Cookie> arrCookieList = new ArrayList<Cookie>(); 
			// Tokens are split on exactly "; ". For example, "sid=1; lang=" yields cookies sid
			// with value "1" and lang with value "".
			String[] arrToken = value.split("; ");
			for (int i = 0; i < arrToken.length; i++) {
				// The -1 limit keeps an empty value after a trailing '='. For "a=b=c" only "b"
				// becomes the value.
				String[] arrPair = arrToken[i].split("=", -1);
				BasicClientCookie cookie = new BasicClientCookie(arrPair[0], arrPair[1]);
				cookie.setDomain(domain);
				// With no expiry date set, each cookie is treated as a session cookie.
				cookie.setExpiryDate(null);
				cookie.setVersion(0);
				arrCookieList.add(cookie);
			}
			Cookie[] arrCookie = new Cookie[arrCookieList.size()];
			arrCookie = arrCookieList.toArray(arrCookie);
			return arrCookie;
		} catch (Exception e) {
			// A null value, or a token without '=' that makes arrPair[1] throw, lands here, so the
			// whole call returns null.
			return null;
		}
	}
	
	/*
	 * 判断是否登陆
	 * 
	 */
	public static boolean isLogin(Context context){
		boolean isLogin = false; 
		String strUrl = URL.LOGIN_DOMAIN;
		String cookie = getCookie(context, strUrl);
		if(cookie == null){
			return false;
		}
		String[] arrToken = cookie.split("; ");
		for (int i = 0; i < arrToken.length; i++) {
			String[] arrPair = arrToken[i].split("=", -1);
			// The login check passes only for a cookie named exactly usr_auth whose trimmed value
			// is "true"; " true " also counts.
			if(arrPair[0].equals("usr_auth") && Util.TrimOrEmpty(arrPair[1]).equals("true")){
				isLogin=true;
				break;
			}
		}
		return isLogin;
	}
	
	public static String getCookieUserID(Context context){
		String strUrl = URL.LOGIN_DOMAIN;
		String cookie = getCookie(context, strUrl);
		if(cookie != null){
			String[] arrToken = cookie.split("; ");
			for (int i = 0; i < arrToken.length; i++) {
				String[] arrPair = arrToken[i].split("=", -1);
				if(arrPair[0].equals("mobile_login_id")){
					// Returns the first matching value untrimmed. When there are no cookies or no
					// match, the method returns null below.
					return arrPair[1];
				} 
			}
		}
		return null;
	}
	/**
	 * N2E(null转空白)
	 * @param str
	 * string
	 */	
	public static String N2E(String str) {
		return str ==  null ? "" : str;
	}
	/**
	 * 根据选择类型调用本地视图
	 * @param type
	 */
	public static void CallLocalIntent(Context context, SEND_TYPE type){
		// The context must be an Activity. Any other context makes the cast throw, the exception
		// is printed, and nothing is launched.
		Intent select_send_intent = null;
		try {
			switch(type){
			case SELECT_VIDEO:		
				select_send_intent  = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);	
				((Activity) context).startActivityForResult(select_send_intent, Common.REQ_VIDEO_SELECT);
				break;
			case SELECT_PICTURE:
				select_send_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				 // Photos go into a folder named after the package in external storage, which is
				 // created if absent.
				 File mediaStorageDir = new File(Environment.getExternalStorageDirectory(),context.getPackageName());
				 if (! mediaStorageDir.exists()){
			            mediaStorageDir.mkdir();
			        }
			        long time = System.currentTimeMillis();
			        // The file name is the current time in milliseconds plus ".jpg", so captures
			        // made in different milliseconds get different files.
			        File mediaFile = new File(mediaStorageDir,String.valueOf(time)+".jpg");
			        // Kept in FileUri and its preference so the 503 result can be resolved to this path.
			        FileUri = Uri.fromFile(mediaFile);
			        // commit writes synchronously, so the path is saved before the camera activity
			        // starts.
			        context.getSharedPreferences("SharedPreferences_Camera", Context.MODE_PRIVATE).edit().putString("FileUri", FileUri.toString()).commit();
			        select_send_intent.putExtra( MediaStore.EXTRA_OUTPUT, Uri.fromFile(mediaFile) );
			        ((Activity) context).startActivityForResult(select_send_intent, Common.REQ_PICTURE_SELECT);
				break;
			case SELECT_EXSITING_PICTURE:
				select_send_intent = new Intent(Intent.ACTION_GET_CONTENT);
				select_send_intent.setType("image/*");
				((Activity) context).startActivityForResult(select_send_intent, Common.REQ_EXSITING_PICTURE_SELECT);
				break;
			case SELECT_EXSITING_VIDEO:
				select_send_intent = new Intent(Intent.ACTION_GET_CONTENT);
				select_send_intent.setType("video/*");
				((Activity) context).startActivityForResult(select_send_intent, Common.REQ_EXSITING_VIDEO_SELECT);
				break;
			// SELECT_TEXT and any other value launch nothing.
			default:
				break;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	
	}
	/**
	 * 根据返回处理从本地视图中得到目标路径
	 * @param intent
	 * @param type
	 */
	public static  String GetLocalIntent(Context context, Intent intent, int type){	
		// Request codes not handled below return null.
		String curPath = null;
		Uri mImageCaptureUri = null;
		if( type == Common.REQ_EXSITING_PICTURE_SELECT ){	
			mImageCaptureUri = intent.getData();
			String[] proj = {MediaStore.Images.Media.DATA};  
			 Cursor cursor = context.getContentResolver().query(mImageCaptureUri, proj, null, null, null);  
			   
			 // An empty or null cursor leaves curPath null. The cursor is closed on both branches.
			 if (cursor != null && cursor.moveToFirst()) {
				 int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);  
				 curPath = cursor.getString(column_index); 
			   
				 cursor.close();  
			 } else if (cursor != null) {
				 cursor.close();  
			 }
		}else if( type == Common.REQ_PICTURE_SELECT){		
			// Needs FileUri set by an earlier SELECT_PICTURE call, read back from its preference
			// when this process is a new one. It is cleared so each capture is read once.
			if (FileUri == null) {
				FileUri = Uri.parse(context.getSharedPreferences("SharedPreferences_Camera", Context.MODE_PRIVATE).getString("FileUri", null));
			}
			curPath = FileUri.getPath();
			FileUri = null;
		}else if( type == Common.REQ_VIDEO_SELECT){
		
			// The returned intent is not used here. The last row of the external video table, in
			// the order rows were added, is taken as the new recording.
			mImageCaptureUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			String[] proj = {MediaStore.Video.Media.DATA};  
			 // Sorting by _ID ascending puts the newest row last, which moveToLast then selects.
			 Cursor cursor = context.getContentResolver().query( mImageCaptureUri, proj, null, null, MediaStore.Video.Media._ID);  
			
			
			 if (cursor != null && cursor.moveToLast()) {
				 curPath = cursor.getString(0); 
			   
				 cursor.close();  
			 } else if (cursor != null) {
				 cursor.close();  
			 }		
		}else if( type == Common.REQ_EXSITING_VIDEO_SELECT ){
			mImageCaptureUri = intent.getData();
			// The column named by Images.Media.DATA is read here for a video Uri too. Both the
			// image and video media constants take this column name from MediaColumns.
			String[] proj = {MediaStore.Images.Media.DATA};  
			 Cursor cursor = context.getContentResolver().query( mImageCaptureUri, proj, null, null, null);  
			   
			 if (cursor != null && cursor.moveToFirst()) {
				 int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);  
				 curPath = cursor.getString(column_index); 
			   
				 cursor.close();  
			 } else if (cursor != null) {
				 cursor.close();  
			 }		
		}
		return  curPath;
	}
}
