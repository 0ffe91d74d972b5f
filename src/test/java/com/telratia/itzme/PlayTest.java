/*
 * Drives voice-message playback through Robolectric's shadow media player: each player created
 * during a test is added to a shared list, so the newest entry shows what is sounding now and the
 * list's size shows how many sounds have started. Messages from BELLA are made by uploading them
 * to the test server and then broadcasting a push intent that describes them. The stored record is
 * then found by its message id, and tests always re-read records by id before checking their read
 * or download flags.
 */
package com.telratia.itzme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;

import com.telratia.itzme.data.dao.RecordDao;
import com.telratia.itzme.data.model.RecordModel;
import com.telratia.itzme.ui.BaseActivity;
import com.telratia.itzme.ui.TalkingActivity;

/** Job 15, voice messages played by a tap, and job 17's auto-play of a new one. */
public class PlayTest extends VoiceTestBase {
	/**
	 * A copy-on-write list lets the test thread read the size or an index while another thread is
	 * adding, without a concurrent-modification failure or a half-seen entry.
	 */
	final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>(); // the auto-play thread adds too

	@Before
	public void speaker() {
		// The second argument is the preparation delay; zero means a prepared player can start at
		// once, so a message's playback is bounded only by the 1000 ms duration.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0)); // every sound 1 s
		// Registered before each test, so every MediaPlayer built afterwards, whether by a tap or
		// by auto-play, is appended in creation order and index 0 is the first sound started.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	@Test
	public void tapPlaysTapAgainStopsThenNewerPlaysOn() throws Exception {
		TalkingActivity talk = talkToBella();
		// Sent 9 and 8 seconds ago, without an alert, so the two have a fixed order; row 1 is the
		// older one, as the source-URI check below confirms.
		RecordModel older = fromBella(9, false), newer = fromBella(8, false);
		ListView list = talk.findViewById(R.id.item_list_talking);
		// Both rows must be shown and both files downloaded before the tap, since the playing
		// source is compared with each record's mLocaleUrl.
		runUntil(() -> list.getChildCount() == 2 && record(older).mHadDownload && record(newer).mHadDownload);
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertTrue(playing().isReallyPlaying());
		assertEquals(Uri.parse(record(older).mLocaleUrl), playing().getSourceUri());
		// A second tap on the row that is playing stops it rather than restarting it.
		list.performItemClick(list.getChildAt(1), 1, 1);
		assertFalse(playing().isReallyPlaying());
		// Idling 2 s, longer than a 1 s sound, and finding no new player shows that a stopped
		// message does not go on to the newer one.
		int played = players.size();
		idleFor(2000);
		assertEquals(played, players.size());
		assertFalse(record(newer).mHadRead);

		// This time the older message is left to finish after 1 s, so playback moves on to the
		// newer one and its player's source becomes the newer file.
		list.performItemClick(list.getChildAt(1), 1, 1);
		runUntil(() -> record(newer).mHadRead);
		assertEquals(Uri.parse(record(newer).mLocaleUrl), playing().getSourceUri());
		assertTrue(record(older).mHadRead);
	}

	@Test
	public void newVoiceMessagePlaysByItselfOnTheMainScreenANewTextDoesNot() throws Exception {
		// Auto-play is checked on the main screen's friends tab, not inside a conversation.
		friendsTab();
		RecordModel message = fromBella(5, true);
		runUntil(() -> record(message).mHadRead);
		// Exactly three players, in order: the start ping, the recording itself and the end ping.
		assertEquals(3, players.size());
		assertEquals(R.raw.start_incoming_ping, players.get(0).getSourceResId());
		assertEquals(Uri.parse(record(message).mLocaleUrl), players.get(1).getSourceUri());
		assertEquals(R.raw.end_incoming_ping, players.get(2).getSourceResId());

		// Waiting for an auto-play broadcast that names the text's record id shows the app has
		// handled the text before the test checks that nothing sounded.
		List<Intent> autoPlays = broadcastsOf(BaseActivity.ACTION_AUTO_PLAY);
		RecordModel text = fromBella("text", "text=see+you", 0, true);
		runUntil(() -> autoPlays.stream().anyMatch(i -> i.getLongExtra(BaseActivity.EXTRA_RECORD_ID, -1) == text.mID));
		idleFor(3000); // a ping and a recording would have played
		// Still three players: the text started neither a ping nor playback.
		assertEquals(3, players.size());
		assertEquals("see you", record(text).mTextMessage);
		assertFalse(record(text).mHadRead);
	}

	@After
	public void heard() throws Exception {
		api("update", "fbid=100000000000001"); // Bella's messages, left on the server, are fetched
	}

	/**
	 * The last player created is the one sounding now; with no player yet, get(-1) throws.
	 */
	ShadowMediaPlayer playing() {
		return players.get(players.size() - 1);
	}

	/**
	 * The model returned by fromBella is not updated later, so flags such as mHadRead and
	 * mHadDownload are checked on the copy fetched here by mID.
	 */
	static RecordModel record(RecordModel m) {
		return RecordDao.getInstance().getRecordById(m.mID);
	}

	RecordModel fromBella(int secondsAgo, boolean alert) throws Exception {
		// Every voice message uses the same fixed content parameter.
		return fromBella("voice", "content=SUQzAw", secondsAgo, alert);
	}

	/** Bella sends a message of that kind through the server; the push service brings its notice. */
	RecordModel fromBella(String kind, String content, int secondsAgo, boolean alert) throws Exception {
		// A random id makes each message unique, so message(id) finds exactly this one.
		String id = UUID.randomUUID().toString();
		// The sender is registered before each upload, so even the first message of a test has a
		// known sender.
		api("register/facebook", "fbid=" + BELLA + "&name=Bella+Chen");
		api("upload/" + kind, "fbid=" + BELLA + "&to=100000000000001&msg=" + id + "&" + content);
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE");
		push.addCategory("com.telratia.itzme");
		// Truncating first leaves no fraction, so toString ends in a plain "Z"; for example
		// 12:00:10.5Z becomes 12:00:10Z, minus 9 s gives 12:00:01Z, and the replace below turns it
		// into 12:00:01.000Z with the closing quote.
		String sent = Instant.now().truncatedTo(ChronoUnit.SECONDS).minusSeconds(secondsAgo).toString();
		// The type letter is the first character of kind ("voice" gives "v", "text" gives "t"); an
		// alert adds an aps object with the notification text.
		push.putExtra("message", "{\"a\":\"fmsg\",\"fID\":\"" + BELLA + "\",\"msg\":\"" + id
				+ "\",\"t\":\"" + kind.charAt(0) + "\",\"ts\":\"" + sent.replace("Z", ".000Z\"")
				+ (alert ? ",\"aps\":{\"alert\":\"Bella Chen: " + kind + "\"}" : "") + "}");
		app.sendBroadcast(push);
		// The main looper runs the receiver first, then the services it started, before the stored
		// record is polled for.
		idleFor(0);
		runServices();
		waitFor(() -> message(id) != null);
		return message(id);
	}

	/**
	 * Returns null until the message is stored, which is what the waitFor in fromBella polls on.
	 */
	static RecordModel message(String id) {
		return RecordDao.getInstance().getFriendRecordByTimeDESC(BELLA).stream()
				.filter(m -> m.mMessageID.equals(id)).findFirst().orElse(null);
	}
}
