/*
 * Turns an invite request carried in an Intent into one of three flows: a text message to a phone
 * contact after a confirmation dialog, a Facebook app-request dialog for one friend, or
 * app-request dialogs for a list of friend ids sent in chunks. startInvite only picks the flow and
 * posts a message to mHandler, and the handler shows the dialogs later on its own thread.
 * Completed Facebook requests are logged through ItzmeSession on a new background thread.
 */
package com.telratia.itzme.service;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsManager;
import android.view.Window;

import com.telratia.itzme.R;
import com.telratia.itzme.data.ItzmeSession;
import com.telratia.itzme.data.model.LogModel;
import com.telratia.itzme.data.model.UserModel;
import com.facebook.android.Facebook;

import java.util.ArrayList;
import java.util.List;

public class InviteManager {
	public static final String EXTRA_INVITE_STRING = "extra_invite_string";
	public static final String EXTRA_INVITE_TYPE = "extra_invite_type";
	public static final String EXTRA_IMPORT_TYPE = "extra_import_type";
	private final int MSG_SHOW_INVITE_GROUP_DIALOG = 1;
	private final int MSG_SHOW_INVITE_FRIEND_DIALOG = 2;
	private final int MSG_SHOW_INVITE_PHONE_DIALOG = 3;
	private Activity mActivity;
	private Facebook mFacebook;
	
	public InviteManager (Activity activity) {
		mActivity = activity;
		mFacebook = FacebookSession.getFacebook();
	}
	
	/**
	 * Expects args to hold the contact name at index 0 and the phone number at index 1; a shorter
	 * list throws IndexOutOfBoundsException before any dialog is built. Nothing is sent unless the
	 * user taps Ok.
	 */
	private void showAlertDialog(final List<String> args) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
		final String name = args.get(0);
		final String number = args.get(1);
		alertDialogBuilder.setTitle("Do you wish to invite "+name+" to use Itzme?");
		alertDialogBuilder.setMessage("A text message will be sent to prompt your friend to download the app and view your message.")
		.setCancelable(false)
		.setPositiveButton("Ok",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				SmsManager smsManager = SmsManager.getDefault();
				smsManager.sendTextMessage(number
						, null, mActivity.getString(R.string.hint_invite_message), null, null);
				dialog.cancel();
			}
		}).setNegativeButton("Cancel",new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int id) {
				dialog.cancel();
			}
		});
		
		AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}
	
	/**
	 * Does nothing unless both the invite type and import type extras are present, since -1 is the
	 * default for a missing extra. The import type is checked first, so a phonebook contact gets
	 * the SMS flow whatever its user type.
	 */
	public void startInvite (Intent intent) {
		int userType = intent.getIntExtra(EXTRA_INVITE_TYPE, -1);
		int userImport = intent.getIntExtra(EXTRA_IMPORT_TYPE, -1);
		if(userType != -1 && userImport != -1){
			Message msg = mHandler.obtainMessage();
			// import type 11: phone contact, invited by text message
			if(userImport == UserModel.USER_IMPORT_PHONEBOOK){
				msg.what = MSG_SHOW_INVITE_PHONE_DIALOG;
				msg.obj = intent.getStringArrayListExtra(EXTRA_INVITE_STRING);
			} else if(userType == UserModel.USER_TYPE_FRIEND){
				msg.what = MSG_SHOW_INVITE_FRIEND_DIALOG;
				msg.obj = intent.getStringExtra(EXTRA_INVITE_STRING);
			} else {
				msg.what = MSG_SHOW_INVITE_GROUP_DIALOG;
				msg.obj = intent.getStringArrayListExtra(EXTRA_INVITE_STRING);
			}
			mHandler.sendMessage(msg);
		}
	}
	
	private void inviteFriends (final String inviteString) {
		try {
			Bundle params = new Bundle();
			params.putString("message", mActivity.getString(R.string.hint_invite_message));
			// The whole invite string is both the request recipient and, below, the single log
			// target.
			params.putString("to", inviteString);
			mFacebook.dialog(mActivity, "apprequests", params, new DefaultDialogListener(){

				@Override
				public void onComplete(Bundle values) {
					// Logging runs on a new thread so ItzmeSession.log does not run on the dialog
					// callback's thread; a failure is only printed.
					new Thread () {
						@Override
						public void run() {
							LogModel log = new LogModel();
							log.mActivity = "upload";
							log.mFromID = FacebookSession.getLoginUserModel().mUserID;
							log.mTarget = inviteString;
							try{
								ItzmeSession.log(log);
							}catch(Exception e){
								e.printStackTrace();
							}
						}}.start();
				}});
		} catch (Exception e) {
		}
	}
	
	/**
	 * Splits the ids into comma-separated chunks of at most 50 and opens one app-request dialog
	 * per chunk. Traced with 120 ids: indexes 0 to 49 are appended, at index 50 the full chunk is
	 * flushed and a new one starts with that id, the same happens at index 100, and the last index
	 * closes a chunk of 20, giving 50, 50 and 20. An empty list yields no dialog.
	 */
	private void inviteGroupFriends (final List<String> inviteString){
		try {
			int MAX_TO_SEND_ONCE = 50 ;
			int count = 0;
			
			List<String> newList = new ArrayList<String>();
			StringBuilder sb = new StringBuilder();
			int size = inviteString.size();
			// split the ids into comma separated chunks of at most MAX_TO_SEND_ONCE
			for(int i  = 0 ; i < size ; i++){
				if(count < MAX_TO_SEND_ONCE && i != size-1){
					sb.append(inviteString.get(i)).append(",");
				}else if(i == size - 1){
					if (count == MAX_TO_SEND_ONCE) {
						// a full chunk goes first; the last id makes one of its own
						newList.add(sb.deleteCharAt(sb.length() - 1).toString());
						sb = new StringBuilder();
					}
					sb.append(inviteString.get(i)).append(",");
					
					if (sb.length() > 0) {
						sb.deleteCharAt(sb.length() - 1);
					}
					
					newList.add(sb.toString());
				}else{
					// Reached when a chunk is full and the current id is not the last: the chunk
					// is flushed without its trailing comma, and the current id starts the next
					// one with count reset, so the increment below makes it 1.
					if (sb.length() > 0) {
						sb.deleteCharAt(sb.length() - 1);
					}
					
					newList.add(sb.toString());
					sb = new StringBuilder();
					sb.append(inviteString.get(i)).append(",");
					count = 0;
				}
				count++;
			}
			
			
			for(String item:newList){
				Bundle params = new Bundle();
				params.putString("message", mActivity.getString(R.string.hint_invite_message));
				params.putString("to",item);
				params.putString("app_id", "YOUR_FACEBOOK_APP_ID");
				
				
				mFacebook.dialog(mActivity, "apprequests", params, new DefaultDialogListener(){

					@Override
					public void onComplete(final Bundle bundle) {
						new Thread () {
							@Override
							public void run() {
								// Logs each comma-separated id reported in the result bundle's to
								// value as its own entry; a null bundle or missing value logs
								// nothing.
								if(bundle != null){
									String invite = bundle.getString("to");
									
									if(invite != null){
										String[] inviteArray = invite.split(",");
										for(String userID:inviteArray){
											LogModel log = new LogModel();
											log.mActivity = "upload";
											log.mFromID = FacebookSession.getLoginUserModel().mUserID;
											log.mTarget = userID;
											try{
												ItzmeSession.log(log);
											}catch(Exception e){
												e.printStackTrace();
											}
										}
									}
								}
							}}.start();
					
					}});
				
			}
		} catch (Exception e) {
		}
	}
	
	private void showWarningDialog (final List<String> inviteString) {
		// The confirmation is asked only for a list of 50 or more ids; a shorter list is invited
		// at once.
		if(inviteString != null && inviteString.size() >= 50){
			AlertDialog dialog = new AlertDialog.Builder(mActivity).create();
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setButton(mActivity.getString(R.string.yes), new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					inviteGroupFriends(inviteString);
				}});
			dialog.setButton2(mActivity.getString(R.string.no), new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}});
			// The format argument is the list size, so the prompt shows how many friends will be
			// invited.
			dialog.setMessage(String.format(mActivity.getString(R.string.hint_invite_fifty_more),inviteString.size()));
			dialog.show();
		} else if (inviteString != null) {
			inviteGroupFriends(inviteString);
		}
	}
	
	/**
	 * Created with the no-argument constructor when the manager is built, so it is bound to the
	 * Looper of the constructing thread, and the dialogs are shown there.
	 */
	private Handler mHandler = new Handler(){
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_SHOW_INVITE_FRIEND_DIALOG:
				inviteFriends((String)msg.obj);
				break;
			case MSG_SHOW_INVITE_GROUP_DIALOG:
				showWarningDialog((List<String>)msg.obj);
				break;
			case MSG_SHOW_INVITE_PHONE_DIALOG:
				showAlertDialog((List<String>)msg.obj);
				break;
			}
		}
		
	};
}
