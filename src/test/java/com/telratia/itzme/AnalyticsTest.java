/*
 * Checks that a signed-in start logs an Analytics line for each of the three screens it passes and
 * one for a tracked event, and that the application has a default typeface.
 */
package com.telratia.itzme;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import com.telratia.itzme.service.ItzmeApplication;
import com.telratia.itzme.util.AnalyticTracker;

public class AnalyticsTest extends AppTestBase {

	@Test
	public void screensAndEventsGoToTheAnalyticsStandInAndTheFontLoads() throws Exception {
		startSignedIn();
		AnalyticTracker.trackEvent(app, "message events", "message played", null);
		List<String> logged = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Analytics")) {
			logged.add(item.msg);
		}
		// The logged list is the failure message, so a missing line shows everything that was
		// logged.
		assertTrue(logged.toString(), logged.containsAll(List.of("activity start: SplashActivity",
				"activity start: LoginActivity", "activity start: MainActivity",
				"event: message events / message played / null / 1")));
		assertNotNull(ItzmeApplication.getDefaultTypeface());
	}
}
