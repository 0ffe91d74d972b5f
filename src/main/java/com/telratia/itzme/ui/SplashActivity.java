/*
 * Shows a full-screen splash image, starts the download and upload services, reports the app
 * install to Facebook on resume, and after three seconds replaces itself with the login screen.
 */
package com.telratia.itzme.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.telratia.itzme.R;
import com.telratia.itzme.service.DownloadService;
import com.telratia.itzme.service.ItzmeApplication;
import com.telratia.itzme.service.Mp3Recorder;
import com.telratia.itzme.service.UploadService;
import com.facebook.Settings;
import com.google.analytics.tracking.android.EasyTracker;

public class SplashActivity extends BaseActivity {

	/**
	 * Fires once, 3 seconds after onCreate, unless the splash is destroyed first. Finishing first
	 * keeps the splash out of the back stack.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			finish();
			startActivity(new Intent(SplashActivity.this, LoginActivity.class));
		}

	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both services are started on every creation of the splash, including a re-creation after
		// a rotation.
		startService(new Intent(ItzmeApplication.getContext(),
				DownloadService.class));
		startService(new Intent(ItzmeApplication.getContext(),
				UploadService.class));

		LinearLayout linear = new LinearLayout(this);
		linear.setBackgroundResource(R.drawable.splash);
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);
		setContentView(linear, layoutParams);
		// The delay is 3000 ms. Message code 0 is the one onDestroy removes.
		mHandler.sendEmptyMessageDelayed(0, 3000);
		
		// Called only for its side effect; the returned instance is not kept.
		Mp3Recorder.getInstance();
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, passing the Facebook app id from string resources.
		Settings.publishInstallAsync(this, this.getResources().getString(R.string.FBID));
	}
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	protected void onDestroy() {
		// Left by back or ended for a rotation: the login screen is not opened for this splash.
		mHandler.removeMessages(0);
		super.onDestroy();
	}
}
