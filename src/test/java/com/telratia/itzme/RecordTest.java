/*
 * Records voice messages by touch and checks what gets sent. A press on a record view starts
 * Mp3Recorder; a release after more than a second sends the recording, an early release shows a
 * too-short warning, dragging up cancels, leaving while pressed cancels, and thirty seconds of
 * holding stops and sends on its own. Recording works in a conversation and on friend and
 * phone-contact rows. A sent message is recognized by the upload-request broadcast it causes,
 * counted by a receiver, together with an MP3 file on the newest record to BELLA.
 */
package com.telratia.itzme;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import com.telratia.itzme.data.dao.RecordDao;
import com.telratia.itzme.data.model.RecordModel;
import com.telratia.itzme.data.model.UserModel;
import com.telratia.itzme.service.Mp3Recorder;
import com.telratia.itzme.ui.TalkingActivity;
import com.telratia.itzme.util.MySharePref;

/** Jobs 11 and 12: a voice message recorded in a conversation or on a friends-list row. */
public class RecordTest extends VoiceTestBase {
	/**
	 * Incremented by the receiver on each upload request and polled by waitFor; stays 0 when
	 * nothing is sent.
	 */
	int uploadRequests;

	@Before
	public void uploader() {
		// A new receiver is registered before each test, so the count starts at zero for every
		// test.
		app.registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				uploadRequests++;
			}
		}, new IntentFilter("com.telratia.itzme.ACTION_START_TO_UPLOAD"));
	}

	@Test
	public void holdInConversationSendsAnMp3() throws Exception {
		TalkingActivity talk = talkToBella();
		View decor = talk.getWindow().getDecorView(), record = talk.findViewById(R.id.llRecord);
		long down = SystemClock.uptimeMillis();
		// The press time is kept so later events belong to the same gesture; the last argument is
		// the vertical offset of the touch.
		touch(decor, record, ACTION_DOWN, down, 0);
		// Real time passes for the recorder's thread and the looper clock is advanced too, so both
		// see more than a second of holding.
		Thread.sleep(OVER_A_SECOND);
		idleFor(1000);
		View dialog = talk.getSupportFragmentManager().findFragmentByTag("seekbar").getView();
		TextView countdown = dialog.findViewById(R.id.tvTimeCounter);
		// A 30 s countdown after about a second reads 00:29; the pattern accepts 00:20 to 00:29.
		assertTrue(countdown.getText().toString().matches("00:2\\d")); // from 30 s down
		ImageView meter = dialog.findViewById(R.id.imageView1);
		// The meter image has moved off volume0, so the level is being read while recording.
		assertNotEquals(R.drawable.volume0, shadowOf(meter.getDrawable()).getCreatedFromResId());
		touch(decor, record, ACTION_UP, down, 0);
		ListView list = talk.findViewById(R.id.item_list_talking);
		waitFor(() -> list.getAdapter().getCount() == 1);
		assertSentMp3();
		assertNull(talk.getSupportFragmentManager().findFragmentByTag("seekbar"));
	}

	@Test
	public void leavingRightAfterReleaseStillSendsTheMp3() throws Exception {
		TalkingActivity talk = talkToBella();
		View decor = talk.getWindow().getDecorView(), record = talk.findViewById(R.id.llRecord);
		long down = SystemClock.uptimeMillis();
		touch(decor, record, ACTION_DOWN, down, 0);
		Thread.sleep(OVER_A_SECOND);
		idleFor(1000);
		// The release goes straight to the decor view and the app is left with no idle in between,
		// so the upload must still follow from the release alone.
		decor.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), ACTION_UP, 0, 0, 0));
		leaveApp(); // at once
		assertSentMp3();
	}

	@Test
	public void leavingWhileHoldingCancelsTheRecording() throws Exception {
		TalkingActivity talk = talkToBella();
		touch(talk.getWindow().getDecorView(), talk.findViewById(R.id.llRecord), ACTION_DOWN, SystemClock.uptimeMillis(), 0);
		leaveApp(); // Home, the finger still down
		// Idling past 30 s lets the auto-stop fire if it were still pending; nothing is recording
		// and nothing was sent.
		idleFor(31000); // past the thirty seconds' stop
		assertFalse(Mp3Recorder.getInstance().isRecording());
		assertEquals(0, sent().size());
	}

	@Test
	public void dragUpCancelsShortHoldIsTooShortThirtySecondsStop() throws Exception {
		TalkingActivity talk = talkToBella();
		View decor = talk.getWindow().getDecorView(), record = talk.findViewById(R.id.llRecord);
		long down = SystemClock.uptimeMillis();
		touch(decor, record, ACTION_DOWN, down, 0);
		// A 10 px move keeps recording; moving 150 px up before the release cancels it.
		touch(decor, record, ACTION_MOVE, down, -10);
		touch(decor, record, ACTION_MOVE, down, -150);
		touch(decor, record, ACTION_UP, down, -150);
		assertFalse(Mp3Recorder.getInstance().isRecording());

		down = SystemClock.uptimeMillis();
		touch(decor, record, ACTION_DOWN, down, 0);
		// Recording starts on the press itself.
		assertTrue(Mp3Recorder.getInstance().isRecording());
		touch(decor, record, ACTION_UP, down, 0);
		// Releasing at once shows the TOO_SHORT_MESSAGE fragment instead of sending.
		assertNotNull(talk.getSupportFragmentManager().findFragmentByTag("TOO_SHORT_MESSAGE"));

		touch(decor, record, ACTION_DOWN, SystemClock.uptimeMillis(), 0);
		Thread.sleep(OVER_A_SECOND);
		// At 29.9 s the recorder is still on; the next 100 ms reach thirty seconds, which stops
		// and sends without any release.
		idleFor(29900);
		assertTrue(Mp3Recorder.getInstance().isRecording());
		idleFor(100);
		assertSentMp3();
		// Only this recording was stored: the cancelled and the too-short one left no record.
		assertEquals(1, sent().size());
	}

	@Test
	public void holdOnFriendsRowSendsToThatFriendThenHerRecentRowOpensIt() throws Exception {
		friendsTab();
		// The first friend row is BELLA's, whom assertSentMp3 expects as recipient.
		View row = friends.getChildAt(0), decor = main.getWindow().getDecorView();
		View button = row.findViewById(R.id.item_sound), bar = row.findViewById(R.id.item_seekbar);
		long down = SystemClock.uptimeMillis();
		touch(decor, button, ACTION_DOWN, down, 0);
		Thread.sleep(OVER_A_SECOND);
		idleFor(1000);
		assertEquals(View.VISIBLE, row.findViewById(R.id.item_sound_size).getVisibility());
		assertEquals(View.VISIBLE, bar.getVisibility());
		assertEquals(9, ((ProgressBar) bar).getProgress());
		touch(decor, button, ACTION_UP, down, 0);
		assertSentMp3();
		waitFor(() -> bar.getVisibility() == View.GONE);
		main.findViewById(R.id.item_tab_2).performClick();
		ListView recent = main.findViewById(R.id.item_list_recent);
		// The sent message puts one row in the recent list; opening it shows that message in the
		// conversation.
		waitFor(() -> recent.getCount() == 1);
		recent.performItemClick(null, 0, 0);
		ListView talk = nextActivity().findViewById(R.id.item_list_talking);
		waitFor(() -> talk.getCount() == 1);
		assertEquals(sent().get(0).mMessageID, ((RecordModel) talk.getItemAtPosition(0)).mMessageID);
	}

	@Test
	public void holdOnPhoneContactsRowSendsToThatContact() throws Exception {
		ConversationTestBase.DeviceProvider.register(); // Zoe Quinn, contact 7001
		// Marks the phone number as registered in preferences before the app starts.
		app.getSharedPreferences(MySharePref.PREFS_NAME, 0).edit().putBoolean("isPhoneRegistered", true).commit();
		main = startSignedIn();
		main.findViewById(R.id.tutorial).performClick();
		main.findViewById(R.id.phone_btn).performClick();
		ListView contacts = main.findViewById(R.id.item_list_phone);
		waitFor(() -> contacts.getChildCount() == 1);
		idleFor(100);
		View button = contacts.getChildAt(0).findViewById(R.id.item_sound), decor = main.getWindow().getDecorView();
		long down = SystemClock.uptimeMillis();
		touch(decor, button, ACTION_DOWN, down, 0);
		Thread.sleep(OVER_A_SECOND);
		idleFor(1000);
		touch(decor, button, ACTION_UP, down, 0);
		waitFor(() -> uploadRequests > 0);
		// The record is stored under the contact id "7001" as the friend id, with the contact's
		// name and a phonebook import type.
		RecordModel m = RecordDao.getInstance().getFriendRecordByTimeDESC("7001").get(0);
		assertEquals(UserModel.USER_IMPORT_PHONEBOOK, m.mImportType);
		assertEquals("Zoe Quinn", m.mUserName);
		assertEquals("7001", m.mContactId);
	}

	static List<RecordModel> sent() {
		// Newest first, so index 0 is the latest message to BELLA.
		return RecordDao.getInstance().getFriendRecordByTimeDESC(BELLA);
	}

	/** Waits for the request to upload; the newest message to Bella is an MP3. */
	void assertSentMp3() throws Exception {
		// The upload request is waited for before reading the record, so the record and its file
		// exist.
		waitFor(() -> uploadRequests > 0);
		RecordModel m = sent().get(0);
		assertEquals(BELLA, m.mToFriendID);
		byte[] mp3 = Files.readAllBytes(Paths.get(m.mLocaleUrl));
		assertEquals(0xff, mp3[0] & 0xff); // an MPEG audio frame
		// Only the top three bits of the second byte are checked: 0xfb & 0xe0 gives 0xe0, while
		// 0x7b would give 0x60 and fail.
		assertEquals(0xe0, mp3[1] & 0xe0);
	}
}
