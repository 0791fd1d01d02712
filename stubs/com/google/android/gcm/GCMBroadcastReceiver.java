/*
 * Stand-in for the GCM library's broadcast receiver (see GCMRegistrar): it hands each GCM intent
 * to the service named <package>.GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent);
		service.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
		// Unlike the GCM library, holds no wake lock.
		context.startService(service);
	}
}
