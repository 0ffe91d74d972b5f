// Stand-in for Facebook's Android SDK (its asynchronous Graph runner). Each call answers on a
// thread of its own: request() with the Graph object that the Facebook stand-in's data file holds
// for the path, as JSON text, and logout() by clearing the session.
package com.facebook.android;

import android.content.Context;
import android.os.Bundle;

import org.json.JSONObject;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class AsyncFacebookRunner {

	private final Facebook mFacebook;

	public AsyncFacebookRunner(Facebook facebook) {
		mFacebook = facebook;
	}

	/**
	 * Needs a valid session. A path the data file doesn't hold is a Facebook error; a data file
	 * that can't be read, an I/O error.
	 */
	public void request(final String graphPath, Bundle parameters, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				if (!mFacebook.isSessionValid()) {
					listener.onFacebookError(new FacebookError("no valid session"), null);
					return;
				}
				JSONObject account;
				try {
					account = Facebook.readAccount();
				} catch (Exception e) {
					listener.onIOException(new IOException("cannot read the account", e), null);
					return;
				}
				Object object = account.opt(graphPath);
				if (object == null) {
					listener.onFacebookError(new FacebookError("unknown path: " + graphPath), null);
				} else {
					listener.onComplete(object.toString(), null);
				}
			}
		}.start();
	}

	public void logout(Context context, final RequestListener listener) {
		new Thread() {
			@Override
			public void run() {
				mFacebook.setAccessToken(null);
				mFacebook.setAccessExpires(0);
				listener.onComplete("true", null);
			}
		}.start();
	}

	public static interface RequestListener {
		public void onComplete(String response, Object state);

		public void onIOException(IOException e, Object state);

		public void onFileNotFoundException(FileNotFoundException e, Object state);

		public void onMalformedURLException(MalformedURLException e, Object state);

		public void onFacebookError(FacebookError e, Object state);
	}
}
