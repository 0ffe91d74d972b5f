/*
 * Walks the push-registration screen shown after login. Its button starts a C2DM REGISTER service
 * and shows a dialog. A failure broadcast closes the dialog and opens nothing, so the button can
 * be pressed again. A second attempt that gets a registration id opens MainActivity, stores the
 * signed-in user and a cached picture, and the token later reaches the test server. The test reads
 * that token by reflection from ApiServer's static users list.
 */
package com.telratia.itzme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import com.telratia.itzme.data.dao.MeDao;
import com.telratia.itzme.service.ImageLoaderService;
import com.telratia.itzme.ui.MainActivity;

import example.api.ApiServer;

public class PushSetupTest extends AppTestBase {

	private static final String ME = "100000000000001";

	@Test
	public void failedRegistrationCanBeRepeatedThenMeIsStoredRegisteredAndMainOpens() throws Exception {
		start().findViewById(R.id.item_login).performClick();
		Activity push = nextActivity();
		View button = push.findViewById(R.id.item_notification);
		button.performClick();
		assertEquals("com.google.android.c2dm.intent.REGISTER",
				lastStartedService().getAction());
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());

		// Mimics the push service answering the REGISTER request with a SERVICE_NOT_AVAILABLE
		// error.
		Intent failure = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		failure.addCategory("com.telratia.itzme");
		failure.putExtra("error", "SERVICE_NOT_AVAILABLE");
		app.sendBroadcast(failure);
		// Idle, run services, idle again: the receiver runs first, then the service it started,
		// then anything that service posted back to the main thread, and only then is the dialog
		// checked.
		idleFor(0);
		runServices();
		idleFor(0);
		assertFalse(dialog.isShowing());
		// No activity is started on failure, so the user stays on this screen and can retry.
		assertNull(shadowOf(app).peekNextStartedActivity());

		button.performClick();
		assertEquals("com.google.android.c2dm.intent.REGISTER",
				lastStartedService().getAction());
		pushRegistered("push-setup-test");
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Alex Morgan", MeDao.getInstance().getLoginUser().mFullName);
		// The profile picture is cached as the user's fbid plus ".png" under CACHE_PATH.
		assertTrue(new File(ImageLoaderService.CACHE_PATH + ME + ".png").exists());
		// Sending the token to the server happens after MainActivity is opened, so it is polled
		// for.
		waitFor(() -> "push-setup-test".equals(serverPushToken()));
	}

	/**
	 * Drains the queue of started services and returns the last one, or null if none; draining
	 * also means the next call sees only services started after this one.
	 */
	private Intent lastStartedService() {
		Intent intent, last = null;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			last = intent;
		}
		return last;
	}

	/** The push token the server holds for the user. */
	private static String serverPushToken() {
		try {
			Field users = ApiServer.class.getDeclaredField("users");
			users.setAccessible(true);
			// Walks the list while holding its monitor, so a writer that locks the same list
			// cannot change it mid-loop.
			synchronized (users.get(null)) {
				for (Object user : (List<?>) users.get(null)) {
					if (ME.equals(field(user, "fbid"))) {
						return field(user, "pushToken");
					}
				}
			}
			return null;
		} catch (ReflectiveOperationException e) {
			// A missing or renamed server field fails the test instead of passing silently.
			throw new AssertionError(e);
		}
	}

	/**
	 * Reads a private field by name; a field that isn't a String makes the cast throw
	 * ClassCastException.
	 */
	private static String field(Object o, String name) throws ReflectiveOperationException {
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (String) f.get(o);
	}
}
