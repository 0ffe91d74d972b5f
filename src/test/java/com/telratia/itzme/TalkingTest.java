/*
 * Runs the conversation screen against a signed-in main screen and the API server. The tests cover
 * day-grouped history with read marking, favourite toggling and edit mode with deletion. They also
 * cover text and camera sends that are checked on the server, full-screen image saving, and
 * screens that must send nothing or close. The static helpers read adapter items, fresh row views
 * and the first options-menu title.
 */
package com.telratia.itzme;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Base64;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;

import com.telratia.itzme.data.DBHelper;
import com.telratia.itzme.data.dao.FavoriteDao;
import com.telratia.itzme.data.dao.RecordDao;
import com.telratia.itzme.data.model.RecordModel;
import com.telratia.itzme.ui.MainActivity;
import com.telratia.itzme.ui.TalkingActivity;

public class TalkingTest extends ConversationTestBase {

	@Test
	public void conversationShowsHistoryByDayMarksReadAndEdits() throws Exception {
		MainActivity main = startSignedIn();
		long now = System.currentTimeMillis();
		// A time 24 hours before now falls on the previous day, so its row is labelled
		// "Yesterday".
		RecordModel received = text(now - 24 * 3600 * 1000, "Yesterday's");
		received.mRecordType = RecordModel.TYPE_RECEIVE;
		received.mFromFriendID = GEORGE;
		RecordDao.getInstance().insert(received);
		RecordModel sent = text(now, "Today's");
		sent.mToFriendID = GEORGE;
		RecordDao.getInstance().insert(sent);

		TalkingActivity talk = openFriend(main, GEORGE);
		ListView list = talk.findViewById(R.id.item_list_talking);
		// Newest comes first, so today's sent text is at position 0.
		assertEquals("Today's", item(list, 0).mTextMessage);
		assertEquals("Yesterday's", item(list, 1).mTextMessage);
		assertEquals("Today", row(list, 0, R.id.item_day).getText().toString());
		assertEquals("Yesterday", row(list, 1, R.id.item_day).getText().toString());
		// Opening the conversation marks the received record as read in the database.
		assertTrue(RecordDao.getInstance().getRecordById(item(list, 1).mID).mHadRead);

		FavoriteDao favorites = new FavoriteDao(talk);
		// Each click toggles George's favourite row, on and then off.
		talk.findViewById(R.id.item_favorite).performClick();
		assertTrue(favorites.isHaveRecord(GEORGE));
		talk.findViewById(R.id.item_favorite).performClick();
		assertFalse(favorites.isHaveRecord(GEORGE));

		assertEquals("Edit", menuTitle(talk));
		talk.findViewById(R.id.item_edit).performClick();
		assertEquals("Done", menuTitle(talk));
		long id = item(list, 0).mID;
		// A delete in edit mode removes the row from both the adapter and the database.
		row(list, 0, R.id.item_delete).performClick();
		assertEquals(1, list.getAdapter().getCount());
		assertNull(RecordDao.getInstance().getRecordById(id));
		// Menu item 0 leaves edit mode and restores the "Edit" title.
		shadowOf(talk).clickMenuItem(0);
		assertEquals(View.VISIBLE, talk.findViewById(R.id.item_edit).getVisibility());
		assertEquals("Edit", menuTitle(talk));
	}

	@Test
	public void textIsSentAndStoredOnTheServerButAnEmptyBoxSendsNothing() throws Exception {
		api("register/facebook", "fbid=" + GEORGE + "&platform=android");
		TalkingActivity talk = openFriend(startSignedIn(), GEORGE);
		ListView list = talk.findViewById(R.id.item_list_talking);
		// With the box empty, a send adds nothing to the list.
		talk.findViewById(R.id.btnSend).performClick();
		idleFor(0);
		assertEquals(0, list.getAdapter().getCount());

		((EditText) talk.findViewById(R.id.edtChat)).setText("Hello George");
		talk.findViewById(R.id.btnSend).performClick();
		idleFor(0);
		RecordModel sent = item(list, 0);
		assertEquals("Hello George", row(list, 0, R.id.tvTextMessage).getText().toString());
		// The upload runs in the background, so the test waits for the stored record's upload
		// flag.
		waitFor(() -> RecordDao.getInstance().getRecordById(sent.mID).mHadUpload);
		assertEquals("Hello George",
				api("download/text", "fbid=" + GEORGE + "&msg=" + sent.mMessageID).getString("text"));
	}

	@Test
	public void cameraImageIsSentShownFullScreenAndSaved() throws Exception {
		api("register/facebook", "fbid=" + GEORGE + "&platform=android");
		DeviceProvider.register();
		TalkingActivity talk = openFriend(startSignedIn(), GEORGE);
		// The camera intent names the output file in EXTRA_OUTPUT, and the picture bytes are
		// written there before the result returns.
		Intent camera = attach(talk, R.id.imageView1);
		Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		byte[] png = picture(new File(output.getPath()));
		shadowOf(talk).receiveResult(camera, Activity.RESULT_OK, null);
		idleFor(0);
		ListView list = talk.findViewById(R.id.item_list_talking);
		RecordModel sent = item(list, 0);
		assertEquals(output.getPath(), sent.mImageUri);
		waitFor(() -> RecordDao.getInstance().getRecordById(sent.mID).mHadUpload);
		// The server returns the image as Base64 of the exact bytes that were sent.
		assertEquals(Base64.getEncoder().encodeToString(png),
				api("download/image", "fbid=" + GEORGE + "&msg=" + sent.mMessageID).getString("content"));

		list.performItemClick(null, 0, 0);
		Activity full = nextActivity();
		// This menu item copies the picture into "itzme/" under external storage with its original
		// file name.
		shadowOf(full).clickMenuItem(R.id.new_game);
		File saved = new File(Environment.getExternalStorageDirectory(), "itzme/" + new File(output.getPath()).getName());
		assertArrayEquals(png, Files.readAllBytes(saved.toPath()));
	}

	@Test
	public void cameraWithNoFileForThePictureSendsNothing() throws Exception {
		TalkingActivity talk = openFriend(startSignedIn(), GEORGE);
		File images = new File(Environment.getExternalStorageDirectory(), ".atzme/images");
		images.getParentFile().mkdirs();
		assertTrue(images.createNewFile()); // a file where the pictures' folder goes: none can be made
		Intent camera = attach(talk, R.id.imageView1);
		shadowOf(talk).receiveResult(camera, Activity.RESULT_OK, null);
		idleFor(0);
		// Because the pictures folder cannot be made, the camera result adds no row.
		assertEquals(0, ((ListView) talk.findViewById(R.id.item_list_talking)).getAdapter().getCount());
	}

	@Test
	public void friendGoneFromTheFriendsTableEndsTheConversationScreen() throws Exception {
		MainActivity main = startSignedIn();
		ListView list = main.findViewById(R.id.item_list_friend);
		// The friend list fills from the server, so the test waits until George's row appears.
		waitFor(() -> position(list, GEORGE) >= 0);
		// the friends request rewrote the table without him; the list is not yet reloaded
		DBHelper.getInstance(app).delete("friends", "user_id = ?", new String[] { GEORGE });
		// The row is clicked after its database entry is gone.
		list.performItemClick(null, position(list, GEORGE), 0);
		ActivityController<?> talk = Robolectric.buildActivity(TalkingActivity.class,
				shadowOf(app).getNextStartedActivity()).create();
		// The conversation screen finishes during create when the friend cannot be found.
		assertTrue(talk.get().isFinishing());
		talk.destroy(); // a screen finished in onCreate goes straight to onDestroy
	}

	static RecordModel text(long time, String text) {
		RecordModel r = new RecordModel();
		// The message id is built from the time, so two texts made at different times get
		// different ids.
		r.mMessageID = "c-" + time;
		r.mRecordTime = time;
		r.mMessageType = RecordModel.MESSAGE_TYPE_TEXT;
		r.mTextMessage = text;
		r.mFromFriendID = "100000000000001";
		r.mImportType = 10;
		return r;
	}

	static RecordModel item(ListView list, int position) {
		return (RecordModel) list.getAdapter().getItem(position);
	}

	static TextView row(ListView list, int position, int id) {
		// Passing a null convert view inflates a new row each time, so the row shows the current
		// item.
		return list.getAdapter().getView(position, null, list).findViewById(id);
	}

	static String menuTitle(Activity activity) {
		// A new menu passed through onPrepareOptionsMenu shows the title for the screen's current
		// mode.
		RoboMenu menu = new RoboMenu(activity);
		activity.onPrepareOptionsMenu(menu);
		return menu.getItem(0).getTitle().toString();
	}
}
