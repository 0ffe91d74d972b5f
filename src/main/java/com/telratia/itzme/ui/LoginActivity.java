package com.telratia.itzme.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.telratia.itzme.R;
import com.telratia.itzme.data.dao.ConfigDao;
import com.telratia.itzme.data.dao.MeDao;
import com.telratia.itzme.service.DefaultDialogListener;
import com.telratia.itzme.service.FacebookSession;
import com.telratia.itzme.util.ToastUtil;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.analytics.tracking.android.EasyTracker;

/**
 * Facebook login screen. A tap signs in, stores the token and its expiry, then opens the push
 * setup. A stored, unexpired session with a login user goes on to MainActivity at once. The
 * screen stays beneath the others, so the logout's CLEAR_TOP comes back to it.
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_login);
		findViewById(R.id.item_login).setOnClickListener(this);

		ConfigDao configDao = ConfigDao.getInstance();
		Facebook facebook = FacebookSession.getFacebook();
		facebook.setAccessToken(configDao.getAccessToken());
		facebook.setAccessExpires(configDao.getAccessExpires());
		if (facebook.isSessionValid() && MeDao.getInstance().getLoginUser() != null) {
			startActivity(new Intent(this, MainActivity.class));
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		EasyTracker.getInstance().activityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}

	@Override
	public void onClick(View view) {
		// A cancel keeps the login screen as it is.
		FacebookSession.getFacebook().authorize(this, FacebookSession.PERMISSIONS, new DefaultDialogListener() {

			@Override
			public void onComplete(Bundle values) {
				Facebook facebook = FacebookSession.getFacebook();
				ConfigDao.getInstance().setAccessToken(facebook.getAccessToken());
				ConfigDao.getInstance().setAccessExpires(facebook.getAccessExpires());
				startActivity(new Intent(LoginActivity.this, NotificationActivity.class));
			}

			@Override
			public void onFacebookError(FacebookError e) {
				ToastUtil.ShowLongToast(LoginActivity.this, "can not login to Facebook...");
			}

			@Override
			public void onError(DialogError e) {
				ToastUtil.ShowLongToast(LoginActivity.this, "can not login to Facebook...");
			}
		});
	}
}
