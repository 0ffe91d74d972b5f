// Stand-in for Facebook's Android SDK: the error a dialog (or the sign-in) reports when it fails.
package com.facebook.android;

public class DialogError extends Exception {

	public DialogError(String message) {
		super(message);
	}
}
