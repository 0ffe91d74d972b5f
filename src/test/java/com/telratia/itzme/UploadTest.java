/*
 * Checks how the upload service, the retry threads and the invite manager deliver messages. The
 * tests send through the conversation screen and, by swapping in a Facebook client that notes each
 * request's recipients, check which friends are invited and in what chunks. Others stop the API
 * server to force failures. They then find each message's RetryThread by reflection, cut its
 * back-off and follow the record's state to success or final failure. The last tests drive
 * InviteManager and RetryThread directly.
 */
package com.telratia.itzme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.android.Facebook;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSmsManager;

import com.telratia.itzme.data.dao.RecordDao;
import com.telratia.itzme.data.model.RecordModel;
import com.telratia.itzme.service.FacebookSession;
import com.telratia.itzme.service.InviteManager;
import com.telratia.itzme.service.Mp3Recorder;
import com.telratia.itzme.service.RetryThread;
import com.telratia.itzme.service.UploadService;
import com.telratia.itzme.ui.TalkingActivity;
import com.telratia.itzme.util.UUIDUtil;

import example.api.ApiServer;

public class UploadTest extends MessageTestBase {
	/**
	 * Filled by the replacement Facebook client and read by the tests, so they wait on it becoming
	 * non-empty.
	 */
	final List<String> requests = new ArrayList<>();

	/** From now on the app's Facebook client notes the "to" of each request it opens. */
	void noteRequests() {
		// The subclass still calls the real dialog after noting "to", so the invite flow goes on
		// as usual.
		FacebookSession.setFacebook(new Facebook(FacebookSession.APP_ID) {
			@Override
			public void dialog(Context c, String action, Bundle params, DialogListener l) {
				requests.add(params.getString("to"));
				super.dialog(c, action, params, l);
			}
		});
	}

	static RecordModel stored(RecordModel r) {
		// Reads the record again by row id, since upload results change the database row and not
		// the object the test holds.
		return RecordDao.getInstance().getRecordById(r.mID);
	}

	/** A message as the conversation screen stores it, to a friend, a group or a phone contact. */
	static RecordModel message(int type, String to, String path) {
		RecordModel r = new RecordModel();
		// A fresh UUID gives each message its own id, which the retry and server checks look for.
		r.mMessageID = UUIDUtil.getUUID();
		r.mMessageType = type;
		r.mToFriendID = to;
		r.mFromFriendID = ME;
		r.mLocaleUrl = path;
		r.mTextMessage = "hi";
		r.mImportType = 10;
		r.mRecordTime = System.currentTimeMillis();
		return r;
	}

	static RecordModel insert(RecordModel r) {
		// Keeps the row id from the insert so that stored() can reread the record.
		r.mID = RecordDao.getInstance().insert(r);
		return r;
	}

	@Test
	public void sentMessageIsUploadedAndInvitesFriendByFacebookRequest() throws Exception {
		noteRequests();
		TalkingActivity talk = open(startSignedIn(), R.id.item_tab_3, R.id.item_list_friend, STRANGER);
		((EditText) talk.findViewById(R.id.edtChat)).setText("hello");
		talk.findViewById(R.id.btnSend).performClick();
		waitFor(() -> !requests.isEmpty());
		RecordModel sent = (RecordModel) ((ListView) talk.findViewById(R.id.item_list_talking)).getItemAtPosition(0);
		// A single request names the stranger, and the message is still uploaded.
		assertEquals(List.of(STRANGER), requests);
		assertTrue(stored(sent).mHadUpload);
	}

	/** The server stand-in stops answering, as a server that is down. */
	static void serverDown() throws Exception {
		// The HTTP server is held in a private static field, so it is stopped and nulled by
		// reflection, and ensureStarted can later start it again.
		java.lang.reflect.Field server = ApiServer.class.getDeclaredField("server");
		server.setAccessible(true);
		((HttpServer) server.get(null)).stop(0);
		server.set(null, null);
	}

	@Test
	public void textFailedWhileServerWasDownIsSentByTapOnItsFailureMark() throws Exception {
		api("register/facebook", "fbid=" + SENDER);
		TalkingActivity talk = open(startSignedIn(), R.id.item_tab_3, R.id.item_list_friend, SENDER);
		ListView list = talk.findViewById(R.id.item_list_talking);
		serverDown();
		((EditText) talk.findViewById(R.id.edtChat)).setText("hello");
		talk.findViewById(R.id.btnSend).performClick();
		waitFor(() -> list.getCount() == 1);
		RecordModel sent = (RecordModel) list.getItemAtPosition(0);
		// The failed first upload leaves a retry thread for this message, which hurry then runs at
		// once.
		waitFor(() -> !retrying(sent.mMessageID).isEmpty());
		hurry(retrying(sent.mMessageID));
		// State 2 is the final failure, which shows the failure mark on the one row.
		waitFor(() -> stored(sent).mState == 2 && list.getChildCount() == 1
				&& list.getChildAt(0).findViewById(R.id.item_failure_state).getVisibility() == View.VISIBLE);
		ApiServer.ensureStarted();
		// With the server back, tapping the failure mark resends the text and ends in state 0 with
		// the completed mark.
		list.getChildAt(0).findViewById(R.id.item_failure_state).performClick();
		waitFor(() -> stored(sent).mHadUpload && list.getChildCount() == 1
				&& list.getChildAt(0).findViewById(R.id.item_state_completed).getVisibility() == View.VISIBLE);
		assertEquals(0, stored(sent).mState);
		// The server's update list for the sender now holds the message id.
		assertTrue(api("update", "fbid=" + SENDER).toString().contains(sent.mMessageID));
	}

	@Test
	public void groupVoiceMessageAsksToInviteFiftyOrMoreMissingMembersInChunksOfFifty() throws Exception {
		noteRequests();
		TalkingActivity talk = open(startSignedIn(), R.id.item_tab_4, R.id.item_list_group, BIG);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				try {
					// 8000 samples of 2 bytes is 16000 bytes a second, or 16 bytes a millisecond,
					// so a 3200-byte read sleeps 200 ms and recording runs in real time.
					Thread.sleep(size / 16); // 8000 samples of 2 bytes a second
				} catch (InterruptedException e) {
				}
				return size;
			}
		});
		View record = talk.findViewById(R.id.llRecord);
		long down = SystemClock.uptimeMillis();
		// The button is held for 1500 ms of wall time, so the recorder produces a real clip before
		// the touch is released.
		record.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 0, 0, 0));
		long end = System.currentTimeMillis() + 1500;
		waitFor(() -> System.currentTimeMillis() > end);
		talk.onTouchEvent(MotionEvent.obtain(down, down + 1500, MotionEvent.ACTION_UP, 0, 0, 0));
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// BIG has 51 members who are not yet users, which reaches the threshold where the screen
		// asks first.
		assertEquals(talk.getString(R.string.hint_invite_fifty_more, 51), shadowOf(confirm).getMessage());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(0);
		assertEquals(2, requests.size());
		// The 51 ids go out as one request of 50 comma-joined ids and a second with the last one
		// alone.
		assertEquals(50, requests.get(0).split(",").length);
		assertEquals(friend(51), requests.get(1));
		waitFor(() -> Thread.getAllStackTraces().keySet().stream() // the invites' log calls end
				.noneMatch(t -> t.getClass().getName().startsWith(InviteManager.class.getName())));
	}

	@Test
	public void groupTextInvitesItsFewMissingMembersWithoutAsking() throws Exception {
		noteRequests();
		TalkingActivity talk = open(startSignedIn(), R.id.item_tab_4, R.id.item_list_group, SMALL);
		((EditText) talk.findViewById(R.id.edtChat)).setText("hello");
		talk.findViewById(R.id.btnSend).performClick();
		waitFor(() -> !requests.isEmpty());
		// SMALL has only two missing members, so they go out as one request with no dialog.
		assertEquals(List.of(friend(1) + "," + friend(2)), requests);
		waitFor(() -> Thread.getAllStackTraces().keySet().stream() // the invites' log calls end
				.noneMatch(t -> t.getClass().getName().startsWith(InviteManager.class.getName())));
	}

	static Intent invite(int type, int importType, String... ids) {
		// Builds an invite with its type, import type and list of ids or name-and-number strings.
		return new Intent().putExtra(InviteManager.EXTRA_INVITE_TYPE, type).putExtra(InviteManager.EXTRA_IMPORT_TYPE,
				importType).putStringArrayListExtra(InviteManager.EXTRA_INVITE_STRING, new ArrayList<>(List.of(ids)));
	}

	@Test
	public void invitesTextAPhoneContactOnOkAndAskNothingForFewGroupMembers() throws Exception {
		InviteManager invites = new InviteManager(start());
		// Type 1 with import 10 invites group members, and with two of them no dialog is shown.
		invites.startInvite(invite(1, 10, friend(1), friend(2)));
		// Type 0 with import 11 is a phone contact, given as a name and then a number.
		invites.startInvite(invite(0, 11, "E Phone", "+1 555 0150 001"));
		idleFor(0);
		// Only the contact invite opens a dialog, and its OK button sends the SMS.
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idleFor(0);
		ShadowSmsManager.TextSmsParams sms = shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams();
		assertEquals("+1 555 0150 001", sms.getDestinationAddress());
		assertEquals(app.getString(R.string.hint_invite_message), sms.getText());
	}

	@SuppressWarnings("unchecked")
	static <T> T field(RetryThread thread, String name) {
		try {
			java.lang.reflect.Field f = RetryThread.class.getDeclaredField(name);
			f.setAccessible(true);
			return (T) f.get(thread);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** The retry threads of these messages, in their back-off. */
	static List<RetryThread> retrying(String... messageIds) {
		List<RetryThread> found = new ArrayList<>();
		// Scans every live thread and matches retry threads by the message id of the record each
		// one holds.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t instanceof RetryThread && Arrays.asList(messageIds)
					.contains(UploadTest.<RecordModel>field((RetryThread) t, "mRecordModel").mMessageID)) {
				found.add((RetryThread) t);
			}
		}
		return found;
	}

	/** Lets them go on at once. */
	static void hurry(List<RetryThread> threads) {
		for (RetryThread t : threads) {
			// Zeroing the delays and then interrupting ends the current sleep, so the next try
			// starts at once.
			Arrays.fill(UploadTest.<long[]>field(t, "RETRY_TIME_ARRAY"), 0);
			t.interrupt();
		}
	}

	@Test
	public void failedUploadIsRetriedUntilItGoesOrEveryRetryFailed() throws Exception {
		startSignedIn();
		api("register/facebook", "fbid=" + SENDER);
		// The voice file does not exist yet, so its first upload fails.
		File late = new File(Mp3Recorder.RECORD_PATH, "late.mp3");
		// Message type 5 is one that the upload cannot complete, so its retries all fail.
		RecordModel voice = insert(message(0, SENDER, late.getPath())), odd = insert(message(5, SENDER, null));
		app.sendBroadcast(new Intent(UploadService.ACTION_START_TO_UPLOAD));
		// Two broadcasts in a row start two upload passes over the same pending records.
		app.sendBroadcast(new Intent(UploadService.ACTION_START_TO_UPLOAD)); // as two sends in a row
		waitFor(() -> !retrying(voice.mMessageID).isEmpty() && !retrying(odd.mMessageID).isEmpty()
				&& Thread.getAllStackTraces().keySet().stream().noneMatch(t -> !(t instanceof RetryThread)
						&& t.getClass().getEnclosingClass() == UploadService.class)); // the passes ended
		// Even with two passes, each message has just one retry thread.
		assertEquals(2, retrying(voice.mMessageID, odd.mMessageID).size()); // each sent by one pass only
		// State 1 marks a record that is waiting to retry.
		assertEquals(1, stored(voice).mState);
		late.getParentFile().mkdirs();
		// Writing the file lets the voice retry succeed, while the type 5 message still fails and
		// ends in state 2.
		Files.write(late.toPath(), new byte[] { 1, 2, 3 });
		hurry(retrying(voice.mMessageID, odd.mMessageID));
		waitFor(() -> stored(voice).mHadUpload && stored(odd).mState == 2);
		assertEquals(0, stored(voice).mState);
		// The failed record leaves the sender flagged as having failures.
		assertTrue(RecordDao.getInstance().isHadFailureRecords(SENDER, false));
	}

	@Test
	public void retryThreadWaitsSixDelaysAndFailsOnce() {
		List<Long> delays = new ArrayList<>();
		List<Integer> tries = new ArrayList<>();
		List<String> ends = new ArrayList<>();
		// Notes the back-off delays and then zeroes them, so run() finishes without waiting.
		class Retry extends RetryThread {
			final int succeedAt;

			Retry(int succeedAt) {
				super(new RecordModel());
				this.succeedAt = succeedAt;
				for (long d : RETRY_TIME_ARRAY) {
					delays.add(d);
				}
				Arrays.fill(RETRY_TIME_ARRAY, 0);
			}

			@Override
			protected boolean isRetryAgain(RecordModel r) {
				// Another try is asked for until the count of tries equals succeedAt, so -1 never
				// stops it early.
				return tries.size() != succeedAt;
			}

			@Override
			protected void onRetryStart(int index, RecordModel r) throws Exception {
				tries.add(index);
				// The first try throws, and the retry loop still goes on to the next index.
				if (index == 0) {
					throw new Exception("no network");
				}
			}

			@Override
			protected void onRetrySuccess(RecordModel r) {
				ends.add("success");
			}

			@Override
			protected void onRetryFailure(RecordModel r) {
				ends.add("failure");
			}
		}
		new Retry(-1).run();
		// The six delays are 30 seconds, then 5, 10, 20, 40 and 80 minutes in ms.
		assertEquals(Arrays.asList(30000L, 300000L, 600000L, 1200000L, 2400000L, 4800000L), delays);
		assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), tries);
		// All six tries fail, and failure is reported once.
		assertEquals(List.of("failure"), ends);
		tries.clear();
		ends.clear();
		new Retry(3).run();
		// After three tries isRetryAgain answers false, so the thread stops and reports success.
		assertEquals(Arrays.asList(0, 1, 2), tries);
		assertEquals(List.of("success"), ends);
	}
}
