package com.telratia.itzme;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowAudioRecord;

import com.telratia.itzme.service.Mp3Recorder;
import com.telratia.itzme.ui.MainActivity;
import com.telratia.itzme.ui.TalkingActivity;

/** The microphone, touches and the way to a friend's row or conversation. */
public abstract class VoiceTestBase extends AppTestBase {
	static final String BELLA = "100000000000002"; // the first row of the friends list
	static final long OVER_A_SECOND = 1300; // real time: the recorder's countdown is a Timer
	protected MainActivity main;
	protected ListView friends;

	@Before
	public void microphone() {
		// a 400 Hz tone, 16-bit little-endian, delivered at the 8000 Hz pace
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			int t;

			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				for (int i = offset; i + 1 < offset + size; i += 2, t++) {
					short s = (short) (8000 * Math.sin(2 * Math.PI * 400 * t / 8000));
					data[i] = (byte) s;
					data[i + 1] = (byte) (s >> 8);
				}
				try {
					Thread.sleep(size / 16);
				} catch (InterruptedException e) {
					return 0;
				}
				return size;
			}
		});
	}

	@After
	public void stopRecording() {
		if (Mp3Recorder.getInstance().isRecording()) {
			Mp3Recorder.getInstance().stop();
		}
	}

	/** From the app's start to the friends tab, listed. */
	protected void friendsTab() throws Exception {
		main = startSignedIn();
		friends = main.findViewById(R.id.item_list_friend);
		main.findViewById(R.id.tutorial).performClick(); // the first-run tutorial
		main.findViewById(R.id.item_tab_3).performClick();
		waitFor(() -> friends.getAdapter().getCount() == 7);
		idleFor(100);
	}

	/** Opens the conversation with Bella from her row. */
	protected TalkingActivity talkToBella() throws Exception {
		friendsTab();
		friends.performItemClick(friends.getChildAt(0), 0, 0);
		TalkingActivity talk = (TalkingActivity) nextActivity();
		talk.findViewById(R.id.tutorial2).performClick(); // the first-run tutorial
		return talk;
	}

	/** Dispatches a touch at the centre of the view, dy pixels from it. */
	protected static void touch(View target, View v, int action, long downTime, int dy) {
		if (action == MotionEvent.ACTION_DOWN) {
			micReleased();
		}
		int[] at = new int[2];
		v.getLocationInWindow(at);
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
				at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f + dy, 0);
		target.dispatchTouchEvent(e);
		idleFor(20);
	}

	/** Waits for the last recording's reader to end, as a finger isn't back within one read. */
	protected static void micReleased() {
		waitFor(() -> Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> t.getClass().getSimpleName().equals("RecordThread")));
	}

	/** Lets the main looper's clock run, 50 ms at a time, until the condition holds. */
	protected static void runUntil(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			idleFor(50);
		}
	}
}
