/*
 * A lazily created singleton that posts status-bar notifications through the application context.
 * New-record notifications appear only while ConfigDao reports the app UI as hidden. Both record
 * variants use the same id, so a later one replaces an earlier one, and tapping either opens
 * MainActivity on its recent view. A separate method posts an update notice whose tap opens the
 * app's store page.
 */
package com.telratia.itzme.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;

import com.telratia.itzme.R;
import com.telratia.itzme.data.dao.ConfigDao;
import com.telratia.itzme.service.ItzmeApplication;
import com.telratia.itzme.ui.MainActivity;

public class NotificationHelper {

	/**
	 * Must stay declared above mNotificationManager: field initializers run in order, and that one
	 * reads mContext.
	 */
	private Context mContext = ItzmeApplication.getContext();
	
	public static final int NOTIFICATION_NEW_RECORD = 0;
	
	private static NotificationHelper mHelper;
	private NotificationManager mNotificationManager = (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
	
	private NotificationHelper() {
	}
	
	public void cancelNotification(int notifyID) {
		// The manager doubles as the lock that serializes notify and cancel calls made through
		// this helper.
		synchronized (mNotificationManager) {
			mNotificationManager.cancel(notifyID);
		}
	}
	
	public static NotificationHelper getInstance(){
		// The class lock makes the null check and creation atomic, so concurrent first calls get
		// one instance.
		synchronized (NotificationHelper.class) {
			if (mHelper == null){
				mHelper = new  NotificationHelper();
			}
		}
		return mHelper;
	}
	
	/**
	 * The mContext parameter hides the field, so the caller's context builds the notification and
	 * supplies the manager here.
	 */
	public void showNewVersionAvailable(Context mContext, String title, String msg, int mId) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				mContext).setSmallIcon(R.drawable.ic_launcher)
				.setContentText(msg).setContentTitle(title);

		Intent marketIntent = new Intent(Intent.ACTION_VIEW,
				Uri.parse("market://details?id=" + mContext.getPackageName()));
		marketIntent
				.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY
						| Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext,
				0, marketIntent, 0);

		mBuilder.setContentIntent(resultPendingIntent);
		NotificationManager mNotificationManager = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = mBuilder.getNotification();
		// FLAG_AUTO_CANCEL removes the notice when it is tapped.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		notification.flags |= Notification.FLAG_SHOW_LIGHTS;
		mNotificationManager.notify(mId, notification);
	}
	
	public void showNewRecordNotification(String message, String userID, int userType){
		
		// Nothing is posted while the app UI is showing.
		if (!ConfigDao.getInstance().isAppUIShowing()) {

			Notification notification = new Notification();
			notification.icon =R.drawable.notification;
			// FLAG_ONLY_ALERT_ONCE keeps the sound from replaying when a notification already
			// shown under this id is updated.
			notification.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
			notification.defaults |= Notification.DEFAULT_LIGHTS;
			notification.sound = Uri.parse("android.resource://" + mContext.getPackageName() + "/" + R.raw.alert);
			notification.tickerText = message;
			notification.when = System.currentTimeMillis();
			notification.number = 0;

			Intent intent = new Intent(mContext, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(MainActivity.EXTRA_TO_WHICH_VIEW, MainActivity.EXTRA_TO_RECENT_VIEW);
			// Request code and flags are both 0, so repeated calls with an equal intent reuse one
			// PendingIntent.
			PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);

			notification.setLatestEventInfo(mContext, mContext.getString(R.string.notify_title),
					message, pendingIntent);

			synchronized (mNotificationManager) {
				mNotificationManager.notify(NOTIFICATION_NEW_RECORD, notification);
			}
		}
	}
	
	public void showNewMoreRecordNotification(int messageNumber	) {
		if (!ConfigDao.getInstance().isAppUIShowing()) {
			final String number = String.valueOf(messageNumber);
			// For messageNumber 3, the text is "3", then a space, then the more_notify_message
			// string.
			final String msg = number +" "+ mContext.getString(R.string.more_notify_message);

			Notification noti = new Notification();
			noti.icon =R.drawable.notification;
			noti.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
			noti.defaults |= Notification.DEFAULT_LIGHTS;
			noti.sound = Uri.parse("android.resource://" + mContext.getPackageName() + "/" + R.raw.alert);
			noti.tickerText = msg;
			noti.when = System.currentTimeMillis();
			noti.number = 0;

			Intent intent = new Intent(mContext, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.putExtra(MainActivity.EXTRA_TO_WHICH_VIEW, MainActivity.EXTRA_TO_RECENT_VIEW);
			PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, intent, 0);
			noti.setLatestEventInfo(mContext, mContext.getString(R.string.notify_title), msg, pendingIntent);

			synchronized (mNotificationManager) {
				// Uses the same id as the single-record notice, so this one replaces it.
				mNotificationManager.notify(NOTIFICATION_NEW_RECORD, noti);
			}
		}
	}
}
