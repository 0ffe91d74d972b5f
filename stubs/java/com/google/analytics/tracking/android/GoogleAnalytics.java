// Stand-in for Google Analytics v2's GoogleAnalytics: one process-wide instance holding the
// default Tracker, which logs instead of reporting.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {

	static final String TAG = "Analytics";

	private static GoogleAnalytics sInstance;

	private final Tracker mDefaultTracker = new Tracker();

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new GoogleAnalytics();
		}
		return sInstance;
	}

	public Tracker getDefaultTracker() {
		return mDefaultTracker;
	}
}
