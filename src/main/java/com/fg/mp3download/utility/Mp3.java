/*
 * A serializable value, so a result can travel in an Intent extra to the details screen. Its
 * fields are set once in the constructor and only read after that.
 */
package com.fg.mp3download.utility;

import java.io.Serializable;

/**
 * One search result or file: its title, its link and a line of info (bitrate, size). The default
 * results' links are read by the song-page parser; the others' by Sogou's.
 */
public class Mp3 implements Serializable {

	private static final long serialVersionUID = 1L;

	private String titolo;
	private String url;
	private String info;
	private boolean isDefault;

	public Mp3(String titolo, String url, String info) {
		// Results built with three arguments are default ones.
		this(titolo, url, info, true);
	}

	public Mp3(String titolo, String url, String info, boolean isDefault) {
		this.titolo = titolo;
		this.url = url;
		this.info = info;
		this.isDefault = isDefault;
	}

	public String getTitolo() {
		return titolo;
	}

	public String getUrl() {
		return url;
	}

	public String getInfo() {
		return info;
	}

	public boolean getDefault() {
		return isDefault;
	}
}
