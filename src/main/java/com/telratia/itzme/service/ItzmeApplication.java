/*
 * Starts the app's background work when the process starts, namely a repeating heartbeat
 * broadcast, the download and upload services and the analytics tracker, and holds the application
 * context for static access.
 */
package com.telratia.itzme.service;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;

import com.google.analytics.tracking.android.EasyTracker;

public class ItzmeApplication extends Application {
	public final static String ACTION_HEART_BEAT = "com.telratia.itzme.action_heart_beat";

	public static int MIN_RECORD_TIME = 1;

	private final long mInterval = 10 * 60 * 1000;
	/**
	 * Computed when the application object is built: the first heartbeat fires one minute later,
	 * then every 600000 ms, which is ten minutes.
	 */
	private final long mFirstTime = System.currentTimeMillis() + 1 * 60
			* 1000;

	private static Context mApplicationContext;
	private static Typeface mDefaultTypeface;

	private HeartbeatReceiver mHeartbeatReceiver = new HeartbeatReceiver();

	@Override
	public void onCreate() {
		super.onCreate();
		mApplicationContext = getApplicationContext();

		startHeartBeat();
		startService(new Intent(mApplicationContext, DownloadService.class));	
		startService(new Intent(mApplicationContext, UploadService.class));

		EasyTracker.getInstance().setContext(mApplicationContext);
	}

	private void startHeartBeat() {
		AlarmManager am = (AlarmManager) mApplicationContext
				.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(ACTION_HEART_BEAT);
		// FLAG_CANCEL_CURRENT cancels any earlier pending intent for this action, so a restarted
		// process resets the alarm instead of keeping a second one.
		PendingIntent pi = PendingIntent.getBroadcast(mApplicationContext, 0,
				i, PendingIntent.FLAG_CANCEL_CURRENT);
		am.setRepeating(AlarmManager.RTC_WAKEUP, mFirstTime, mInterval, pi);

		// Registered at run time, so heartbeats are received only while this process is alive.
		mApplicationContext.registerReceiver(mHeartbeatReceiver,
				new IntentFilter(ACTION_HEART_BEAT));
	}

	public static Context getContext() {
		return mApplicationContext;
	}

	public static Typeface getDefaultTypeface() {
		if (mDefaultTypeface == null) {
			mDefaultTypeface = Typeface.createFromAsset(
					mApplicationContext.getAssets(), "fonts/FUTURAMC.TTF");
		}
		return mDefaultTypeface;
	}

}
