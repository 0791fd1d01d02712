/*
 * Keeps metadata for the current audio content in one lazily created instance, and offers static
 * helpers that query and stop the audio players held in static fields of ActLiveAudioPlayer and
 * ActAudioPlayer. The setters write through getInstance(), so the values always land on the shared
 * instance, whichever object they are called on. mediaState is a shared static flag that stop sets
 * back to STOP.
 */
package com.welvivan.app.media;

import android.media.MediaPlayer;

import org.json.JSONObject;

public class ServerAudioInfo {

	private String m_url;
	private String m_name;
	private String m_urlThumbnail;
	private String m_chGuid;
	private boolean m_live;
	private JSONObject m_jsonLiveData;

	/**
	 * volatile together with the synchronized getInstance makes every thread see the same
	 * instance.
	 */
	private static volatile ServerAudioInfo audioInfo = null;

	public static STATE_MEDIA mediaState = STATE_MEDIA.STOP;

	public enum STATE_MEDIA {
		PAUSE, STOP, PALY
	}

	public static synchronized ServerAudioInfo getInstance() {
		if (audioInfo == null)
			audioInfo = new ServerAudioInfo();
		return audioInfo;
	}

	public boolean getLive() {
		return m_live;
	}

	public String getContentUrl() {
		return m_url;
	}

	public String getContentName() {
		return m_name;
	}

	public String getContentUrlThumbnail() {
		return m_urlThumbnail;
	}

	public String getChannelGuid() {
		return m_chGuid;
	}

	public JSONObject getJsonLiveData() {
		return m_jsonLiveData;
	}

	/**
	 * This overload leaves m_jsonLiveData with whatever value it had before.
	 */
	public void setAudioInfo(String url, String urlThumbnail, String name, String chGuid, boolean live) {
		getInstance().m_url = url;
		getInstance().m_urlThumbnail = urlThumbnail;
		getInstance().m_name = name;
		getInstance().m_chGuid = chGuid;
		getInstance().m_live = live;
	}

	public void setAudioInfo(String url, String urlThumbnail, String name, String chGuid, boolean live, JSONObject json) {
		getInstance().m_url = url;
		getInstance().m_urlThumbnail = urlThumbnail;
		getInstance().m_name = name;
		getInstance().m_chGuid = chGuid;
		getInstance().m_live = live;
		getInstance().m_jsonLiveData = json;
	}

	/**
	 * m_jsonLiveData is not cleared here.
	 */
	public void resetAudioInfo() {
		getInstance().m_url = null;
		getInstance().m_urlThumbnail = null;
		getInstance().m_name = null;
		getInstance().m_chGuid = null;
		getInstance().m_live = false;
	}

	/**
	 * The live streamer is checked first; any exception counts as not playing.
	 */
	public static boolean isPlaying() {
		try {
			if (ActLiveAudioPlayer.audioStreamer != null) {
				MediaPlayer mp = ActLiveAudioPlayer.audioStreamer.getMediaPlayer();
				if (mp.isPlaying())
					return true;
			}
			if (ActAudioPlayer.urlMediaPlayer != null)
				return ActAudioPlayer.urlMediaPlayer.isPlaying();
		}
		catch (Exception e) {
		}
		return false;
	}

	/**
	 * Stops and releases both players and nulls their static references. mediaState becomes STOP
	 * only if a player existed. An exception part-way is printed and skips the remaining steps.
	 */
	public static void stop() {
		try {
			if (ActLiveAudioPlayer.audioStreamer != null || ActAudioPlayer.urlMediaPlayer != null) {
				if (ActLiveAudioPlayer.audioStreamer != null) {
					// The streamer is interrupted rather than stopped, and its reference is
					// dropped.
					ActLiveAudioPlayer.audioStreamer.interrupt();
					ActLiveAudioPlayer.audioStreamer = null;
				}
				if (ActAudioPlayer.urlMediaPlayer != null) {
					if (ActAudioPlayer.urlMediaPlayer.isPlaying()) {
						ActAudioPlayer.urlMediaPlayer.stop();
					}
					ActAudioPlayer.urlMediaPlayer.release();
					ActAudioPlayer.urlMediaPlayer = null;
				}
				mediaState = STATE_MEDIA.STOP;
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
}
