package com.welvivan.receiver;

import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.welvivan.app.media.ServerAudioInfo;
import com.welvivan.test.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhoneReceiverTest {
	/** The station's auto-run radio plays from the start; a ringing call (the OS's broadcast) stops it. */
	@Test
	public void aCallStopsTheAudio() {
		Host host = Host.start().until(ServerAudioInfo::isPlaying, 10000);
		Context context = RuntimeEnvironment.getApplication();
		context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
		host.settle();
		assertFalse(ServerAudioInfo.isPlaying());
	}
}
