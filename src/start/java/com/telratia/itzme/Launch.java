/*
 * Runs one JUnit test that starts ApiServer, reports external storage as mounted, and builds the
 * splash activity. It then moves the main looper's clock ahead three seconds and builds the screen
 * the splash asked for from the recorded intent. Last, it takes every service start the app queued
 * and runs each one. Each screenshot is drawn right after that activity's setup, at a fixed 480 by
 * 800 size.
 */
package com.telratia.itzme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import com.telratia.itzme.ui.SplashActivity;

import example.api.ApiServer;

/**
 * Starts the app as a device would, with Robolectric as the host: the application, the launcher
 * (SplashActivity), its three seconds, then the screen it opens, and the services the app asks
 * for. Each screen reached is written to target/screens/. Run: mvn test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		ApiServer.ensureStarted();
		// Storage is reported as mounted before the splash is built, because the app's cache and
		// recording paths are on external storage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Application app = RuntimeEnvironment.getApplication();

		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		screenshot(splash, "splash");
		// Moving the clock on runs the splash's delayed work, which is what asks for the next
		// screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		// Robolectric records a started activity instead of launching it, so the intent is
		// replayed here; if nothing was started it is null and getComponent throws.
		Intent next = shadowOf(splash).getNextStartedActivity();
		Activity screen = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
				.setup().get();
		// For com.telratia.itzme.ui.LoginActivity the short name is ".ui.LoginActivity", and the
		// replace turns that into LoginActivity.png.
		screenshot(screen, next.getComponent().getShortClassName().replace(".ui.", ""));

		Map<String, Service> running = new HashMap<>();
		Intent service;
		// Queued requests are taken one at a time until none is left; id counts up from 1 and is
		// passed as each startId.
		for (int id = 1; (service = shadowOf(app).getNextStartedService()) != null; id++) {
			String name = service.getComponent().getClassName();
			if (running.containsKey(name)) { // a running service is started again, not twice
				running.get(name).onStartCommand(service, 0, id);
				continue;
			}
			// On its first request a service is created, and the same intent is then handed to it
			// through startCommand.
			running.put(name, Robolectric.buildService(
					Class.forName(name).asSubclass(Service.class), service)
					.create().startCommand(0, id).get());
			System.out.println("started " + name);
		}
		// This runs the work the services posted to the main thread before the test ends.
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("screens in target/screens/");
	}

	private static void screenshot(Activity activity, String name) throws Exception {
		View view = activity.getWindow().getDecorView();
		// The bitmap and both measure specs use the same 480 by 800 size, so the decor view fills
		// the whole image.
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		view.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		view.layout(0, 0, 480, 800);
		view.draw(new Canvas(bitmap));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
