/*
 * Drives the settings screen from a signed-in main screen and checks that its choices, buttons and
 * logout work. The first test picks list entries and reads them back through ConfigDao, then
 * follows the feedback and help buttons. It then confirms logout and checks that the token and
 * every data table are cleared and that a fresh start stays on login. The second test stores
 * values that no choice offers and checks that opening the screen shows and saves the defaults.
 */
package com.telratia.itzme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import com.telratia.itzme.data.DBHelper;
import com.telratia.itzme.data.dao.ConfigDao;
import com.telratia.itzme.data.dao.FavoriteDao;
import com.telratia.itzme.data.dao.FriendDao;
import com.telratia.itzme.data.dao.GroupDao;
import com.telratia.itzme.data.dao.RecordDao;
import com.telratia.itzme.data.model.FavoriteModel;
import com.telratia.itzme.data.model.RecordModel;
import com.telratia.itzme.ui.LoginActivity;
import com.telratia.itzme.ui.MainActivity;
import com.telratia.itzme.ui.SettingActivity;

public class SettingTest extends AppTestBase {

	@Test
	public void settingsChoicesFeedbackHelpAndLogoutBackToLogin() throws Exception {
		MainActivity main = startSignedIn();
		// Friends and groups come from the sign-in requests, so the test waits for them before
		// logout can be shown to clear those tables.
		waitFor(() -> FriendDao.getInstance().getCount() > 0 && GroupDao.getInstance().getAll().size() > 0);
		// The favorite and record rows make the table check after logout meaningful, since those
		// tables would otherwise be empty from the start.
		new FavoriteDao(app).insert(new FavoriteModel());
		RecordModel record = new RecordModel(); // with its recent entry
		record.mToFriendID = "100000000000002";
		RecordDao.getInstance().insert(record);
		// Menu item 1 of the main screen opens the settings screen, which nextActivity then
		// returns.
		shadowOf(main).clickMenuItem(1);
		SettingActivity setting = (SettingActivity) nextActivity();
		ConfigDao config = ConfigDao.getInstance();

		setting.findViewById(R.id.item_show_recent).performClick();
		// The first entry of the show-recent list stores 5 and the second entry of the history
		// list stores 50, as the two asserts below check.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		setting.findViewById(R.id.item_message_history).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals(5, config.getShowRecentNumber());
		assertEquals(50, config.getKeepMessageHistory());

		setting.findViewById(R.id.btnFeedBack).performClick();
		Intent feedback = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, feedback.getAction());
		assertEquals("feedback.example", feedback.getData().getHost());
		// The help button swaps the two layouts instead of opening a new screen.
		setting.findViewById(R.id.tutorial_btn).performClick();
		assertEquals(View.VISIBLE, setting.findViewById(R.id.help_ly).getVisibility());
		assertEquals(View.GONE, setting.findViewById(R.id.setting_ly).getVisibility());

		setting.findViewById(R.id.item_fb_logout).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.item_ok).performClick();
		// Logout ends on a background step, so the test waits until the login screen has been
		// started.
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		Intent login = shadowOf(app).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		// CLEAR_TOP drops the screens above login, so back cannot return to the signed-in ones.
		assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
		assertNull(config.getAccessToken());
		for (String table : new String[] { "friends", "groups", "group_friend", "favorite", "recent", "record" }) {
			Cursor rows = DBHelper.getInstance(app).query("select * from " + table);
			assertEquals(table, 0, rows.getCount());
			rows.close();
		}

		// With the token gone, a new start stays on login and starts no other screen.
		assertTrue(start() instanceof LoginActivity);
		assertNull(shadowOf(app).peekNextStartedActivity());
	}

	@Test
	public void unlistedStoredValuesAreRepaired() throws Exception {
		ConfigDao config = ConfigDao.getInstance();
		// Neither 7 nor -1 is among the offered entries, so each must be replaced on opening.
		config.setShowRecentNumber(7);
		config.setKeepMessageHistory(-1);
		SettingActivity setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
		assertEquals("30", ((TextView) setting.findViewById(R.id.item_show_recent)).getText().toString());
		assertEquals("All", ((TextView) setting.findViewById(R.id.item_message_history)).getText().toString());
		assertEquals(30, config.getShowRecentNumber());
		// The history value -1 becomes -2, which the screen shows as "All", while 7 becomes 30.
		assertEquals(-2, config.getKeepMessageHistory());
	}
}
