/*
 * Immutable pair of a cue's start time and its text, set once in the constructor and read through
 * the getters.
 */
package com.welvivan.app.media;

/**
 * One subtitle cue of a SMI file: its start time in ms and its HTML text.
 */
public class smiData {
	private long time;
	private String text;

	public smiData(long time, String text) {
		this.time = time;
		this.text = text;
	}

	public long gettime() {
		return time;
	}

	public String gettext() {
		return text;
	}
}
