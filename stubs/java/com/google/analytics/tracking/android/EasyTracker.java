// Stand-in for Google Analytics v2's EasyTracker: writes each activity start and stop to
// android.util.Log (tag "Analytics") instead of reporting it.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {

	private static EasyTracker sInstance;

	private EasyTracker() {
	}

	public static synchronized EasyTracker getInstance() {
		if (sInstance == null) {
			sInstance = new EasyTracker();
		}
		return sInstance;
	}

	public void setContext(Context context) {
	}

	public void activityStart(Activity activity) {
		Log.i(GoogleAnalytics.TAG, "activity start: " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		Log.i(GoogleAnalytics.TAG, "activity stop: " + activity.getClass().getSimpleName());
	}
}
