/*
 * Sends one Google Analytics event through the default tracker of the shared GoogleAnalytics
 * instance, with the given category, action and label and a fixed value of 1.
 */
package com.telratia.itzme.util;

import android.content.Context;

import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.Tracker;

/**
 * FUNCTION description:
 * - help to track usages & events
 *
 */
public class AnalyticTracker {
	public static void trackEvent(Context context, String category, String action, String lable) {
		GoogleAnalytics ga = GoogleAnalytics.getInstance(context);
		Tracker t = ga.getDefaultTracker();
		t.sendEvent(category, action, lable,1l); 
	}
}
