/*
 * Uploads stored records that are not yet marked uploaded and reports each outcome to the UI and
 * to analytics. Creating the service, or any start-upload broadcast, posts a message whose handler
 * starts a worker thread that runs one pass over the records under the class lock. Each record is
 * marked uploading, sent through the session call for its message type, and its JSON reply is
 * checked by the group or friend path. Success marks the record done, any exception hands it to
 * its own retry thread, and invite replies become an invite broadcast.
 */
package com.telratia.itzme.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.telratia.itzme.data.ItzmeSession;
import com.telratia.itzme.data.dao.FriendDao;
import com.telratia.itzme.data.dao.RecordDao;
import com.telratia.itzme.data.model.RecordModel;
import com.telratia.itzme.data.model.UserModel;
import com.telratia.itzme.util.AnalyticTracker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UploadService extends Service{
	
	public static final String ACTION_START_TO_UPLOAD
			= "com.telratia.itzme.ACTION_START_TO_UPLOAD";
	
	public static final String ACTION_INVITE
	= "com.telratia.itzme.ACTION_INVITE";
	
	private static final String RESULT_SUCCESS = "success";
	private static final String RESULT_INVITE = "invite";

	/**
	 * Matched against the start of the whole lowercased reply, not the result field, so it holds
	 * only when invite is the reply's first key.
	 */
	private static final String RESULT_GROUP_INVITE = "{\"invite\":";

	private RecordDao mRecordDao;
	/**
	 * Replaced by the DAO's list at the start of each pass, not appended to.
	 */
	private List<RecordModel> mUploadList = new ArrayList<RecordModel>();
	public static Object mUploadLock = new Object();
	private final int MSG_UPLOAD = 0;
	
	private Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case MSG_UPLOAD:
					// The lock is held only while the thread is started. Every message starts its
					// own uploadRecords pass; the passes take the class lock, so one runs at a time.
					synchronized (mUploadLock) {
						new Thread(){
							public void run() {
								synchronized (UploadService.class) {
									uploadRecords();
								}
							};
						}.start();;
					}
				default:
					break;
			}		
		}
		
	};
	
	/**
	 * Each broadcast posts its own message, so a burst of broadcasts queues as many passes, which
	 * then run one after another.
	 */
	private BroadcastReceiver mUploadReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			mHandler.sendEmptyMessage(MSG_UPLOAD);
		}
		
	};
	
    @Override
    public void onCreate() {
        super.onCreate();
        
        this.mRecordDao = RecordDao.getInstance();
        
        IntentFilter uploadFilter = new IntentFilter();
        uploadFilter.addAction(UploadService.ACTION_START_TO_UPLOAD);
        
    	registerReceiver(mUploadReceiver, uploadFilter);
    	
    	// Runs a first pass at once, so records left unuploaded earlier are sent without waiting
    	// for a broadcast.
    	mHandler.sendEmptyMessage(MSG_UPLOAD);
	}
    
    /* (non-Javadoc)
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
    	unregisterReceiver(mUploadReceiver);
    	
    	super.onDestroy();
    }

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	private void uploadRecords() {
		startTime = System.currentTimeMillis();

    	mUploadList = mRecordDao.getUnuploadRecords();
    	
    	for(RecordModel recordModel : mUploadList) {
    		try {
    			// The uploading state is stored and the UI told before the network call, so the
    			// list shows progress while the call blocks.
    			recordModel.mState = RecordModel.STATE_UPLOADING;
    			mRecordDao.update(recordModel);
    			sendBroadcast(new Intent("com.telratia.itzme.ACTION_REFRESH_UI"));
    			uploadOneRecord(recordModel);
    		} catch (Exception e) {
    			e.printStackTrace();
    			
    			// Each failing record gets its own retry thread, so the pass moves on to the next
    			// record at once.
    			new UploadRetryThread(recordModel).start();
    		}
    	}
	}


	/**
	 * Waits 30 seconds, then 5, 10, 20, 40 and 80 minutes before its attempts, as set in
	 * RetryThread. An attempt that throws just moves on to the next delay, and after the sixth
	 * attempt the record is marked failed.
	 */
	class UploadRetryThread extends RetryThread {
		public UploadRetryThread(RecordModel record) {
			super(record);
			setPriority(3);
		}
	
		@Override
		protected boolean isRetryAgain(RecordModel recordModel) {
			// An attempt counts as done only once onUploadSuccess has set the uploaded flag.
			return !recordModel.mHadUpload;
		}
	
		@Override
		protected void onRetryStart(int retryIndex, RecordModel retryModel)
				throws Exception {
			uploadOneRecord(retryModel);
		}
	
		@Override
		protected void onRetrySuccess(RecordModel recordModel) {
			// uploadOneRecord has already called onUploadSuccess for this attempt.
		}
	
		@Override
		protected void onRetryFailure(RecordModel recordModel) {
			recordModel.mState = RecordModel.STATE_UPLOAD_FAILURE;
			// mRecordModel is the record this thread was made with, the same object RetryThread
			// passes in here.
			mRecordDao.update(mRecordModel);
			sendBroadcast(new Intent("com.telratia.itzme.ACTION_REFRESH_UI"));
		}
	}

	/**
	 * Set at the start of each pass and shared by all records, so for a retried record the time is
	 * measured from the latest pass, not from that record's own attempt.
	 */
	long startTime = 0;
	private void onUploadSuccess(RecordModel recordModel) {
		recordModel.mHadUpload = true;
		recordModel.mState = RecordModel.STATE_COMMON;
		mRecordDao.update(recordModel);
		sendBroadcast(new Intent("com.telratia.itzme.ACTION_REFRESH_UI"));
		
		// For example, a pass begun 4500 ms earlier reports 4, since integer division keeps whole
		// seconds.
		int duration = (int)(System.currentTimeMillis() - startTime);
		AnalyticTracker.trackEvent(this, "message events", isGroupRecord(recordModel) ? "group message sent" : "message sent", null);
		if (duration > 0)
			AnalyticTracker.trackEvent(this, "message events", "time to upload message", Integer.toString(duration / 1000));
	}

	/**
	 * Any exception from the session call or the reply check propagates, and both callers treat it
	 * as a failed attempt.
	 */
	private void uploadOneRecord(RecordModel recordModel)
			throws Exception {
		String result = "";
		if(recordModel.mMessageType == RecordModel.MESSAGE_TYPE_VOICE) {
			result = ItzmeSession.uploadVoice(recordModel);
		}
		else if(recordModel.mMessageType == RecordModel.MESSAGE_TYPE_TEXT){
			result = ItzmeSession.uploadText(recordModel);
		}
		else if(recordModel.mMessageType == RecordModel.MESSAGE_TYPE_IMAGE){
			result = ItzmeSession.uploadImage(recordModel);
		}
		
		// A record with a group ID takes the group path whether or not it also has a friend ID.
		if(isGroupRecord(recordModel)) {
			uploadedGroupRecord(result, recordModel);
		}
		else {
			uploadedFriendRecord(result, recordModel);
		}
	}

	/**
	 * Judge the current record is group message or not.
	 * @param recordModel
	 * @return
	 */
	private boolean isGroupRecord(RecordModel recordModel) {
		return recordModel.mToGroupID != null;
	}

	/**
	 * After upload voice and text
	 * @param result
	 * @param recordModel
	 * @throws Exception
	 */
	private void uploadedGroupRecord(String result,
			RecordModel recordModel) throws Exception {
		JSONObject obj = new JSONObject(result);
		if(obj != null) {
			String resultString = obj.optString("result");

			// Either reply counts as delivered, compared without regard to case.
			if(resultString.toLowerCase().equals(RESULT_INVITE)
				|| resultString.toLowerCase().equals(RESULT_SUCCESS)) {
				
				onUploadSuccess(recordModel);
				
				if(result.toLowerCase().startsWith(RESULT_GROUP_INVITE)) {
					ArrayList<String> inviteArrayList = new ArrayList<String>();
					
					// The invite list is read from a fresh parse of the reply, and only IDs
					// already in FriendDao are kept, so the broadcast list can be empty.
					JSONArray inviteArray = new JSONObject(result).optJSONArray(RESULT_INVITE);
					for(int i = 0, j = inviteArray.length(); i < j; ++ i) {
						String fromInvietFriendID = inviteArray.optString(i);
						if (FriendDao.getInstance().hadFriend(fromInvietFriendID)) {
							inviteArrayList.add(fromInvietFriendID);
						}
					}
					Intent inviteIntent = new Intent(ACTION_INVITE);
					inviteIntent.putStringArrayListExtra("extra_invite_string", inviteArrayList);
					inviteIntent.putExtra("extra_invite_type", UserModel.USER_TYPE_GROUP);
					inviteIntent.putExtra("extra_import_type", recordModel.mImportType);
					sendBroadcast(inviteIntent);
				}
			}
			else {
				//failure.
				throw new Exception("upload record of groups failure!");
			}
		}
	}

	/**
	 * After upload voice,text, and image
	 * @param result
	 * @param recordModel
	 * @throws Exception
	 */
	private void uploadedFriendRecord(String result,
			final RecordModel recordModel) throws Exception {
		JSONObject obj = new JSONObject(result);
		if(obj != null) {
			String resultString = obj.optString("result");
			
			if(resultString.toLowerCase().equals(RESULT_INVITE) || resultString.toLowerCase().equals(RESULT_SUCCESS)) {

				onUploadSuccess(recordModel);
				
				// Only an invite reply, not a plain success, leads to an invite broadcast for the
				// single recipient.
				if(resultString.toLowerCase().equals(RESULT_INVITE)) {
					Intent inviteIntent = new Intent(ACTION_INVITE);
					inviteIntent.putExtra("extra_invite_string", recordModel.mToFriendID);
					inviteIntent.putExtra("extra_invite_type", UserModel.USER_TYPE_FRIEND);
					inviteIntent.putExtra("extra_import_type", recordModel.mImportType);
					
					// contacts imported from the phone are invited by name and number
					if(recordModel.mImportType == UserModel.USER_IMPORT_PHONEBOOK) {
						ArrayList<String> inviteArrayList = new ArrayList<String>();
						inviteArrayList.add(recordModel.mUserName);
						inviteArrayList.add(recordModel.mPhoneNumber);
						
						// Uses the same key as the friend ID above, so for phonebook contacts this
						// list replaces that single string.
						inviteIntent.putStringArrayListExtra("extra_invite_string", inviteArrayList);
					}
					
					sendBroadcast(inviteIntent);
				}
			}
			else {
				//failure.
				throw new Exception("upload record of friends failure!");
			}
		}
	}
}
