// Stand-in for the old Google Analytics SDK, which no registry serves: the members the app calls.
// Page views are kept until dispatch() writes them to the log instead of sending them.
package com.google.android.apps.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class GoogleAnalyticsTracker {

	private static final GoogleAnalyticsTracker INSTANCE = new GoogleAnalyticsTracker();

	private final List<String> pageViews = new ArrayList<String>();

	public static GoogleAnalyticsTracker getInstance() {
		return INSTANCE;
	}

	/**
	 * accountId is ignored here.
	 */
	public void startNewSession(String accountId, Context context) {
		Log.i("Analytics", "session for " + context.getClass().getSimpleName());
	}

	public synchronized void trackPageView(String page) {
		pageViews.add(page);
	}

	/**
	 * Only logs the queue; the real tracker sends it to Google Analytics.
	 */
	public synchronized void dispatch() {
		for (String page : pageViews)
			Log.i("Analytics", "page view " + page);
		pageViews.clear();
	}
}
