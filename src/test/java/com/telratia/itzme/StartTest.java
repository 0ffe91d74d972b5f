/*
 * Checks the launch path from application start through the splash screen to login. It checks that
 * a repeating alarm and the download and upload services start before any screen opens. The splash
 * screen starts login only after a full three seconds, and back on it cancels that start.
 */
package com.telratia.itzme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import com.telratia.itzme.service.DownloadService;
import com.telratia.itzme.service.UploadService;
import com.telratia.itzme.ui.LoginActivity;
import com.telratia.itzme.ui.SplashActivity;

public class StartTest extends AppTestBase {

	@Test
	public void splashOpensLoginAfterThreeSecondsWithHeartbeatAndServices() throws Exception {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// The repeating alarm fires every 10 * 60 * 1000 = 600000 ms, that is every ten minutes,
		// and it is already scheduled when the test begins.
		assertEquals(10 * 60 * 1000, shadowOf(am).getNextScheduledAlarm().interval);
		assertEquals(DownloadService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(UploadService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// At 2900 ms nothing has started yet, and the next 100 ms bring the total to exactly 3000,
		// when login opens.
		idleFor(2900);
		assertNull(shadowOf(app).peekNextStartedActivity());
		idleFor(100);
		assertTrue(splash.isFinishing());
		assertTrue(nextActivity() instanceof LoginActivity);
	}

	@Test
	public void backOnTheSplashOpensNoLoginScreen() throws Exception {
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
		// Back followed by destroy must drop the pending start, so waiting the full 3000 ms
		// afterwards starts nothing.
		splash.get().onBackPressed();
		splash.pause().stop().destroy();
		idleFor(3000);
		assertNull(shadowOf(app).peekNextStartedActivity());
	}
}
