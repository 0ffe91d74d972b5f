package com.telratia.itzme;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import com.telratia.itzme.data.model.UserModel;
import com.telratia.itzme.ui.MainActivity;
import com.telratia.itzme.ui.TalkingActivity;

/** Conversations: friends on the server, the device's contacts and pictures, opening a friend. */
public abstract class ConversationTestBase extends AppTestBase {
	static final String GEORGE = "100000000000007"; // a friend who uses the app
	static final String GEORGE_PHONE = "15550133001", ZOE_PHONE = "5550133002";

	/** Runs the step and returns the last PIN the server sent by text message (its output). */
	static String pinSentBy(Callable<?> step) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream sms = new ByteArrayOutputStream();
		System.setOut(new PrintStream(sms, true));
		try {
			step.call();
		} finally {
			System.setOut(out);
		}
		Matcher m = Pattern.compile("PIN (\\d+)").matcher(sms.toString());
		String pin = null;
		while (m.find()) {
			pin = m.group(1);
		}
		return pin;
	}

	/** The friend registers with the server and verifies the phone number. */
	static void verifyPhoneOf(String fbid, String phone) throws Exception {
		api("register/facebook", "fbid=" + fbid + "&platform=android");
		String pin = pinSentBy(() -> api("register/phone", "fbid=" + fbid + "&phone=" + phone));
		assertEquals("success", api("verify/phone", "fbid=" + fbid + "&phone=" + phone + "&pin_code=" + pin)
				.getString("result"));
	}

	TalkingActivity openFriend(MainActivity main, String fbid) throws Exception {
		ListView list = main.findViewById(R.id.item_list_friend);
		waitFor(() -> position(list, fbid) >= 0);
		list.performItemClick(null, position(list, fbid), 0);
		return (TalkingActivity) nextActivity();
	}

	/** Attach, then the camera (imageView1) or the gallery (imageView2): the host's request. */
	static Intent attach(TalkingActivity talk, int source) {
		talk.findViewById(R.id.btnAttach).performClick();
		idleFor(0);
		Fragment camera = talk.getSupportFragmentManager().findFragmentByTag("Camera_UI");
		camera.getView().findViewById(source).performClick();
		return shadowOf(talk).getNextStartedActivityForResult().intent;
	}

	/** Writes a small picture into the file and gives its bytes. */
	static byte[] picture(File file) throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), png.toByteArray());
		return png.toByteArray();
	}

	static int position(ListView list, String userId) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((UserModel) list.getAdapter().getItem(i)).mUserID.equals(userId)) {
				return i;
			}
		}
		return -1;
	}

	/** The device's contacts (Zoe Quinn, two numbers, the first George's) and picked pictures. */
	public static class DeviceProvider extends ContentProvider {
		static String picture;
		static boolean removed; // Zoe, deleted from the device

		static void register() {
			removed = false;
			Robolectric.setupContentProvider(DeviceProvider.class, "com.android.contacts");
			Robolectric.setupContentProvider(DeviceProvider.class, "media");
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			String path = uri.getAuthority() + uri.getPath();
			if (path.equals("com.android.contacts/contacts")) {
				MatrixCursor c = new MatrixCursor(new String[] { "_id", "display_name",
						"contact_status_icon", "has_phone_number" });
				if (!removed) {
					c.addRow(new Object[] { "7001", "Zoe Quinn", null, "1" });
				}
				return c;
			}
			if (path.equals("com.android.contacts/data/phones")) {
				MatrixCursor c = new MatrixCursor(new String[] { "data1", "data2" });
				c.addRow(new Object[] { "+1 (555) 013-3001", "2" });
				c.addRow(new Object[] { "555-013-3002", "1" });
				return c;
			}
			MatrixCursor c = new MatrixCursor(new String[] { "_data" });
			if (uri.getAuthority().equals("media")) {
				c.addRow(new Object[] { picture });
			}
			return c;
		}

		/** The media scanner: a picture the camera is to take stays at its file. */
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
