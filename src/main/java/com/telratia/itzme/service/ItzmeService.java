/*
 * Runs push and heartbeat work one intent at a time on the IntentService worker thread while a
 * static partial wake lock keeps the device awake. runIntentInService acquires the lock that
 * onHandleIntent releases in its finally block. Registration intents store the push registration
 * id; push messages are checked for an update notice and stored as records; heartbeats fetch
 * records newer than the newest local one. The last two act only while a login user model exists,
 * and both may broadcast a UI refresh.
 */
package com.telratia.itzme.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import com.telratia.itzme.R;
import com.telratia.itzme.data.ItzmeSession;
import com.telratia.itzme.data.dao.ConfigDao;
import com.telratia.itzme.data.dao.RecordDao;
import com.telratia.itzme.data.model.RecordModel;
import com.telratia.itzme.data.store.PushStore;
import com.telratia.itzme.data.store.UpdateStore;
import com.telratia.itzme.util.NotificationHelper;
import com.telratia.itzme.util.ToastUtil;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ItzmeService extends IntentService {
	public static final String ACTION_REGISTRATION_SUCCESSFULLY = "action_registration_successfully";
	public static final String ACTION_REGISTRATION_FAILURE = "action_registration_failure";
	private static PowerManager.WakeLock sWakeLock;
	private static final Object LOCK = ItzmeService.class;

	public ItzmeService() {
		super("itzmeService");
	}

	/**
	 * The lock is created once under LOCK and is not reference counted, so one release in
	 * onHandleIntent frees it however many intents acquired it.
	 */
	static void runIntentInService(Context context, Intent intent) {
		synchronized (LOCK) {
			if (sWakeLock == null) {
				PowerManager pm = ((PowerManager) context.getSystemService(
						Context.POWER_SERVICE));
				sWakeLock = pm.newWakeLock(
						PowerManager.PARTIAL_WAKE_LOCK,"itzme_wakelock");
				sWakeLock.setReferenceCounted(false);
			}
		}
		sWakeLock.acquire();
		intent.setClassName(context, ItzmeService.class.getName());
		context.startService(intent);
	}	
    
	@Override
    protected final void onHandleIntent(Intent intent) {
    	try {
        	String action = intent.getAction();
	        if (action.equals("com.google.android.c2dm.intent.REGISTRATION")) {
	            	handleRegistration(intent);
	        } else if (action.equals("com.google.android.c2dm.intent.RECEIVE")) {
	        	handleMessage(intent);
	        } else if (action.equals(ItzmeApplication.ACTION_HEART_BEAT)) {
	        	handleHeartbeat(intent);
	        }
    	} finally {
    		synchronized (LOCK) {
    			sWakeLock.release();
    		}
    	}
    }
    
    private void handleRegistration(Intent intent){
    	final String registrationId = intent.getStringExtra("registration_id");
		final String error = intent.getStringExtra("error");
		final String removed = intent.getStringExtra("unregistered");
		
		// A new id is saved and announced; failure is broadcast and toasted only when an error
		// arrives without an unregistered extra, so an unregistration alone sends nothing.
		if (registrationId != null) {
			ConfigDao.getInstance().setRegistrationId(registrationId);
		
			Intent broadcastIntent = new Intent(ACTION_REGISTRATION_SUCCESSFULLY);
			sendBroadcast(broadcastIntent);
			} else if (removed == null && error != null){
			Intent broadcastIntent = new Intent(ACTION_REGISTRATION_FAILURE);
			sendBroadcast(broadcastIntent);
			ToastUtil.ShowLongToast(ItzmeService.this,R.string.hint_register_failure);
		}
    }
    
    /**
     * Reads the push payload as JSON and shows a new-version notification only when version_code
     * is above the installed versionCode and package_name matches this package, so 12 against 11
     * notifies and 11 against 11 does not. A missing or non-boolean mandatory_download makes
     * getBoolean throw, which ends the check with no notification.
     */
    private void checkForUpdate(Context context,String result)
    {
       try
       {     
           JSONObject obj =  new JSONObject(result);
           int newestVersion = obj.optInt("version_code");
           obj.optString("version_name");
           String packageName = obj.optString("package_name");
           String message = obj.optString("message");
           obj.getBoolean("mandatory_download");
           
           
           PackageInfo pInfo = null;
           int appVersion = 0;
   		   try {
   			pInfo = context.getPackageManager().getPackageInfo(
   					context.getPackageName(), 0);
   			appVersion = pInfo.versionCode;
   		   	} catch (PackageManager.NameNotFoundException e) {
   		   		e.printStackTrace();
   		   	}
   		
               if(newestVersion > appVersion && packageName.equals(pInfo.packageName))
               {
            	   NotificationHelper.getInstance().showNewVersionAvailable(this, 
            			   getString(R.string.app_name), message, 1256);   
               }
         }
       catch(JSONException e)
       {
           e.printStackTrace();
       }
       catch (Exception e) {
           e.printStackTrace();
       }
    }
    
	private void handleMessage (Intent intent){
    	try {
    		if(FacebookSession.getLoginUserModel() != null){
    			checkForUpdate(this, intent.getStringExtra("message"));
				// The same message extra is also parsed into a record; the refresh broadcast is
				// sent even when parsing yields no record.
				RecordModel model = new PushStore().doPushAnalysis(intent.getStringExtra("message"));
				if(model != null){
					RecordDao.getInstance().insert(model);
				}
				sendBroadcast(new Intent("com.telratia.itzme.ACTION_REFRESH_UI"));
    		}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
    }
    
    private void handleHeartbeat(Intent intent) {
    	if(FacebookSession.getLoginUserModel() != null){
	    	// Run on this worker thread, so the wake lock is released only after the update ends.
	    	new Thread () { 
				@Override
				public void run() {
					// Asks ItzmeSession.update only for records after the newest locally stored
					// message time, and refreshes the UI only when at least one comes back.
					long localTime = RecordDao.getInstance().getLastMessageTime();
					try {
						String json = ItzmeSession.update(localTime);
						List<RecordModel> list = UpdateStore.getUnhearRecordList(
								json);
						if(list != null && list.size() > 0){
							RecordDao.getInstance().insert(list);
							ItzmeService.this.sendBroadcast(
									new Intent("com.telratia.itzme.ACTION_REFRESH_UI"));
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
			}}.run();
    	}  
    }
}
