package com.telratia.itzme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import org.junit.Test;

import com.telratia.itzme.service.DownloadService;
import com.telratia.itzme.service.UploadService;
import com.telratia.itzme.ui.LoginActivity;

public class StartTest extends AppTestBase {

	@Test
	public void splashOpensLoginAfterThreeSecondsWithHeartbeatAndServices() throws Exception {
		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		assertEquals(10 * 60 * 1000, shadowOf(am).getNextScheduledAlarm().interval);
		assertEquals(DownloadService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertEquals(UploadService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		assertNotNull((LoginActivity) start());
	}
}
