/*
 * Static helpers shared by screens. checkNetwork refreshes public connectivity flags that other
 * code reads afterwards, and S2CT maps content type strings to CT_TYPE. The alert methods show OK
 * or OK/Cancel dialogs that can close their activity. showTransparentDialog keeps one progress
 * dialog in a static field across calls, and the REQ_ and RES_ constants are activity request and
 * result codes.
 */
package com.welvivan.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

public class Common {
	public enum CT_TYPE {CT_NULL, CT_VIDEO, CT_AUDIO, CT_PICTURE, CT_TEXT, CT_PDF, CT_Album };
	public enum BANNER_TYPE { HOME, LIVE, CHANNEL, MEMBER };
	
	public static LinearLayout.LayoutParams fillLayoutParams = new LinearLayout.LayoutParams(
			LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
	
	/**
	 * Written only by checkNetwork; they keep their last values until it runs again.
	 */
	public static boolean NETWORK_3G;
	public static boolean NETWORK_WIFI;
	public static boolean NETWORK_WIMAX;
	public static boolean NETWORK_AIRPLAIN;
	public static boolean NETWORK_NOT_CONNECTED;
	
	/**
	 * Each flag ends up true only when its network type exists, is available and is connected; a
	 * type the device lacks returns null and gives false. NETWORK_NOT_CONNECTED is true when all
	 * three are false, e.g. no mobile data, wifi off and no WiMAX.
	 */
	public static void checkNetwork(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        NetworkInfo ni = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (ni == null) NETWORK_3G = false;
        else NETWORK_3G = (ni.isAvailable() == true) ? ni.isConnected() : ni.isAvailable();
        
        ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (ni == null) NETWORK_WIFI = false;
        else NETWORK_WIFI = (ni.isAvailable() == true) ? ni.isConnected() : ni.isAvailable();
        
        ni = cm.getNetworkInfo(ConnectivityManager.TYPE_WIMAX);
        if (ni == null) NETWORK_WIMAX = false;
        else NETWORK_WIMAX = (ni.isAvailable() == true) ? ni.isConnected() : ni.isAvailable();

        NETWORK_NOT_CONNECTED = !(NETWORK_3G || NETWORK_WIFI || NETWORK_WIMAX);
	}
	
	/**
	 * Both movie and video map to CT_VIDEO, and any unknown string gives CT_NULL; a null value
	 * throws, since equals is called on it.
	 */
	public static CT_TYPE S2CT(String value) {
		if (value.equals("movie") || value.equals("video")) return CT_TYPE.CT_VIDEO;
		if (value.equals("audio")) return CT_TYPE.CT_AUDIO;
		if (value.equals("picture")) return CT_TYPE.CT_PICTURE;
		if (value.equals("text")) return CT_TYPE.CT_TEXT;
		if (value.equals("pdf")) return CT_TYPE.CT_PDF;
		if (value.equals("ialbum")) return CT_TYPE.CT_Album;
		
		return CT_TYPE.CT_NULL;
	}

	public static void alertDialogOkMessage_Show(String title, final Activity activity) {
		alertDialogOkMessage_Show(title, activity, false);
	}
	
	/**
	 * OK always closes the dialog; with isFinish true it also finishes the activity, and
	 * overridePendingTransition(0, 0) removes the exit animation.
	 */
	public static void alertDialogOkMessage_Show(String title, final Activity activity, final boolean isFinish) {
		new AlertDialog.Builder(activity)
		.setTitle(title)
		.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(isFinish) {
							activity.finish();
							activity.overridePendingTransition(0, 0);
						}
					}
				}
				).show();
	}
	public static void alertDialogOkMessage_Show(int title, final Activity activity) {
		alertDialogOkMessage_Show(title, activity, false);
	}
	
	/**
	 * Same as the String version, but the title is a string resource id.
	 */
	public static void alertDialogOkMessage_Show(int title, final Activity activity, final boolean isFinish) {
		new AlertDialog.Builder(activity)
		.setTitle(title)
		.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(isFinish) {
							activity.finish();
							activity.overridePendingTransition(0, 0);
						}
					}
				}
				).show();
	}
	
	/**
	 * Adds a message, also given as a string resource id, below the title.
	 */
	public static void alertDialogOkMessage_Show(int title, int message, final Activity activity, final boolean isFinish) {
		new AlertDialog.Builder(activity)
		.setTitle(title)
		.setMessage(message)
		.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(isFinish) {
							activity.finish();
							activity.overridePendingTransition(0, 0);
						}
					}
				}
				).show();
	}
	
	/**
	 * Cancel only cancels the dialog; only OK can finish the activity.
	 */
	public static void alertDialogOkCancelMessage_Show(int title, final Activity activity, final boolean isFinish) {
		new AlertDialog.Builder(activity)
		.setTitle(title)
		.setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if(isFinish) {
							activity.finish();
							activity.overridePendingTransition(0, 0);
						}
						
					}
				}
		).setNegativeButton("Cancel",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				}).show();
	}

	/**
	 * The single progress dialog shared by every screen; null when none is kept.
	 */
	private static Dialog dialog = null;
	
	public static void showTransparentDialog(Context context, boolean value) {
		showTransparentDialog(context, value, false);
	}
	
	/**
	 * With value true the dialog is shown, and cancelable decides whether back can dismiss it.
	 * With value false it is dismissed and dropped, so the next show builds a new one. Any
	 * failure, such as a context that is not an Activity at the cast, is printed and ignored.
	 */
	public static void showTransparentDialog(Context context, boolean value, boolean cancelable) {
		try {
			if(value) {
				// A dialog built for another screen, which may be closed by now, is not reused.
				if(dialog == null || dialog.getOwnerActivity() != context) {
					dialog = new Dialog(context, R.style.transparentDialogStyle);
					
					ProgressBar bar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
					dialog.addContentView(bar, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				}
				dialog.setOwnerActivity((Activity)context);
				dialog.setCancelable(cancelable);
				
				dialog.show();
			} else {
				if(dialog != null) {
					dialog.dismiss();
					dialog = null;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Only hides the dialog and keeps the field, so a later show for the same activity reuses it;
	 * showTransparentDialog(context, false) releases it instead.
	 */
	public static void dismissTransparentDialog() {
		if(dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}
	
	/**
	 * Result codes an activity can set for its caller.
	 */
	public static final int RES_PREV_ACTIVITY_FINISH	= 600;
	public static final int RES_ADD_CONTENTS			= 601;
	public static final int RES_LOGIN_SUCCESS			= 602;
	
	/**
	 * Request codes used when starting an activity for a result.
	 */
	public static final int REQ_EXSITING_PICTURE_SELECT	= 501;
	public static final int REQ_EXSITING_VIDEO_SELECT	= 502;
	public static final int REQ_PICTURE_SELECT			= 503;
	public static final int REQ_VIDEO_SELECT			= 504;
	public static final int REQ_LOGIN					= 505;
	public static final int REQ_LOGIN_LIKE				= 506;
}
