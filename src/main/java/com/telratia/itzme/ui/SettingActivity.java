/*
 * Shows the settings screen, where the user picks how many recent items to show and how much
 * message history to keep, opens a feedback page in the browser, and logs out. Both choices are
 * read from the ConfigDao singleton when the screen is created, forced onto one of the allowed
 * values, and written back whenever a list dialog item is picked. Logout runs the Facebook logout
 * request off the main thread. Its listener posts message 0 or 1 to a Handler, which dismisses the
 * loading dialog and, only on 0, wipes stored data and returns to the login screen.
 */
package com.telratia.itzme.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telratia.itzme.R;
import com.telratia.itzme.data.dao.ConfigDao;
import com.telratia.itzme.data.dao.FavoriteDao;
import com.telratia.itzme.data.dao.FriendDao;
import com.telratia.itzme.data.dao.GroupDao;
import com.telratia.itzme.data.dao.MeDao;
import com.telratia.itzme.data.dao.RecentDao;
import com.telratia.itzme.data.dao.RecordDao;
import com.telratia.itzme.service.DefaultRequestListener;
import com.telratia.itzme.service.FacebookSession;
import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.FacebookError;
import com.google.analytics.tracking.android.EasyTracker;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;

public class SettingActivity extends BaseActivity implements OnClickListener {
	
	/**
	 * Allowed recent-item counts. The choice dialog lists them in this order, so a tapped position
	 * is also an index into this array.
	 */
	public static final int[] SHOW_RECENT = { 5, 15, 30 };
	/**
	 * Index into SHOW_RECENT, so the default count is 30.
	 */
	public static final int DEFAULT_RECENT_INDEX = 2;
	// -2 keeps the whole message history
	public static final int[] KEEP_MESSAGE_HISTORY = { 10, 50, -2 };
	/**
	 * Index into KEEP_MESSAGE_HISTORY, so the default is -2, shown as "All".
	 */
	public static final int DEFAULT_HISTORY_INDEX = 2;

	private ConfigDao mConfigDao;
	
	private Button mBackButton;
	private TextView mShowRecentText;
	private TextView mMessageHistoryText;
	private ImageView mLogoutText;
	private ImageView btnFeedBack;
	private TextView mHelpText;
	/**
	 * Set by logout() and dismissed by mHandler when the logout result arrives; null until the
	 * first logout.
	 */
	private Dialog mLoadingDialog;
	
	// UI for the new tutorial
	Button	setting_btn, help_btn;
	/**
	 * The two tab buttons swap which of these two layouts is visible; see onStart.
	 */
	LinearLayout	help_layout, setting_layout;

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_setting);
		
		setting_btn = (Button) findViewById(R.id.setting_btn);
		help_btn = (Button) findViewById(R.id.tutorial_btn);
		help_layout = (LinearLayout) findViewById(R.id.help_ly);
		setting_layout = (LinearLayout) findViewById(R.id.setting_ly);
		
		mConfigDao = ConfigDao.getInstance();
		btnFeedBack = (ImageView)findViewById(R.id.btnFeedBack);
		btnFeedBack.setOnClickListener(this);
		mBackButton = (Button) findViewById(R.id.item_back);
		mBackButton.setOnClickListener(this);

		mShowRecentText = (TextView) findViewById(R.id.item_show_recent);
		mShowRecentText.setOnClickListener(this);
		mMessageHistoryText = (TextView) findViewById(R.id.item_message_history);
		mMessageHistoryText.setOnClickListener(this);
		mLogoutText = (ImageView) findViewById(R.id.item_fb_logout);
		mLogoutText.setOnClickListener(this);
		mHelpText = (TextView) findViewById(R.id.item_help);
		mHelpText.setOnClickListener(this);
		
		// Both calls need mConfigDao and the text views assigned above, so they must stay after
		// those lookups.
		setRecentNumberValue();
		setHistoryNumberValue();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		
		final int tabColor = getResources().getColor(R.color.seek_bar_progress);
		
		// These listeners are set again on every start, and each call replaces the previous
		// listener, so they do not pile up. The selected tab gets the progress colour as
		// background with white text, and the other tab the reverse.
		setting_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setting_btn.setBackgroundColor(tabColor);
				setting_btn.setTextColor(Color.WHITE);
				help_btn.setBackgroundColor(Color.WHITE);
				help_btn.setTextColor(tabColor);
				setting_layout.setVisibility(View.VISIBLE);
				help_layout.setVisibility(View.GONE);
			}
		});
		
		help_btn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				help_btn.setBackgroundColor(tabColor);
				help_btn.setTextColor(Color.WHITE);
				setting_btn.setBackgroundColor(Color.WHITE);
				setting_btn.setTextColor(tabColor);
				setting_layout.setVisibility(View.GONE);
				help_layout.setVisibility(View.VISIBLE);
			}
		});
		EasyTracker.getInstance().activityStart(this);
	}
	
	
	@Override
	protected void onStop() {
		super.onStop();
		EasyTracker.getInstance().activityStop(this);
	}
	
	/**
	 * Shows the stored recent count, replacing a missing or unlisted value with the default and
	 * saving it. For example, a stored 20 matches nothing in SHOW_RECENT, so the view shows 30 and
	 * 30 is written back; a stored 15 is shown as is and nothing is written.
	 */
	private void setRecentNumberValue() {
		final int configValue = mConfigDao.getShowRecentNumber();
		
		// -1 means no value has been stored yet
		if (configValue != -1) {
			
			// Set when the stored value equals one of the allowed counts; only then is the stored
			// value kept.
			boolean isMatch = false;
			for (int number : SHOW_RECENT) {
				if (number == configValue) {
					mShowRecentText.setText(configValue + "");
					isMatch = true;
				}
			}

			// if no match, set it as a default value, then store to db.
			if (!isMatch) {
				final int defaultRecentValue = SHOW_RECENT[DEFAULT_RECENT_INDEX];
				mShowRecentText.setText(defaultRecentValue + "");
				mConfigDao.setShowRecentNumber(defaultRecentValue);
			}
		} else {
			// First run: nothing is stored, so the default is both shown and persisted.
			final int defaultRecentValue = SHOW_RECENT[DEFAULT_RECENT_INDEX];
			mShowRecentText.setText(defaultRecentValue + "");
			mConfigDao.setShowRecentNumber(defaultRecentValue);
		}
	}

	/**
	 * Maps the -2 sentinel to the label "All"; any other value, including -1, is shown as its
	 * number.
	 */
	private String formatHistoryDisplay(int value) {
		return (value == -2) ? "All" : value + "";
	}
	
	/**
	 * Same scheme as setRecentNumberValue, applied to message history. A stored 50 is shown as
	 * "50", while a stored 20 or no value at all is replaced by -2, which is shown as "All" and
	 * saved.
	 */
	private void setHistoryNumberValue() {
		final int configValue = mConfigDao.getKeepMessageHistory();
		
		
		if (configValue != -1) {
			
			boolean isMatch = false;
			for (int number : KEEP_MESSAGE_HISTORY) {
				if (number == configValue) {
					mMessageHistoryText.setText(formatHistoryDisplay(configValue));
					isMatch = true;
				}
			}
			
			if (!isMatch) {
				final int defaultHistoryValue = KEEP_MESSAGE_HISTORY[DEFAULT_HISTORY_INDEX];
				mMessageHistoryText.setText(formatHistoryDisplay(defaultHistoryValue));
				mConfigDao.setKeepMessageHistory(defaultHistoryValue);
			}
		} else {
			final int defaultHistoryValue = KEEP_MESSAGE_HISTORY[DEFAULT_HISTORY_INDEX];
			mMessageHistoryText.setText(formatHistoryDisplay(defaultHistoryValue));
			mConfigDao.setKeepMessageHistory(defaultHistoryValue);
		}
	}

	

	@Override
	public void onClick(View v) {
		// Handles clicks from the views registered with this listener in onCreate; the tab buttons
		// use their own listeners set in onStart.
		switch (v.getId()) {
		case R.id.item_back:
			this.finish();
			break;
		case R.id.item_message_history:
			showHistoryChoiceDialog();
			break;
		case R.id.item_show_recent:
			showRecentChoiceDialog();
			break;
		case R.id.btnFeedBack:
			showFeedBack();
			break;
		case R.id.item_fb_logout:
			showLogoutDialog();
			break;

		}
	}
	private void showFeedBack(){
		Uri uriUrl = Uri.parse("https://feedback.example/clients/widgets/classic_widget?mode=full&default_mode=support&link_color=007dbf&forum_id=195950&primary_color=cc6d00&embed_type=lightbox");
		Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
		this.startActivity(launchBrowser);
	}
	
	
	/**
	 * Runs on the main thread from mHandler once the Facebook logout has completed. It blanks the
	 * stored token and registration id and sets the expiry to 0. It then empties the data behind
	 * RecentDao, FavoriteDao, FriendDao, GroupDao, RecordDao and MeDao, and drops the session's
	 * Facebook object and user, before opening the login screen.
	 */
	private void logoutSuccess() {

		ConfigDao configDao = ConfigDao.getInstance();
		// clear access token, expiry and registration id
		configDao.setAccessToken(null);
		configDao.setAccessExpires(0);
		configDao.setRegistrationId(null);
		// clear recent

		RecentDao recentDao = new RecentDao(this);
		recentDao.deleteAll();

		// clear favorites
		FavoriteDao favoriteDao = new FavoriteDao(this);
		favoriteDao.deleteAll();

		// clear friends
		FriendDao friendDao = FriendDao.getInstance();
		friendDao.deleteAll();

		// clear groups
		GroupDao groupDao = GroupDao.getInstance();
		groupDao.deleteAll();
		
		// clear records
		RecordDao recordDao = RecordDao.getInstance();
		recordDao.deleteAll();
		
		//clear user
		MeDao meDao = MeDao.getInstance();
		meDao.deleteAll();
		// clear session
		FacebookSession.setFacebook(null);
		FacebookSession.setLoginUserModel(null);

		// back to login page
		this.finish();
		// CLEAR_TOP closes any activities stacked above an existing LoginActivity in the task
		// before it is shown.
		Intent intent = new Intent(this, LoginActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		startActivity(intent);

	}

	/**
	 * Callbacks arrive on the thread the logout request runs on, so each one only posts a what
	 * code to mHandler: 0 for success, 1 for any of the four error kinds.
	 */
	private AsyncFacebookRunner.RequestListener mLogoutRequestListener = new DefaultRequestListener() {

		@Override
		public void onComplete(String response, Object state) {
			mHandler.sendEmptyMessage(0);
		}

		@Override
		public void onIOException(IOException e, Object state) {
			mHandler.sendEmptyMessage(1);
		}

		@Override
		public void onFileNotFoundException(FileNotFoundException e,
				Object state) {
			mHandler.sendEmptyMessage(1);
		}

		@Override
		public void onMalformedURLException(MalformedURLException e,
				Object state) {
			mHandler.sendEmptyMessage(1);
		}

		@Override
		public void onFacebookError(FacebookError e, Object state) {
			mHandler.sendEmptyMessage(1);
		}

	};

	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may close
	 * dialogs and start activities.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {
			// Dismissed for both outcomes. On failure (what 1) nothing else happens, and the user
			// stays signed in on this screen.
			if (mLoadingDialog != null    
					) {
				mLoadingDialog.dismiss();
			}
			/**
			 * what = 0 : logout success <br/>
			 * what = 1 : logout failed
			 */
			if (msg.what == 0) {
				logoutSuccess();
			}

		}

	};

	private void showLogoutDialog() {

		final Dialog confirmDialog = new Dialog(this);
		confirmDialog.setTitle(R.string.hint_title_disconnect);
		View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_logout, null);

		// ok button
		Button okButton = (Button) view.findViewById(R.id.item_ok);
		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				logout();
				confirmDialog.dismiss();
			}
		});

		// cancel
		Button cancelButton = (Button) view.findViewById(R.id.item_cancel);
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				confirmDialog.dismiss();
			}
		});

		confirmDialog.setContentView(view);
		confirmDialog.show();

	}

	/**
	 * Sends the Facebook logout for the session's current Facebook object, then shows a cancelable
	 * loading dialog. Cancelling it only hides the dialog: the request keeps running and its
	 * result still reaches mHandler.
	 */
	private void logout() {

		AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(
				FacebookSession.getFacebook());
		asyncRunner.logout(this, mLogoutRequestListener);
		mLoadingDialog = new Dialog(this);
		mLoadingDialog.setTitle(R.string.logging_out);
		View view = LayoutInflater.from(this).inflate(
				R.layout.dialog_loading, null);
		TextView textView = (TextView) view.findViewById(R.id.item_message);
		textView.setText(R.string.hint_log_out);
		mLoadingDialog.setContentView(view);
		mLoadingDialog.setCancelable(true);
		mLoadingDialog.show();
	}

	/**
	 * Builds the labels from KEEP_MESSAGE_HISTORY with the same formatting as the text view, so
	 * tapped position i maps straight back to KEEP_MESSAGE_HISTORY[i]. For example, position 2
	 * gives -2, shown as "All".
	 */
	private void showHistoryChoiceDialog() {
		final String[] historyArray = new String[KEEP_MESSAGE_HISTORY.length];
		int k = 0;
		for (int key : KEEP_MESSAGE_HISTORY) {
			historyArray[k] = formatHistoryDisplay(key);
			k++;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.hint_keep_message_history);
		builder.setItems(historyArray, new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int item) {
	    	final int historyValue = KEEP_MESSAGE_HISTORY[item];
	    	mMessageHistoryText.setText(formatHistoryDisplay(historyValue));
	    	mConfigDao.setKeepMessageHistory(historyValue);
	    }
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Same pattern for the recent count, with labels "5", "15" and "30" in SHOW_RECENT order.
	 */
	private void showRecentChoiceDialog() {
		final String[] recentArray = new String[SHOW_RECENT.length];
		int k = 0;
		for (int key : SHOW_RECENT) {
			recentArray[k] = key + "";
			k++;
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.hint_show_recent);
		builder.setItems(recentArray, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				final int value = SHOW_RECENT[item];
				mShowRecentText.setText(value + "");
				mConfigDao.setShowRecentNumber(value);
				// Runs only after the new count has been saved to ConfigDao.
				RecentDao rd = new RecentDao(SettingActivity.this);
				rd.checkIfOutOfSetting(0);
			}
		});
		AlertDialog alert = builder.create();
		alert.show();
	}

}
