/*
 * Extends the more-list screen with a broadcast receiver for two actions: a channel-notification
 * broadcast opens the timeline screen, and a foreground broadcast brings this activity back with
 * clear-top. The receiver is registered in onCreate only on a fresh start or when the saved PAUSE
 * flag is false. It is unregistered in onDestroy, where any exception is ignored.
 */
package com.welvivan.app.more;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

public class ActMore extends ActMoreList {
	public static final String NOTIFICATION_CHANNEL_ACTION = "Notification.Channel";
	public static final String MORE_WINDOW_FOREGROUND = "MoreWindow.Foreground";
	
	private BroadcastReceiver notificationReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String strAction = intent.getAction();
			if(strAction.equals(NOTIFICATION_CHANNEL_ACTION)) {
				setTimeLineActivity(new Intent());
			} else if(strAction.equals(MORE_WINDOW_FOREGROUND)) {
				Intent tabintent = new Intent(context, ActMore.class);
				tabintent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(tabintent);
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This is the same PAUSE check the superclass uses to create moreItem, so init runs only
		// when moreItem exists.
		if(savedInstanceState == null || savedInstanceState.getBoolean("PAUSE", false) == false) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction(NOTIFICATION_CHANNEL_ACTION);
			intentFilter.addAction(MORE_WINDOW_FOREGROUND);
			this.registerReceiver(notificationReceiver, intentFilter);
			
			try {
				this.init();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			Intent intent = this.getIntent();
			// A boolean extra keyed by the action name marks a launch that should go straight to
			// the timeline.
			Boolean bChanged = intent.getBooleanExtra(NOTIFICATION_CHANNEL_ACTION, false); 
			
			if(bChanged)
				setTimeLineActivity(new Intent());
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		try {
			this.unregisterReceiver(notificationReceiver);	
		} catch (Exception e) {}
	}
}
