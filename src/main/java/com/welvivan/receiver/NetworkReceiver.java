/*
 * Mirrors system network broadcasts into the global flags in Common. On a connectivity change it
 * records whether any connection exists and, if one does, whether mobile, Wi-Fi and WiMAX are each
 * connected. On an airplane-mode change it records the current airplane setting.
 */
package com.welvivan.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.welvivan.app.Common;

public class NetworkReceiver extends BroadcastReceiver {

	private ConnectivityManager cm;
	private NetworkInfo ni;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if(ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
			// A broadcast without this extra counts as connected.
			boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			Common.NETWORK_NOT_CONNECTED = noConnectivity;
			// When connectivity is lost, the per-type flags keep their old values and only
			// NETWORK_NOT_CONNECTED changes.
			if(!noConnectivity) {
				cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
				
				ni = cm.getNetworkInfo( android.net.ConnectivityManager.TYPE_MOBILE );
				if( ni == null )
					Common.NETWORK_3G = false;
				else {
					// Gives isConnected() when the network is available and false otherwise.
					Common.NETWORK_3G = ni.isAvailable() ? ni.isConnected() : ni.isAvailable();
				}
				
				ni = cm.getNetworkInfo( android.net.ConnectivityManager.TYPE_WIFI );
				if( ni == null )
					Common.NETWORK_WIFI = false;
				else
					Common.NETWORK_WIFI =  ni.isAvailable() ? ni.isConnected() : ni.isAvailable();
				
				ni = cm.getNetworkInfo( android.net.ConnectivityManager.TYPE_WIMAX );
				if( ni == null )
					Common.NETWORK_WIMAX = false;
				else
					Common.NETWORK_WIMAX = ni.isAvailable() ? ni.isConnected() : ni.isAvailable();
			}
		} else {
			if(Intent.ACTION_AIRPLANE_MODE_CHANGED.equals(intent.getAction())) {
				// A missing setting reads as 0, meaning off.
				Common.NETWORK_AIRPLAIN = Settings.System.getInt(context.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0)==1 ? true : false;
			}
		}
	}
	
}
