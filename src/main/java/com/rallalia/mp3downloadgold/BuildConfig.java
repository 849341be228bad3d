package com.rallalia.mp3downloadgold;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
