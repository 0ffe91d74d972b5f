/*
 * Keeps a single registration flag in the private itzme_v2 preferences file: saveUserRegister sets
 * it to true with a synchronous commit, and isUserRegistered reads it, defaulting to false.
 */
package com.telratia.itzme.util;

import android.app.Activity;
import android.content.Context;

public class MySharePref {
	public static final String PREFS_NAME = "itzme_v2";
	public static void saveUserRegister(Activity mactivity) {
		mactivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean("isPhoneRegistered", true).commit();
	}

	public static boolean isUserRegistered(Activity mactivity) {
		return mactivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean("isPhoneRegistered", false);
	}
}
