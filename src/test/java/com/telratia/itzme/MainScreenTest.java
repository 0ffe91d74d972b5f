/*
 * Drives MainActivity after sign-in: the tutorial overlay, the four tabs and their pages, the
 * options menu, picture caching by ImageLoaderService, favourites reordered by drag and drop, and
 * the size of the recent list. Several tests change stored rows through DBHelper or the DAOs, then
 * broadcast DownloadService.ACTION_REFRESH_UI to make the screen reload. They call restart to
 * check that the state survives a new process.
 */
package com.telratia.itzme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

import com.telratia.itzme.data.DBHelper;
import com.telratia.itzme.data.dao.ConfigDao;
import com.telratia.itzme.data.dao.FavoriteDao;
import com.telratia.itzme.data.dao.FriendDao;
import com.telratia.itzme.data.dao.RecordDao;
import com.telratia.itzme.data.model.FavoriteModel;
import com.telratia.itzme.data.model.RecordModel;
import com.telratia.itzme.service.DownloadService;
import com.telratia.itzme.service.ImageLoaderService;
import com.telratia.itzme.ui.MainActivity;
import com.telratia.itzme.ui.SettingActivity;

public class MainScreenTest extends AppTestBase {

	/** A new process, then the app's start with the stored session. */
	private MainActivity restart() throws Exception {
		setUpHost();
		start();
		// The stored session makes start open MainActivity directly, so the next started activity
		// is it.
		return (MainActivity) nextActivity();
	}

	private static String title(ListView list, int row) {
		return ((TextView) list.getChildAt(row).findViewById(R.id.item_title)).getText().toString();
	}

	/**
	 * Returns 0 when no row is drawn or the picture is not yet a bitmap. Loaded friend pictures
	 * are expected to be 64 pixels wide.
	 */
	private static int logoWidth(ListView list) {
		Drawable d = list.getChildCount() == 0 ? null
				: ((ImageView) list.getChildAt(0).findViewById(R.id.item_image)).getDrawable();
		return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : 0;
	}

	private static CharSequence firstMenuTitle(MainActivity main) {
		// A fresh menu prepared on each call reflects the activity's current mode, so its first
		// title tells reorder mode from normal mode.
		Menu menu = new RoboMenu(main);
		main.onPrepareOptionsMenu(menu);
		return menu.getItem(0).getTitle();
	}

	@Test
	public void tabsTutorialAndOptionsMenu() throws Exception {
		MainActivity main = startSignedIn();
		View tutorial = main.findViewById(R.id.tutorial);
		assertEquals(View.VISIBLE, tutorial.getVisibility());
		tutorial.performClick();
		assertEquals(View.GONE, tutorial.getVisibility());
		int[] tabs = { R.id.item_tab_1, R.id.item_tab_2, R.id.item_tab_3, R.id.item_tab_4 };
		int[] pages = { R.id.item_list_favorite, R.id.item_list_recent, R.id.item_friend_layout,
				R.id.item_group_layout };
		// Tabs are clicked from the fourth down to the first, so each click switches away from the
		// page just shown. After each click, only the matching page may be visible.
		for (int i = 3; i >= 0; i--) {
			main.findViewById(tabs[i]).performClick();
			for (int j = 0; j < 4; j++) {
				assertEquals(i == j, main.findViewById(pages[j]).isShown());
			}
		}
		assertEquals("Reorder", firstMenuTitle(main));
		// Menu item 0 toggles reorder mode (Reorder, then Done, then Reorder again). Item 1 opens
		// SettingActivity.
		shadowOf(main).clickMenuItem(0);
		assertEquals("Done", firstMenuTitle(main));
		shadowOf(main).clickMenuItem(0);
		assertEquals("Reorder", firstMenuTitle(main));
		shadowOf(main).clickMenuItem(1);
		assertEquals(SettingActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		// The dismissed tutorial stays hidden after a restart, so its dismissal is stored.
		assertEquals(View.GONE, restart().findViewById(R.id.tutorial).getVisibility());
	}

	@Test
	public void ownIconAndFriendsPicturesCachedThenShownFromCache() throws Exception {
		MainActivity main = startSignedIn();
		// Signing in caches the user's own picture under CACHE_PATH as the user ID plus .png.
		// Opening the friends tab caches Bella's the same way.
		assertTrue(new File(ImageLoaderService.CACHE_PATH + "100000000000001.png").exists());
		main.findViewById(R.id.item_tab_3).performClick();
		ListView friends = main.findViewById(R.id.item_list_friend);
		waitFor(() -> logoWidth(friends) == 64);
		assertEquals("Bella Chen", title(friends, 0));
		assertTrue(new File(ImageLoaderService.CACHE_PATH + "100000000000002.png").exists());
		// Points Bella's picture URL at an address with no picture, so after the restart her
		// 64-pixel picture can only come from the cache.
		ContentValues unreachable = new ContentValues();
		unreachable.put("logo_url", "https://api.example/none");
		DBHelper.getInstance(app).update("friends", unreachable, "user_id = ?", new String[] { "100000000000002" });
		ListView again = restart().findViewById(R.id.item_list_friend);
		waitFor(() -> logoWidth(again) == 64);
	}

	@Test
	public void friendWithoutPictureFoundBySearchKeepsHisPlaceholderWhenAnotherPictureComes() throws Exception {
		ConversationTestBase.DeviceProvider.register();
		MainActivity main = startSignedIn();
		main.findViewById(R.id.item_tab_3).performClick();
		ListView friends = main.findViewById(R.id.item_list_friend);
		waitFor(() -> logoWidth(friends) == 64);
		byte[] png = new URL("https://api.example/pictures/100000000000002.png").openStream().readAllBytes();
		// asked opens once the slow server gets the request, and answer releases the reply, so the
		// test controls when Bella's picture arrives.
		CountDownLatch asked = new CountDownLatch(1), answer = new CountDownLatch(1);
		HttpServer slow = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		slow.createContext("/", x -> {
			asked.countDown();
			try {
				answer.await();
			} catch (InterruptedException e) {
			}
			x.sendResponseHeaders(200, png.length);
			x.getResponseBody().write(png);
			x.close();
		});
		slow.start();
		// Bella's new picture comes slowly; Carlos has none.
		ContentValues logo = new ContentValues();
		logo.put("logo_url", "http://127.0.0.1:" + slow.getAddress().getPort() + "/bella.png");
		// Bella's URL now points at the slow server and Carlos's is emptied. Deleting Bella's
		// cached file forces a new download when the refresh broadcast reloads the list.
		DBHelper.getInstance(app).update("friends", logo, "user_id = ?", new String[] { "100000000000002" });
		logo.put("logo_url", "");
		DBHelper.getInstance(app).update("friends", logo, "user_id = ?", new String[] { "100000000000003" });
		File bella = new File(ImageLoaderService.CACHE_PATH + "100000000000002.png");
		bella.delete();
		app.sendBroadcast(new Intent(DownloadService.ACTION_REFRESH_UI));
		waitFor(() -> asked.getCount() == 0);
		((EditText) main.findViewById(R.id.item_query_friend_text)).setText("Carlos");
		waitFor(() -> friends.getChildCount() == 1);
		// Releasing the reply lets Bella's picture arrive after the list has changed. The sleep
		// and idle give that late delivery time to reach the UI before Carlos's row is checked.
		answer.countDown();
		waitFor(bella::exists);
		Thread.sleep(200);
		idleFor(0);
		slow.stop(0);
		ImageView carlos = friends.getChildAt(0).findViewById(R.id.item_image);
		// Carlos's row must keep the no-image placeholder rather than Bella's late picture.
		assertEquals(R.drawable.placeholder_noimage, shadowOf(carlos.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void userWithoutPictureStillReachesMainScreen() throws Exception {
		JSONObject account = new JSONObject(Files.readString(Path.of("stubs/facebook.json")));
		// Writes a copy of the account data without the user's picture. startSignedIn must still
		// reach the main screen, and the property is cleared in finally.
		account.getJSONObject("me").remove("picture");
		File data = File.createTempFile("facebook", ".json");
		data.deleteOnExit();
		Files.writeString(data.toPath(), account.toString());
		System.setProperty("itzme.facebook.data", data.getPath());
		try {
			startSignedIn();
		} finally {
			System.clearProperty("itzme.facebook.data");
		}
	}

	@Test
	public void favouritesReorderedByDragAndDropKeepTheirOrder() throws Exception {
		MainActivity main = startSignedIn();
		// Favourites refer to friends, so the seven friends must be stored first.
		waitFor(() -> FriendDao.getInstance().getCount() == 7);
		// Makes friends 2..4 (Bella, Carlos, Dana) favourites with last access times 2..4. Dana,
		// with the highest, is expected first.
		for (int i = 2; i <= 4; i++) {
			FavoriteModel favorite = new FavoriteModel();
			favorite.mFavoriteID = "10000000000000" + i;
			favorite.mImportType = 10;
			favorite.mLastAccessTime = i;
			new FavoriteDao(app).insert(favorite);
		}
		app.sendBroadcast(new Intent(DownloadService.ACTION_REFRESH_UI));
		main.findViewById(R.id.item_tab_1).performClick();
		ListView list = main.findViewById(R.id.item_list_favorite);
		waitFor(() -> list.getChildCount() == 3);
		assertEquals("Dana Whitfield", title(list, 0));
		// Enters reorder mode, then presses the first row's drag handle and releases it over the
		// middle of the last row.
		shadowOf(main).clickMenuItem(0);
		idleFor(100);
		View handle = list.getChildAt(0).findViewById(R.id.item_drop);
		Rect r = new Rect();
		handle.getDrawingRect(r);
		// Moves the handle's rectangle into the list's coordinates so the touch lands on the
		// handle.
		list.offsetDescendantRectToMyCoords(handle, r);
		View last = list.getChildAt(2);
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, r.centerX(), r.centerY(), 0));
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, r.centerX(),
				(last.getTop() + last.getBottom()) / 2, 0));
		// Done ends reorder mode. The dragged first row and the last row have exchanged places,
		// and after the restart the order Bella, Carlos, Dana is kept.
		shadowOf(main).clickMenuItem(0);
		idleFor(100);
		assertEquals("Bella Chen", title(list, 0));
		assertEquals("Dana Whitfield", title(list, 2));
		ListView again = restart().findViewById(R.id.item_list_favorite);
		waitFor(() -> again.getChildCount() == 3);
		assertEquals("Bella Chen", title(again, 0));
		assertEquals("Carlos Diaz", title(again, 1));
		assertEquals("Dana Whitfield", title(again, 2));
	}

	@Test
	public void recentListKeptToTheChosenSize() throws Exception {
		MainActivity main = startSignedIn();
		waitFor(() -> FriendDao.getInstance().getCount() == 7);
		// The first choice of SHOW_RECENT is expected to limit the recent list to five rows.
		ConfigDao.getInstance().setShowRecentNumber(SettingActivity.SHOW_RECENT[0]);
		// Inserts one received message from each of friends 2..8. Waiting for the clock to move
		// between inserts gives each a distinct time, so the newest-first order is fixed.
		for (int i = 2; i <= 8; i++) {
			RecordModel message = new RecordModel();
			message.mRecordType = RecordModel.TYPE_RECEIVE;
			message.mFromFriendID = "10000000000000" + i;
			long t = System.currentTimeMillis();
			waitFor(() -> System.currentTimeMillis() > t);
			RecordDao.getInstance().insert(message);
		}
		app.sendBroadcast(new Intent(DownloadService.ACTION_REFRESH_UI));
		main.findViewById(R.id.item_tab_2).performClick();
		ListView recent = main.findViewById(R.id.item_list_recent);
		waitFor(() -> recent.getChildCount() == 5);
		// Newest first: friend 8 (Hannah) leads, and friend 4 (Dana) is the fifth and last row
		// kept.
		assertEquals("Hannah Novak", title(recent, 0));
		assertEquals("Dana Whitfield", title(recent, 4));
	}
}
