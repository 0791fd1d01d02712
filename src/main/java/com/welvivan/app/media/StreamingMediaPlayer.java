/*
 * Wraps one MediaPlayer that is created with the object and handed out by getMediaPlayer. After
 * interrupt releases it, the player must not be used again.
 */
package com.welvivan.app.media;

import android.media.MediaPlayer;

/**
 * The live audio player that ActLiveAudioPlayer.audioStreamer may hold; ServerAudioInfo asks it
 * whether it plays and stops it. Nothing in the app creates one.
 */
public class StreamingMediaPlayer {
	private MediaPlayer mediaPlayer = new MediaPlayer();

	public MediaPlayer getMediaPlayer() {
		return mediaPlayer;
	}

	/**
	 * Stops for good: the player is released and the caller drops this object.
	 */
	public void interrupt() {
		mediaPlayer.release();
	}
}
