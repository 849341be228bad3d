// Stand-in for the Flurry analytics SDK, which no registry serves: the members the app calls,
// writing each event to the log instead of sending it.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	private FlurryAgent() {
	}

	/**
	 * Ignores apiKey and only logs; Flurry sends the session to its servers.
	 */
	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "session start: " + context.getClass().getSimpleName());
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "session end: " + context.getClass().getSimpleName());
	}

	public static void onPageView() {
		Log.i(TAG, "page view");
	}

	public static void logEvent(String event) {
		Log.i(TAG, "event: " + event);
	}
}
