/*
 * Keeps the access token and its expiry, the push registration id, user settings, UI state flags
 * and a UUID as key–value pairs in one private SharedPreferences file, reached through a single
 * lazily created instance. Every getter reads straight from the preferences with a fixed default.
 * Every setter writes through one shared editor and commits synchronously, so the value is on disk
 * before the setter returns.
 */
package com.telratia.itzme.data.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.telratia.itzme.service.ItzmeApplication;
import com.telratia.itzme.ui.SettingActivity;

public class ConfigDao {
	
	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	public static ConfigDao mInstance = null;

	/**
	 * Name of the preferences file; changing it makes every stored value read back as its default,
	 * because the old file is no longer opened.
	 */
	private final String XML_NAME = "config_v2";
	
	private final String ACCESS_TOKEN = "access_token";
	
	private final String ACCESS_EXPIRES = "access_expires";
	
	private final String REGISTRATION_ID = "registration_id";
	
	private final String SHOW_RECENT_NUMBER = "show_recent_number";
	
	private final String KEEP_MESSAGE_HISTORY = "keep_message_history";
	
	private final String UUID = "UUID";
	
	private final String NEED_TO_GO_FRIEND_SCREEN = "need_to_go_friend_screen";
	
	private final String APP_UI_ACTIVE = "app_ui_active";
	
	private final String APP_UI_AT_HISTORY_SCREEN = "app_ui_at_history_screen";
	
	private final String APP_USER_TIPS = "app_user_tips";

	private SharedPreferences mSetting = null;
	
	/**
	 * One editor obtained in the constructor and reused by every setter; each put is followed at
	 * once by commit, so no change is left pending between calls.
	 */
	private Editor mEditor = null;

	private ConfigDao(Context context) {
		// MODE_PRIVATE keeps the file readable only by this app.
		mSetting = context.getSharedPreferences(XML_NAME,
				Context.MODE_PRIVATE);
		mEditor = mSetting.edit();
	}

	public static ConfigDao getInstance() {
		// The null check and construction run under the class lock, so concurrent first calls
		// build only one instance; the application context is used so the instance holds no
		// activity.
		synchronized (ConfigDao.class) {
			if (mInstance == null) {
				mInstance = new ConfigDao(ItzmeApplication.getContext());
			}
		}
		return mInstance;
	}

	public String getAccessToken() {
		// Returns null when no token has been stored.
		return mSetting.getString(ACCESS_TOKEN, null);
	}
	
	public void setAccessToken(String accessToken) {
		// commit writes synchronously and returns whether it succeeded; that result is dropped
		// here and in every other setter.
		mEditor.putString(ACCESS_TOKEN, accessToken).commit();
	}
	
	public long getAccessExpires() {
		// Returns 0 when no expiry has been stored.
		return mSetting.getLong(ACCESS_EXPIRES, 0);
	}
	
	public void setAccessExpires(long accessExpires) {
		mEditor.putLong(ACCESS_EXPIRES, accessExpires).commit();
	}
	
	public String getRegistrationId() {
		return mSetting.getString(REGISTRATION_ID, null);
	}
	
	public void setRegistrationId(String registrationId) {
		mEditor.putString(REGISTRATION_ID, registrationId).commit();
	}
	
	public int getShowRecentNumber() {
		//default value is SettingActivity.SHOW_RECENT[2]
		return mSetting.getInt(SHOW_RECENT_NUMBER, SettingActivity.SHOW_RECENT[2]);
	}
	
	public void setShowRecentNumber(int number) {
		mEditor.putInt(SHOW_RECENT_NUMBER, number).commit();
	}
	
	public int getKeepMessageHistory() {
		//default value is SettingActivity.KEEP_MESSAGE_HISTORY[2]
		return mSetting.getInt(KEEP_MESSAGE_HISTORY, SettingActivity.KEEP_MESSAGE_HISTORY[2]);
	}
	
	public void setKeepMessageHistory(int keeyMessage) {
		mEditor.putInt(KEEP_MESSAGE_HISTORY, keeyMessage).commit();
	}
	
	public boolean isNeedToGotoFriendScreen() {
		//default value is true
		return mSetting.getBoolean(NEED_TO_GO_FRIEND_SCREEN, true);
	}
	
	public void setNeedToGotoFriendScreen(boolean enable) {
		mEditor.putBoolean(NEED_TO_GO_FRIEND_SCREEN, enable).commit();
	}
	
	public boolean isAppUIShowing() {
		//default value is false
		return mSetting.getBoolean(APP_UI_ACTIVE, false);
	}
	
	public void setAppUIShowing(boolean show) {
		mEditor.putBoolean(APP_UI_ACTIVE, show).commit();
	}
	
	public boolean isAppUIAtHistoryScreen() {
		//default value is false
		return mSetting.getBoolean(APP_UI_AT_HISTORY_SCREEN, false);
	}
	
	public void setAppUIAtHistoryScreen(boolean show) {
		mEditor.putBoolean(APP_UI_AT_HISTORY_SCREEN, show).commit();
	}
	
	public boolean isShowAppUserTips() {
		//default value is false
		return mSetting.getBoolean(APP_USER_TIPS, false);
	}
	
	public void setShowAppUserTips(boolean show) {
		mEditor.putBoolean(APP_USER_TIPS, show).commit();
	}
	
	public String getUUID() {
		// Unlike the other string getters, the fallback here is not null, so a null check will not
		// detect a missing UUID.
		return mSetting.getString(UUID, "");
	}
	
	public void setUUID(String uuid) {
		mEditor.putString(UUID, uuid).commit();
	}
}
