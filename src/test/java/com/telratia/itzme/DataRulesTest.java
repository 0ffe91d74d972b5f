/*
 * Checks data-layer rules. It covers message history trimmed through RecordDao under ConfigDao's
 * keep-history setting, UTC time parsing and local formatting, BaseHttp requests against an
 * in-process server that echoes what it got, and which drawables FileUtil writes to a file.
 * Records come from the record helper and are compared only by their times, via times.
 */
package com.telratia.itzme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;

import com.telratia.itzme.data.BaseHttp;
import com.telratia.itzme.data.dao.ConfigDao;
import com.telratia.itzme.data.dao.RecordDao;
import com.telratia.itzme.data.model.RecordModel;
import com.telratia.itzme.util.FileUtil;
import com.telratia.itzme.util.UTCDateUtil;

public class DataRulesTest extends AppTestBase {

	@Test
	public void historyIsTrimmedToTheSettingForAFriendAndAGroup() {
		// Friend f1 gets records at times 1..3. Group g1 gets own messages at 4 and 7, a member's
		// message at 5, and a member's message at 6 that was never downloaded.
		RecordDao dao = RecordDao.getInstance();
		for (long time : new long[] { 1, 2, 3 }) {
			dao.insert(record(time, "f1", null, null));
		}
		dao.insert(record(4, null, "g1", null));
		dao.insert(record(5, null, null, "g1")); // a member's message to the group
		RecordModel notDownloaded = record(6, null, null, "g1");
		notDownloaded.mHadDownload = false;
		dao.insert(notDownloaded);
		dao.insert(record(7, null, "g1", null));

		// With a limit of 2, the friend list is 3, 2. The group list is 7, 5: time 6 is left out
		// as not downloaded, and 4 falls beyond the limit.
		ConfigDao.getInstance().setKeepMessageHistory(2);
		assertEquals(List.of(3L, 2L), times(dao.getFriendRecordByTimeDESC("f1")));
		assertEquals(List.of(7L, 5L), times(dao.getGroupRecordByTimeDESC("g1")));
		// The lists stay the same after switching to keep everything, so the test expects the
		// reads under the limit to have removed the older records, not just hidden them.
		ConfigDao.getInstance().setKeepMessageHistory(-2); // all
		assertEquals(List.of(3L, 2L), times(dao.getFriendRecordByTimeDESC("f1")));
		assertEquals(List.of(7L, 5L), times(dao.getGroupRecordByTimeDESC("g1")));
	}

	@Test
	public void serverTimesAreReadAsUtcAndShownInTheLocalZone() {
		// Worked value: 2013-05-04 10:20:30.456 UTC is 1367662830456 ms after the epoch.
		long time = UTCDateUtil.getTime("2013-05-04T10:20:30.456Z");
		assertEquals(1367662830456L, time);
		TimeZone zone = TimeZone.getDefault();
		// At GMT+9, 10:20 UTC reads 19:20. The default zone is restored in finally so later tests
		// keep the JVM's zone.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+09:00"));
		try {
			assertEquals("19:20", UTCDateUtil.formatUTCToLocaleTime(time));
		} finally {
			TimeZone.setDefault(zone);
		}
		// A string without the ISO T and Z form is expected to yield a time no earlier than this
		// moment.
		long now = System.currentTimeMillis();
		assertTrue(UTCDateUtil.getTime("2013-05-04 10:20") >= now);
	}

	@Test
	public void requestsCarryTheirParametersAndGzipAnswersAreInflated() throws Exception {
		// Port 0 lets the system pick a free port. The handler answers "method|raw query|body", so
		// each assertion sees exactly what BaseHttp sent.
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = (exchange.getRequestMethod() + "|" + exchange.getRequestURI().getRawQuery() + "|"
					+ new String(exchange.getRequestBody().readAllBytes())).getBytes();
			// Only under /gzip is the echo compressed and marked gzip, so matching expected
			// strings show that BaseHttp inflates such answers.
			if (exchange.getRequestURI().getPath().equals("/gzip")) {
				ByteArrayOutputStream zipped = new ByteArrayOutputStream();
				try (GZIPOutputStream out = new GZIPOutputStream(zipped)) {
					out.write(body);
				}
				body = zipped.toByteArray();
				exchange.getResponseHeaders().set("Content-Encoding", "gzip");
			}
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		try {
			String url = "http://localhost:" + server.getAddress().getPort() + "/";
			List<NameValuePair> params = List.of(new BasicNameValuePair("a", "1"),
					new BasicNameValuePair("b", "x y"));
			// GET parameters go into the query with spaces as %20. Reserved characters and the
			// UTF-8 bytes of é are percent-encoded, so a value holding & = # % cannot split into
			// extra parameters.
			assertEquals("GET|a=1&b=x%20y|", new BaseHttp().doGet(url, params));
			assertEquals("GET|q=a%26b%3Dc%23%25%C3%A9|",
					new BaseHttp().doGet(url, List.of(new BasicNameValuePair("q", "a&b=c#%é"))));
			// With no parameters the request has no query at all, which the server reports as
			// null.
			assertEquals("GET|null|", new BaseHttp().doGet(url + "gzip", List.of()));
			// A POST sends the form entity as its body, and URL form encoding writes the space as
			// +.
			assertEquals("POST|null|a=1&b=x+y",
					new BaseHttp().doPost(url + "gzip", new UrlEncodedFormEntity(params)));
		} finally {
			// Stopping in finally frees the port even when an assertion fails.
			server.stop(0);
		}
	}

	@Test
	public void onlyBitmapDrawablesAreWrittenToTheCard() {
		File file = new File(app.getCacheDir(), "drawable.png");
		// A ColorDrawable has no bitmap, so nothing may be written. A 2x2 BitmapDrawable must
		// produce a non-empty file.
		FileUtil.writeDrawableToSd(new ColorDrawable(Color.RED), file.getPath());
		assertFalse(file.exists());
		FileUtil.writeDrawableToSd(new BitmapDrawable(Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)),
				file.getPath());
		assertTrue(file.length() > 0);
	}

	/**
	 * The ID is "r" plus the time. With no source group the record is the user's own message of
	 * type 0; otherwise it is a type 1 message from f1 in that group.
	 */
	static RecordModel record(long time, String toFriend, String toGroup, String fromGroup) {
		RecordModel r = new RecordModel();
		r.mMessageID = "r" + time;
		r.mRecordTime = time;
		r.mToFriendID = toFriend;
		r.mToGroupID = toGroup;
		r.mFromGroupID = fromGroup;
		r.mFromFriendID = fromGroup == null ? "me" : "f1";
		r.mRecordType = fromGroup == null ? 0 : 1;
		return r;
	}

	/**
	 * Keeps list order, so assertions check both which records came back and that they are newest
	 * first.
	 */
	static List<Long> times(List<RecordModel> records) {
		List<Long> times = new ArrayList<>();
		for (RecordModel r : records) {
			times.add(r.mRecordTime);
		}
		return times;
	}
}
