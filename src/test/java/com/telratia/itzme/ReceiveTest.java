/*
 * Covers messages reaching the signed-in user. Push intents and the heartbeat alarm make the app
 * fetch voice and text messages from the test server, post notifications, show unread badges,
 * retry failed downloads, and store group messages, read receipts and version notices. Helpers
 * upload a message as SENDER, build the push JSON, broadcast it with the C2DM RECEIVE action and
 * look the stored record up by its message id. The last test feeds JSON straight to UpdateStore
 * and PushStore to check how the server's fields map onto RecordModel.
 */
package com.telratia.itzme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Base64;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

import com.telratia.itzme.data.dao.ConfigDao;
import com.telratia.itzme.data.dao.RecordDao;
import com.telratia.itzme.data.model.RecordModel;
import com.telratia.itzme.data.model.UserModel;
import com.telratia.itzme.data.store.PushStore;
import com.telratia.itzme.data.store.UpdateStore;
import com.telratia.itzme.service.DownloadService;
import com.telratia.itzme.service.ItzmeService;
import com.telratia.itzme.service.RetryThread;
import com.telratia.itzme.ui.MainActivity;
import com.telratia.itzme.ui.TalkingActivity;
import com.telratia.itzme.util.UUIDUtil;

public class ReceiveTest extends MessageTestBase {
	/**
	 * The payload is base64-encoded by voice() and later compared byte for byte with the
	 * downloaded file, showing the content arrives unchanged.
	 */
	static final byte[] VOICE = { (byte) 0xff, (byte) 0xfb, 7, 7 };

	/** SENDER sends a message to the user (or to the group BIG); returns its id. */
	static String send(String kind, String content) throws Exception {
		// Registering before each upload keeps the helper usable as a test's first server call.
		api("register/facebook", "fbid=" + SENDER);
		String msg = UUIDUtil.getUUID();
		api("upload/" + kind, "fbid=" + SENDER + "&msg=" + msg + "&" + content);
		return msg;
	}

	static String voice() {
		// NO_WRAP leaves out line terminators, so no newline ends up inside the form parameter.
		return "to=" + ME + "&content=" + Base64.encodeToString(VOICE, Base64.NO_WRAP);
	}

	/** The push service delivers messages to the app, one after another. */
	void push(String... messages) throws Exception {
		for (String message : messages) {
			Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
			intent.addCategory("com.telratia.itzme");
			app.sendBroadcast(intent.putExtra("message", message));
		}
		// All broadcasts are sent before a single idle and services run, so several pushes are
		// handled in the same pass.
		idleFor(0);
		runServices();
	}

	static String fmsg(String msg, String type) {
		// The JSON object is left open so callers can append an aps field before the closing
		// brace, or just "}".
		return "{\"a\":\"fmsg\",\"fID\":\"" + SENDER + "\",\"msg\":\"" + msg + "\",\"t\":\"" + type + "\"";
	}

	/**
	 * Returns null until the app has stored the message, so callers poll it.
	 */
	static RecordModel received(String msg) {
		return RecordDao.getInstance().getFriendRecordByTimeDESC(SENDER).stream()
				.filter(r -> msg.equals(r.mMessageID)).findFirst().orElse(null);
	}

	Notification notification(int id) {
		// Returns null while no notification with that id has been posted.
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	@Test
	public void pushedMessagesAreDownloadedWithANotificationForOneOrSeveral() throws Exception {
		startSignedIn();
		// The app is put in the background before the push arrives; the notification is then
		// checked.
		leaveApp();
		String first = send("voice", voice());
		push(fmsg(first, "v") + ",\"aps\":{\"alert\":\"E: a voice message\"}}");
		waitFor(() -> notification(0) != null);
		assertEquals("E: a voice message", notification(0).tickerText);
		// The file saved at mLocaleUrl holds exactly the uploaded VOICE bytes.
		assertArrayEquals(VOICE, Files.readAllBytes(Paths.get(received(first).mLocaleUrl)));
		String second = send("text", "to=" + ME + "&text=see+you");
		push(fmsg(second, "t") + "}");
		// The second message reuses notification id 0, whose ticker now counts the new messages
		// instead of quoting one alert.
		waitFor(() -> "2 new messages".equals(notification(0).tickerText));
		assertEquals("see you", received(second).mTextMessage);
	}

	@Test
	public void failedDownloadIsRetriedUntilItComesOrEveryRetryFailed() throws Exception {
		startSignedIn();
		String late = UUIDUtil.getUUID(), gone = UUIDUtil.getUUID();
		// Neither id has been uploaded, so both first downloads fail.
		push(fmsg(late, "v") + "}", fmsg(gone, "v") + "}");
		for (int i = 0; received(late) == null || received(gone) == null; i++) {
			// Caps the wait at 1000 polls of 20 ms, about 20 s.
			assertTrue(i < 1000);
			Thread.sleep(20); // both stored before the main looper starts a download run
		}
		// Done once both ids have retry entries and no DownloadService thread other than a
		// RetryThread is alive.
		waitFor(() -> !UploadTest.retrying(late).isEmpty() && !UploadTest.retrying(gone).isEmpty()
				&& Thread.getAllStackTraces().keySet().stream().noneMatch(t -> !(t instanceof RetryThread)
						&& t.getClass().getEnclosingClass() == DownloadService.class)); // the runs ended
		// Exactly two entries for the two ids shows no message got a second retry from a second
		// download run.
		assertEquals(2, UploadTest.retrying(late, gone).size()); // each fetched by one run only
		assertEquals(3, received(late).mState);
		// Only late is uploaded now, under its old id, so its retry can succeed while gone keeps
		// failing.
		api("register/facebook", "fbid=" + SENDER);
		api("upload/voice", "fbid=" + SENDER + "&msg=" + late + "&" + voice());
		UploadTest.hurry(UploadTest.retrying(late, gone));
		// late ends downloaded with mState 0; gone ends at mState 4 without a file.
		waitFor(() -> received(late).mHadDownload && received(gone).mState == 4);
		assertEquals(0, received(late).mState);
		assertFalse(received(gone).mHadDownload);
	}

	@Test
	public void pushedGroupMessageReadReceiptAndNewVersion() throws Exception {
		startSignedIn();
		// A group text with the user listed in group_friends, so it reaches the user's device.
		String msg = send("text", "group=" + BIG + "&group_friends=" + ME + "&text=hello+group");
		push("{\"a\":\"gmsg\",\"gID\":\"" + BIG + "\",\"fID\":\"" + SENDER + "\",\"msg\":\"" + msg + "\",\"t\":\"t\"}");
		// A stored outgoing record whose message id the following "dc" push names; the test
		// expects that push to mark it read.
		RecordModel sent = UploadTest.insert(UploadTest.message(1, SENDER, null));
		push("{\"a\":\"dc\",\"msg\":\"" + sent.mMessageID + "\"}");
		// A push without an "a" field but with version fields; notification 1256 is expected to
		// carry its message text.
		push("{\"version_code\":2,\"package_name\":\"com.telratia.itzme\",\"message\":\"Version 2\","
				+ "\"mandatory_download\":false}");
		waitFor(() -> !RecordDao.getInstance().getGroupRecordByTimeDESC(BIG).isEmpty());
		RecordModel inGroup = RecordDao.getInstance().getGroupRecordByTimeDESC(BIG).get(0);
		assertEquals("hello group", inGroup.mTextMessage);
		assertEquals(SENDER, inGroup.mFromFriendID);
		waitFor(() -> UploadTest.stored(sent).mHadRead && notification(1256) != null);
		assertEquals("Version 2", shadowOf(notification(1256)).getContentText());
	}

	@Test
	public void registrationResultIsStoredOrReported() throws Exception {
		start();
		// Two failures are sent, one with unregistered set to the package name and one with it
		// null; only one toast and one failure broadcast may result.
		for (String unregistered : new String[] { "com.telratia.itzme", null }) {
			Intent result = new Intent("com.google.android.c2dm.intent.REGISTRATION");
			result.addCategory("com.telratia.itzme");
			result.putExtra("error", "SERVICE_NOT_AVAILABLE");
			app.sendBroadcast(result.putExtra("unregistered", unregistered));
		}
		idleFor(0);
		runServices();
		waitFor(() -> ShadowToast.shownToastCount() > 0);
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals(app.getString(R.string.hint_register_failure), ShadowToast.getTextOfLatestToast());
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(1, sent.stream().filter(i -> ItzmeService.ACTION_REGISTRATION_FAILURE.equals(i.getAction())).count());
		pushRegistered("E-registration");
		// A successful result's registration id is saved in ConfigDao, so it is polled there.
		waitFor(() -> "E-registration".equals(ConfigDao.getInstance().getRegistrationId()));
	}

	/** The unread count on the friend's row of the friends list, "" for none. */
	static String badge(ListView friends, String fbid) {
		// Child views exist only for rows on screen, so child i is matched with adapter item
		// firstVisible + i; with the first visible item at 3, child 0 is item 3.
		for (int i = 0; i < friends.getChildCount(); i++) {
			if (((UserModel) friends.getItemAtPosition(friends.getFirstVisiblePosition() + i)).mUserID.equals(fbid)) {
				TextView number = friends.getChildAt(i).findViewById(R.id.item_number);
				// A hidden number view means no unread messages; null, below, means the friend's
				// row is not on screen.
				return number.getVisibility() == View.VISIBLE ? number.getText().toString() : "";
			}
		}
		return null;
	}

	@Test
	public void heartbeatFetchesAFriendsMessagesUnreadOnTheirRowUntilTheConversationIsOpened() throws Exception {
		MainActivity main = startSignedIn();
		main.findViewById(R.id.item_tab_3).performClick();
		ListView friends = main.findViewById(R.id.item_list_friend);
		// An empty badge, not null, also proves the row is on screen before anything arrives.
		waitFor(() -> "".equals(badge(friends, SENDER)));
		String msg = send("voice", voice()), text = send("text", "to=" + ME + "&text=see+you");
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		// Firing the next scheduled alarm stands in for the heartbeat coming due.
		alarms.fireAlarm(alarms.peekNextScheduledAlarm());
		idleFor(0);
		runServices();
		java.lang.reflect.Field held = ItzmeService.class.getDeclaredField("sWakeLock");
		held.setAccessible(true);
		// Waits, up to about 20000 polls of 1 ms, for the service's static wake lock to be
		// released.
		for (int i = 0; ((PowerManager.WakeLock) held.get(null)).isHeld(); i++) {
			assertTrue(i < 20000);
			Thread.sleep(1);
		}
		assertNotNull(received(text)); // stored before the device may sleep
		// The voice file and the badge of two unread may come after the lock is released, so they
		// are polled.
		waitFor(() -> received(text) != null && received(text).mHadDownload && received(msg).mLocaleUrl != null
				&& "2".equals(badge(friends, SENDER)));
		TalkingActivity talk = open(main, R.id.item_tab_3, R.id.item_list_friend, SENDER);
		ListView list = talk.findViewById(R.id.item_list_talking);
		waitFor(() -> list.getCount() == 2);
		assertEquals("see you", received(text).mTextMessage);
		assertArrayEquals(VOICE, Files.readAllBytes(Paths.get(received(msg).mLocaleUrl)));
		// Leaving the conversation and going back to the friends list; having opened it clears the
		// badge.
		talk.findViewById(R.id.item_back).performClick();
		back();
		waitFor(() -> "".equals(badge(friends, SENDER)));
	}

	@Test
	public void updateAndPushStoresReadTheServerFields() throws Exception {
		// An empty body yields null rather than an empty list.
		assertNull(UpdateStore.getUnhearRecordList(""));
		List<RecordModel> unheard = UpdateStore.getUnhearRecordList("{\"unheard\":["
				+ "{\"created\":\"2013-05-04T10:20:30.456Z\",\"from\":\"f\",\"msg\":\"a\",\"type\":\"t\",\"text\":\"x\"},"
				+ "{\"from\":\"f\",\"group\":null,\"msg\":\"b\",\"type\":\"i\"},"
				+ "{\"from\":\"f\",\"group\":\"g\",\"msg\":\"c\",\"type\":\"?\"}]}");
		RecordModel text = unheard.get(0), image = unheard.get(1), voice = unheard.get(2);
		// The created time becomes epoch milliseconds with its fraction kept: the .456 gives the
		// trailing 456.
		assertEquals(1367662830456L, text.mRecordTime);
		assertEquals("x", text.mTextMessage);
		assertEquals(RecordModel.MESSAGE_TYPE_TEXT, text.mMessageType);
		assertEquals(RecordModel.TYPE_RECEIVE, text.mRecordType);
		assertFalse(text.mHadDownload);
		assertNull(text.mFromGroupID);
		// An explicit JSON null group stays null, not the string "null".
		assertNull(image.mFromGroupID);
		assertEquals(RecordModel.MESSAGE_TYPE_IMAGE, image.mMessageType);
		assertEquals("g", voice.mFromGroupID);
		// The entry with a group gets mUserType 1, and its unknown type "?" is read as voice.
		assertEquals(1, voice.mUserType);
		assertEquals(RecordModel.MESSAGE_TYPE_VOICE, voice.mMessageType);

		PushStore push = new PushStore();
		// The aps alert becomes mNotifyText and the aps sound becomes mSoundFile.
		RecordModel friend = push.doPushAnalysis(fmsg("m", "v") + ",\"aps\":{\"alert\":\"hi\",\"sound\":\"s\"}}");
		assertEquals("hi", friend.mNotifyText);
		assertEquals("s", friend.mSoundFile);
		assertNull(friend.mFromGroupID);
		assertEquals(RecordModel.MESSAGE_TYPE_VOICE, friend.mMessageType);
		// A gmsg push without a "t" field yields an image message with no notification text.
		RecordModel group = push.doPushAnalysis("{\"a\":\"gmsg\",\"gID\":\"g\",\"fID\":\"f\",\"msg\":\"m\"}");
		assertEquals("g", group.mFromGroupID);
		assertEquals(RecordModel.MESSAGE_TYPE_IMAGE, group.mMessageType);
		assertNull(group.mNotifyText);
		// An unknown action gives null instead of a record.
		assertNull(push.doPushAnalysis("{\"a\":\"other\"}"));
	}
}
