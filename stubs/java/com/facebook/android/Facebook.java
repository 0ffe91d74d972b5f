// Stand-in for Facebook's Android SDK (its Facebook client), for running the app without the SDK
// and without Facebook. The account - its access token, token lifetime and the Graph objects of
// each path - is read from a JSON data file: stubs/facebook.json under the working directory, or
// the file named by the system property "itzme.facebook.data".
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class Facebook {

	public static final String DATA_PROPERTY = "itzme.facebook.data";

	private String mAccessToken;
	private long mAccessExpires;

	public Facebook(String appId) {
	}

	/**
	 * Reads the data file anew on each call, so a test may name another one.
	 */
	static JSONObject readAccount() throws Exception {
		String path = System.getProperty(DATA_PROPERTY, "stubs/facebook.json");
		byte[] bytes = Files.readAllBytes(new File(path).toPath());
		return new JSONObject(new String(bytes, StandardCharsets.UTF_8));
	}

	/**
	 * Signs in at once with the account's token; its expiry is now plus the account's
	 * "expires_in" seconds (0 or none: never expires). An unreadable data file is an error, an
	 * account without a token a cancel.
	 */
	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		JSONObject account;
		try {
			account = readAccount();
		} catch (Exception e) {
			listener.onError(new DialogError("cannot read the account: " + e.getMessage()));
			return;
		}
		String token = account.optString("access_token");
		if (token.length() == 0) {
			listener.onCancel();
			return;
		}
		long expiresIn = account.optLong("expires_in");
		setAccessToken(token);
		setAccessExpires(expiresIn == 0 ? 0 : System.currentTimeMillis() + expiresIn * 1000);
		Bundle values = new Bundle();
		values.putString("access_token", token);
		values.putString("expires_in", String.valueOf(expiresIn));
		listener.onComplete(values);
	}

	/**
	 * Only "apprequests" is known: it completes with the recipients it was given under "to".
	 */
	public void dialog(Context context, String action, Bundle parameters, DialogListener listener) {
		if (!isSessionValid()) {
			listener.onFacebookError(new FacebookError("no valid session"));
		} else if ("apprequests".equals(action)) {
			Bundle values = new Bundle();
			values.putString("to", parameters.getString("to"));
			listener.onComplete(values);
		} else {
			listener.onError(new DialogError("unknown dialog: " + action));
		}
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	/**
	 * Milliseconds since the epoch; 0 means the token does not expire.
	 */
	public long getAccessExpires() {
		return mAccessExpires;
	}

	public void setAccessExpires(long time) {
		mAccessExpires = time;
	}

	public boolean isSessionValid() {
		return mAccessToken != null
				&& (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public static interface DialogListener {
		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
