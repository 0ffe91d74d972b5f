/*
 * Drives push registration followed by the Facebook profile load before the app moves on to the
 * home screen. A button tap starts push registration with Google Play services and shows a loading
 * dialog. The registration success broadcast posts MSG_LOAD_USER_INFO, and the handler requests
 * the user's profile fields. When the profile parses, the app registers with its own server in the
 * background and loads the user's icon. The icon task's finish posts MSG_TO_HOME, which dismisses
 * the dialog, opens MainActivity and finishes this activity. A failure broadcast only dismisses
 * the dialog.
 */
package com.telratia.itzme.ui;

import android.app.Dialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.telratia.itzme.R;
import com.telratia.itzme.data.ItzmeSession;
import com.telratia.itzme.data.dao.ConfigDao;
import com.telratia.itzme.data.model.UserModel;
import com.telratia.itzme.data.store.UserStore;
import com.telratia.itzme.service.DefaultRequestListener;
import com.telratia.itzme.service.FacebookSession;
import com.telratia.itzme.service.ImageLoaderService;
import com.telratia.itzme.util.ToastUtil;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.google.analytics.tracking.android.EasyTracker;

public class NotificationActivity extends BaseActivity implements View.OnClickListener {

	private Button mNotificationButton;
	private Facebook mFacebook;
	private AsyncFacebookRunner mAsyncRunner;
	private ImageLoaderService mImageLoaderService;
	private Dialog mLoadingDialog;

	private static final int MSG_TO_HOME = 0,MSG_LOAD_USER_INFO = 1;

	/**
	 * Created during construction on the main thread, so receivers and the image-loader callback
	 * run their follow-up steps on the UI thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TO_HOME:
				if (mLoadingDialog != null) {
					mLoadingDialog.dismiss();
				}

				Intent intent = new Intent(NotificationActivity.this,
						MainActivity.class);
				startActivity(intent);
				finish();

				break;
			case MSG_LOAD_USER_INFO:
				// A new runner is built for each request, around the session's Facebook object.
				mAsyncRunner = new AsyncFacebookRunner(mFacebook);
				Bundle params = new Bundle();
				params.putString("fields",
						"id, name, picture, gender, first_name, last_name, username");
				// The graph path "me" fetches the logged-in user with exactly the fields listed
				// above.
				mAsyncRunner.request("me", params, mUserInfoListener);
				break;
				
			default:
				break;
			}

		}
	};

	private AsyncFacebookRunner.RequestListener mUserInfoListener = new DefaultRequestListener() {
		@Override
		public void onComplete(final String response, final Object state) {
			try {
				UserModel loginUser = UserStore.getUserModel(response);
				if (loginUser != null) {
					// save token
					loginUser.mPushToken = ConfigDao.getInstance()
							.getRegistrationId();

					FacebookSession.getLoginUserModel();

					// Moved to the UI thread so the AsyncTask in registerToServer is started from
					// there, and so the icon load begins from there too.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							registerToServer();
							loadUserIcon();
						}
					});
				} else {
					// Reached when the response does not parse into a user; the dialog stays open.
					ToastUtil.ShowLongToast(NotificationActivity.this,
							"can not get login info...");
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.layout_notification);

		mNotificationButton = (Button) findViewById(R.id.item_notification);
		mNotificationButton.setOnClickListener(this);

		mFacebook = FacebookSession.getFacebook();

		mImageLoaderService = new ImageLoaderService();

		// Registered in onCreate and unregistered in onDestroy, so the registration result is
		// received even while the activity is paused.
		this.registerReceiver(mRegistrationSuccessReceiver, new IntentFilter(
				"action_registration_successfully"));

		this.registerReceiver(mRegistrationFailureReceiver, new IntentFilter(
				"action_registration_failure"));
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
	protected void onDestroy() {
		super.onDestroy();

		mImageLoaderService.onDestroy();
		unregisterReceiver(mRegistrationSuccessReceiver);
		unregisterReceiver(mRegistrationFailureReceiver);
	}

	@Override
	public void onClick(View view) {
		// registered c2dm server
		Intent registrationIntent = new Intent(
				"com.google.android.c2dm.intent.REGISTER");
		registrationIntent.setPackage("com.google.android.gms");
		registrationIntent.putExtra("app",
				PendingIntent.getBroadcast(this, 0, new Intent(), 0)); // Boilerplate
		registrationIntent.putExtra("sender", "YOUR_GCM_SENDER_ID");
		startService(registrationIntent);

		showRegistrationDialog();
	}

	private void showRegistrationDialog() {
		mLoadingDialog = new Dialog(this);
		mLoadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View view = LayoutInflater.from(this).inflate(R.layout.dialog_loading,
				null);
		TextView message = (TextView) view.findViewById(R.id.item_message);
		message.setText(R.string.hint_loading_push_registration);
		mLoadingDialog.setContentView(view);
		mLoadingDialog.setCancelable(true);

		// Showing a dialog on an activity that is already finishing would fail, so the dialog is
		// only shown while it is still alive.
		if (!isFinishing()) {
			mLoadingDialog.show();
		}
	}

	@Override
	public void finish() {
		// Drops the reference only. The dialog is dismissed in MSG_TO_HOME before finish is
		// called.
		if (mLoadingDialog != null) {
			mLoadingDialog = null;
		}
		super.finish();
	}

	private void loadUserIcon() {

		ImageLoaderService.TaskModel task = new ImageLoaderService.TaskModel();
		task.mBaseModel = FacebookSession.getLoginUserModel();
		task.mListener = new ImageLoaderService.TaskListener() {

			@Override
			public void onTaskFinish(ImageLoaderService.TaskModel task, Drawable result) {
				// A null result keeps the user's existing drawable, and the app moves on to the
				// home screen either way.
				if (result != null) {
					FacebookSession.getLoginUserModel().mLogoDrawable = result;
				}

				mHandler.sendEmptyMessage(MSG_TO_HOME);
			}
		};
		mImageLoaderService.addTask(task);
	}

	private BroadcastReceiver mRegistrationSuccessReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			mHandler.sendEmptyMessage(MSG_LOAD_USER_INFO);
		}

	};

	private BroadcastReceiver mRegistrationFailureReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Only hides the progress; the user can tap the button again to retry.
			if (mLoadingDialog != null) {
				mLoadingDialog.dismiss();
			}
		}

	};
	
	private void registerToServer() {
       
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                	// Gives this pool thread a Looper for code in registerFacebook that may need
                	// one. Looper.prepare throws if a reused thread already has one, and that
                	// throw is ignored.
                	Looper.prepare();
				} catch (Exception e) {
				}
                
                try {
                    ItzmeSession.registerFacebook(NotificationActivity.this, FacebookSession.getLoginUserModel());

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return null;
            }

        }.execute();
    }

}
