/*
 * Stops server audio playback when an outgoing call starts or the phone begins ringing; off-hook
 * and idle states are only logged.
 */
package com.welvivan.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.welvivan.app.media.ServerAudioInfo;

public class PhoneReceiver extends BroadcastReceiver {
	
	/**
	 * Holds the same action string as TelephonyManager.ACTION_PHONE_STATE_CHANGED, checked against
	 * the incoming action below.
	 */
	private final String CALL_RECEIVED = "android.intent.action.PHONE_STATE";

	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle bundle = intent.getExtras();
		if(intent.getAction().equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
			// stop is called only while something is playing.
			if(ServerAudioInfo.isPlaying()) {
				ServerAudioInfo.stop();
			}
			Log.d("test","call");
			
		} else if(intent.getAction().equals(CALL_RECEIVED)) {
			// 전화 상태를 받았을 때
			if(bundle != null) {
				// Ringing is the only phone state here that halts playback.
				if(bundle.getString("state").equals(TelephonyManager.EXTRA_STATE_RINGING)) {
					Log.d("test","Linging");
					if(ServerAudioInfo.isPlaying()) {
						ServerAudioInfo.stop();
					}
				} else if(bundle.getString("state").equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
					Log.d("test","Offhook");
				} else if(bundle.getString("state").equals(TelephonyManager.EXTRA_STATE_IDLE)) {
					Log.d("test","idle");
				}
			}
		}
	}
}
