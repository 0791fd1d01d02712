/*
 * Starts the app and waits up to 10 s for ServerAudioInfo to report playing. It then sends a
 * ringing PHONE_STATE broadcast and expects playback stopped once the looper settles.
 */
package com.welvivan.receiver;

import static org.junit.Assert.assertFalse;


import com.welvivan.app.media.ServerAudioInfo;
import com.welvivan.test.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneReceiverTest {
	/** The station's auto-run radio plays from the start; a ringing call (the OS's broadcast) stops it. */
	@Test
	public void aCallStopsTheAudio() {
		Host host = Host.start().until(ServerAudioInfo::isPlaying, 10000);
		host.ring();
		assertFalse(ServerAudioInfo.isPlaying());
	}
}
