/*
 * Records through the Mp3Recorder singleton and checks the results. A take stopped at once
 * measures under MIN_RECORD_TIME. A longer take becomes an MP3 whose frame headers are stepped
 * through to count its length. A name that cannot be opened leaves the recorder idle.
 */
package com.telratia.itzme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import com.telratia.itzme.service.ItzmeApplication;
import com.telratia.itzme.service.Mp3Recorder;

/** Mp3Recorder: the too-short measure and the conversion of its PCM by the native Lame library. */
public class Mp3RecorderTest extends VoiceTestBase {

	@Test
	public void underASecondIsTooShortLongerOneBecomesMonoMp3At8kHz16kbps() throws Exception {
		Mp3Recorder recorder = Mp3Recorder.getInstance();
		recorder.start("short.pcm");
		assertTrue(recorder.isRecording());
		recorder.stop();
		assertTrue(recorder.getRecordTime() < ItzmeApplication.MIN_RECORD_TIME);

		recorder.start("long.pcm"); // at once: the last recording's reader may be in a read
		Thread.sleep(OVER_A_SECOND);
		String path = recorder.stop();
		assertEquals(ItzmeApplication.MIN_RECORD_TIME, recorder.getRecordTime());
		assertEquals(Mp3Recorder.RECORD_PATH + "long.mp3", path);
		// After conversion, neither the PCM file nor any progress file may remain.
		assertFalse(new File(Mp3Recorder.RECORD_PATH + "long.pcm").exists());
		assertEquals(0, new File(Mp3Recorder.RECORD_PATH).list((d, n) -> n.endsWith("prog.txt")).length);

		byte[] mp3 = Files.readAllBytes(Paths.get(path));
		int frames = 0;
		// Steps frame by frame while a full four-byte header remains, checking each header's fixed
		// fields.
		for (int i = 0; i + 4 <= mp3.length; frames++) {
			assertEquals(0xff, mp3[i] & 0xff);
			assertEquals(0xe2, mp3[i + 1] & 0xfe); // MPEG 2.5 layer III
			assertEquals(0x28, mp3[i + 2] & 0xfc); // 16 kbit/s, 8000 Hz
			assertEquals(0xc0, mp3[i + 3] & 0xc0); // mono
			// A layer III frame at 16 kbit/s and 8000 Hz is 144 bytes, plus one when the padding
			// bit is set.
			i += 144 + (mp3[i + 2] >> 1 & 1);
		}
		// Each such frame carries 576 samples, so for example 15 frames make 15 × 576 / 8000 =
		// 1.08 s.
		double seconds = frames * 576 / 8000.0;
		assertTrue(seconds + " s", seconds > 0.9 && seconds < 2);
	}

	@Test
	public void aFileThatCannotBeOpenedRecordsNothing() throws Exception {
		// A directory with the PCM file's name makes opening it fail, so start leaves the recorder
		// stopped and stop returns null.
		new File(Mp3Recorder.RECORD_PATH, "taken.pcm").mkdirs(); // a folder holds its name
		Mp3Recorder recorder = Mp3Recorder.getInstance();
		recorder.start("taken.pcm");
		assertFalse(recorder.isRecording());
		assertNull(recorder.stop());
	}
}
