// Stand-in for Google Analytics v2's Tracker: writes each event to android.util.Log (tag
// "Analytics") instead of reporting it.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {

	Tracker() {
	}

	public void sendEvent(String category, String action, String label, Long value) {
		Log.i(GoogleAnalytics.TAG, "event: " + category + " / " + action + " / " + label + " / " + value);
	}
}
