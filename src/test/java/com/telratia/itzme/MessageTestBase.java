/*
 * Gives message tests a larger account. Before each test it points the itzme.facebook.data
 * property at a copy of the account data with extra friends and the BIG and SMALL groups, and
 * clears the property after. The file is built once and reused through the static field. open taps
 * a user's row on a tab and returns the TalkingActivity it starts.
 */
package com.telratia.itzme;

import android.widget.ListView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;

import com.telratia.itzme.data.model.BaseModel;
import com.telratia.itzme.ui.MainActivity;
import com.telratia.itzme.ui.TalkingActivity;

/**
 * Developer E's account data: the shipped one plus friends 100000000050000..52 whom no other test
 * uses, a group BIG (me and friends 1..51) and a group SMALL (me and friends 1, 2). Only SENDER
 * ever uses the app.
 */
public abstract class MessageTestBase extends AppTestBase {
	/**
	 * SENDER is 100000000050000 and STRANGER is 100000000050052.
	 */
	static final String ME = "100000000000001", SENDER = friend(0), STRANGER = friend(52),
			BIG = "200000000050000", SMALL = "200000000050001";
	static File data;

	static String friend(int i) {
		// Pads i to two digits: friend(7) is 100000000050007.
		return String.format("1000000000500%02d", i);
	}

	@Before
	public void useOwnAccount() throws Exception {
		// The file is built only on the first test in this JVM; later tests reuse the same
		// temporary file.
		if (data == null) {
			JSONObject account = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/facebook.json")),
					StandardCharsets.UTF_8));
			JSONArray friends = account.getJSONObject("me/friends").getJSONArray("data");
			JSONArray big = new JSONArray().put(person(ME)), small = new JSONArray().put(person(ME));
			for (int i = 0; i <= 52; i++) {
				// Adds all 53 extra friends, even indices male and odd female. BIG takes 1..51 and
				// SMALL takes 1 and 2, both after ME.
				friends.put(person(friend(i)).put("gender", i % 2 == 0 ? "male" : "female"));
				if (i > 0 && i < 52) {
					big.put(person(friend(i)));
				}
				if (i == 1 || i == 2) {
					small.put(person(friend(i)));
				}
			}
			account.getJSONObject("me/groups").getJSONArray("data").put(group(BIG, big)).put(group(SMALL, small));
			data = File.createTempFile("facebook-E", ".json");
			data.deleteOnExit();
			Files.write(data.toPath(), account.toString().getBytes(StandardCharsets.UTF_8));
		}
		System.setProperty("itzme.facebook.data", data.getPath());
	}

	@After
	public void dropOwnAccount() {
		System.clearProperty("itzme.facebook.data");
	}

	static JSONObject person(String id) throws Exception {
		// The name is E plus the ID from index 10, so 100000000050007 becomes E 50007.
		return new JSONObject().put("id", id).put("name", "E " + id.substring(10));
	}

	static JSONObject group(String id, JSONArray members) throws Exception {
		// A group has a person's id and name fields plus its member list under members.data.
		return person(id).put("members", new JSONObject().put("data", members));
	}

	/** Taps the user's row in the list under the tab, as MainActivity shows it; the main screen stops. */
	TalkingActivity open(MainActivity main, int tab, int list, String userId) throws Exception {
		main.findViewById(tab).performClick();
		ListView listView = main.findViewById(list);
		// A one-element array lets the waiting lambda record the row. If several rows match, the
		// last one wins.
		int[] row = { -1 };
		waitFor(() -> {
			for (int i = 0; i < listView.getCount(); i++) {
				if (((BaseModel) listView.getItemAtPosition(i)).mUserID.equals(userId)) {
					row[0] = i;
				}
			}
			return row[0] >= 0;
		});
		// Clicking by position needs no drawn row view.
		listView.performItemClick(null, row[0], 0);
		return (TalkingActivity) nextActivity();
	}
}
