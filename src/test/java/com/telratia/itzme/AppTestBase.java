package com.telratia.itzme;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import com.telratia.itzme.data.DBHelper;
import com.telratia.itzme.data.dao.ConfigDao;
import com.telratia.itzme.data.dao.FriendDao;
import com.telratia.itzme.data.dao.GroupDao;
import com.telratia.itzme.data.dao.GroupFriendDao;
import com.telratia.itzme.data.dao.MeDao;
import com.telratia.itzme.data.dao.RecordDao;
import com.telratia.itzme.data.model.UserModel;
import com.telratia.itzme.data.store.FriendStore;
import com.telratia.itzme.service.FacebookSession;
import com.telratia.itzme.service.Mp3Player;
import com.telratia.itzme.service.Mp3Recorder;
import com.telratia.itzme.ui.MainActivity;
import com.telratia.itzme.ui.SplashActivity;
import com.telratia.itzme.util.NotificationHelper;

import example.api.ApiServer;

/**
 * Plays the host's part for the tests: the server stand-in, mounted storage, a fresh process
 * (the app's static singletons) for each test, and the steps a user takes from the app's start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected Application app;
	private final Map<Class<?>, Service> services = new HashMap<>();
	private ActivityController<? extends Activity> shown;
	private final List<ActivityController<? extends Activity>> built = new ArrayList<>();

	@Before
	public void setUpHost() throws Exception {
		ApiServer.ensureStarted();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		for (Class<?> c : new Class<?>[] { DBHelper.class, ConfigDao.class, MeDao.class,
				FriendDao.class, GroupDao.class, GroupFriendDao.class, RecordDao.class,
				FacebookSession.class, NotificationHelper.class, Mp3Player.class, Mp3Recorder.class }) {
			for (Field f : c.getDeclaredFields()) {
				int m = f.getModifiers();
				if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()
						&& (f.getType() == c || c == FacebookSession.class)) {
					f.setAccessible(true);
					f.set(null, null);
				}
			}
		}
		FriendStore.phonelist = new ArrayList<UserModel>(); // the phonebook cache, a static list
		app = RuntimeEnvironment.getApplication();
	}

	/** The process ends: the screen shown stops, and each screen still there is destroyed. */
	@After
	public void endProcess() {
		leaveApp();
		for (ActivityController<? extends Activity> c : built) {
			if (!c.get().isDestroyed()) {
				c.destroy();
			}
		}
	}

	/** The user leaves the app: the screen shown pauses and stops. */
	public void leaveApp() {
		if (shown != null) {
			shown.pause().stop();
			shown = null;
		}
	}

	/** Idles the main looper until the condition holds, letting worker threads run. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		fail("timed out");
	}

	public static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * From now on, the broadcasts of this action as the app's receivers get them. The host's own list
	 * of sent broadcasts can't be read while worker threads add to it.
	 */
	public List<Intent> broadcastsOf(String action) {
		List<Intent> received = new CopyOnWriteArrayList<>();
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, new IntentFilter(action));
		return received;
	}

	/** Calls the server as another user of the app would. */
	public static JSONObject api(String route, String form) throws Exception {
		HttpsURLConnection c = (HttpsURLConnection) new URL("https://api.example/api/" + route + "/")
				.openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
		return new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
	}

	/** Builds and shows the activity that the app last asked to start; the one it leaves pauses and stops. */
	public Activity nextActivity() throws Exception {
		Intent next = shadowOf(app).getNextStartedActivity();
		assertNotNull("no activity started", next);
		ActivityController<? extends Activity> left = shown;
		shown = Robolectric.buildActivity(
				Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next);
		built.add(shown);
		if (left != null) {
			left.pause();
		}
		shown.setup();
		if (left != null) {
			left.stop();
		}
		return shown.get();
	}

	/** The screen shown has finished: it pauses, the one opened before it shows again, then it ends. */
	public Activity back() {
		ActivityController<? extends Activity> left = shown;
		left.pause();
		shown = built.get(built.indexOf(left) - 1);
		shown.restart().resume();
		left.stop().destroy();
		return shown.get();
	}

	/** Runs the app's own services it asked to start, as the device would; returns how many ran. */
	public int runServices() throws Exception {
		int count = 0;
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			if (intent.getComponent() == null) {
				continue; // another package's service, such as the push service
			}
			Class<? extends Service> c = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Service.class);
			Service running = services.get(c);
			if (running != null) { // a device starts a running service again, not a second one
				running.onStartCommand(intent, 0, ++count);
			} else if (IntentService.class.isAssignableFrom(c)) {
				services.put(c, Robolectric.buildIntentService(c.asSubclass(IntentService.class), intent)
						.create().startCommand(0, ++count).get());
			} else {
				services.put(c, Robolectric.buildService(c, intent).create().startCommand(0, ++count).get());
			}
		}
		return count;
	}

	/** The launcher: splash, its three seconds, then the screen it opens. */
	public Activity start() throws Exception {
		shown = Robolectric.buildActivity(SplashActivity.class).setup();
		built.add(shown);
		idleFor(3000);
		return nextActivity();
	}

	/** The push service's answer to the app's registration request. */
	public void pushRegistered(String registrationId) throws Exception {
		Intent intent = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		intent.addCategory("com.telratia.itzme");
		intent.putExtra("registration_id", registrationId);
		app.sendBroadcast(intent);
		shadowOf(Looper.getMainLooper()).idle();
		runServices();
	}

	/** From the app's start: log in, push setup, up to the main screen. */
	public MainActivity startSignedIn() throws Exception {
		Activity login = start();
		login.findViewById(R.id.item_login).performClick();
		Activity push = nextActivity();
		View button = push.findViewById(R.id.item_notification);
		button.performClick();
		pushRegistered("push-registration-id");
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		return (MainActivity) nextActivity();
	}
}
