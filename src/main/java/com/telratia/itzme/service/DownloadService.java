/*
 * Background service that fetches the content of received records that are not yet downloaded. The
 * service start, every RecordDao change callback and every ACTION_START_TO_DOWNLOAD broadcast post
 * MSG_DOWNLOAD to the handler, and each message spawns a worker thread for one pass. Workers take
 * the class lock in turn. Each record is marked downloading, fetched by message type through
 * ItzmeSession, then marked common. A record that throws is handed to a DownloadRetryThread, whose
 * failure hook marks it failed. Every state change is followed by ACTION_REFRESH_UI, and a
 * finished pass ends with a notification about unread downloaded records.
 */
package com.telratia.itzme.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.telratia.itzme.data.ItzmeSession;
import com.telratia.itzme.data.dao.RecordDao;
import com.telratia.itzme.data.model.RecordModel;
import com.telratia.itzme.data.model.UserModel;
import com.telratia.itzme.util.AnalyticTracker;
import com.telratia.itzme.util.NotificationHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;

public class DownloadService extends Service {

    public static final String ACTION_REFRESH_UI            = "com.telratia.itzme.ACTION_REFRESH_UI";
    public static final String ACTION_DOWNLOAD_FAILURE      = "com.telratia.itzme.ACTION_DOWNLOAD_FAILURE";
    public static final String ACTION_START_TO_DOWNLOAD     = "com.telratia.itzme.ACTION_START_TO_DOWNLOAD";
    

    /**
     * Replaced at the start of each pass with the DAO's current undownloaded records.
     */
    private List<RecordModel>  mDownloadList                = new ArrayList<RecordModel>();
    private RecordDao          mRecordDao;
    private static Object      mDownloadLock                = new Object();
    private final int          MSG_DOWNLOAD                 = 1;
    /**
     * Set by the loop before each record and read by onDownloadSuccess. Retries do not reset it,
     * so a retry's elapsed time counts from the latest start the loop recorded.
     */
    long startTime = 0;
    /**
     * The no-argument Handler binds to the Looper of the thread that builds the service, which is
     * the main thread. download() therefore runs there, and only the thread it starts does network
     * work.
     */
    private Handler          mHandler                     = new Handler() {

                                                                 @Override
                                                                 public void handleMessage(
                                                                     Message msg) {
                                                                     switch (msg.what) {
                                                                     case MSG_DOWNLOAD:
                                                                         download();
                                                                         break;

                                                                     default:
                                                                         break;
                                                                     }
                                                                 }
                                                             };

    @Override
    public void onCreate() {
        super.onCreate();

        mRecordDao = RecordDao.getInstance();
        // Any record change triggers another pass, so new incoming records get fetched without an
        // explicit broadcast.
        mRecordDao.setOnRecordChangedListener(new OnRecordChangedListener() {

            @Override
            public void onChanged() {
                mHandler.sendEmptyMessage(MSG_DOWNLOAD);
            }
        });
        // Runs one pass right away so that records left undownloaded before the service started
        // are picked up.
        mHandler.sendEmptyMessage(MSG_DOWNLOAD);
        
        registerReceiver(mDownloadReceiver, new IntentFilter(ACTION_START_TO_DOWNLOAD));
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Detaching the listener stops record changes from posting to this destroyed service's
        // handler. The unregister below pairs with the registerReceiver in onCreate.
        mRecordDao.setOnRecordChangedListener(null);
        unregisterReceiver(mDownloadReceiver);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is only started.
        return null;
    }

    /**
     * The lock covers only creating and starting the thread, and each MSG_DOWNLOAD starts a new
     * thread running startToDownload. The threads take the class lock, so one runs at a time and
     * fetches only the records that the runs before it left.
     */
    private void download() {
        synchronized (mDownloadLock) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    synchronized (DownloadService.class) {
                        startToDownload();
                    }

                }
            };

            thread.start();

        }
    }
    
    private BroadcastReceiver mDownloadReceiver = new BroadcastReceiver() {
        
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent!=null&&intent.getAction().equals(ACTION_START_TO_DOWNLOAD)) {
                mHandler.sendEmptyMessage(MSG_DOWNLOAD);
            } 
        }
    };

    /**
     * Runs on a worker thread while holding the class lock. A record that throws does not stop the
     * loop: it goes to its own retry thread and the loop moves on without waiting. An empty or
     * null list returns early, so no notification is shown for that pass.
     */
    private void startToDownload() {
        mDownloadList = mRecordDao.getUndownloadRecords();
        if (mDownloadList == null || mDownloadList.size() == 0)
            return;

        for (RecordModel curModel : mDownloadList) {
        	
            startTime = System.currentTimeMillis();
            
            // Records without a message ID are skipped and left in whatever state they had.
            if (curModel.mMessageID == null || curModel.mMessageID.equals(""))
                continue;
            try {
                // 3: downloading
                curModel.mState = RecordModel.STATE_DOWNLOADING;
                // The downloading state is saved and announced before the network call, so the UI
                // can show progress while the fetch runs.
                mRecordDao.update(curModel);
                sendBroadcast(new Intent(ACTION_REFRESH_UI));
                
                downloadOneRecord(curModel);

                onDownloadSuccess(curModel);

            } catch (Exception ex) {
            	new DownloadRetryThread(curModel).start();
              
                continue;
            }
        }

        // Runs once per pass, after every record has either succeeded or been handed to a retry
        // thread.
        showNotification();

       
    }

	/**
	 * One unread downloaded record gets its own notification plus an auto-play broadcast carrying
	 * its ID. Several get a single summary, so three records lead to
	 * showNewMoreRecordNotification(3). A lone record with null or empty notify text shows
	 * nothing.
	 */
	private void showNotification() {
		  List<RecordModel> refreshList =  mRecordDao.getUnReadButDownloadRecords();
          if (refreshList == null || refreshList.size() == 0)
              return;
          if(refreshList.size()==1){
              RecordModel model = refreshList.get(0);
              if(model.mNotifyText == null||model.mNotifyText.equals(""))
            	  return;
              String id = model.mFromFriendID;
              // 0: from a friend, 1: from a group
              int type = UserModel.USER_TYPE_FRIEND;
              // A group ID takes priority over the friend ID, so a group message notifies under
              // the group.
              if(model.mFromGroupID!=null){
                  id = model.mFromGroupID;
                  type = UserModel.USER_TYPE_GROUP;
              }
              NotificationHelper.getInstance().showNewRecordNotification(model.mNotifyText, id, type);
              
              Intent intent = new Intent("com.telratia.itzme.ACTION_AUTO_PLAY");
              intent.putExtra("extra_record_id", model.mID);
              sendBroadcast(intent);
          }else {
	        	  NotificationHelper.getInstance().showNewMoreRecordNotification(refreshList.size());
	          }
         
	}

    public interface OnRecordChangedListener {
        public void onChanged();
    }

  
    /**
     * Supplies the hooks that RetryThread calls. Priority 3 is below Thread.NORM_PRIORITY, which
     * is 5, so retries yield to normal work.
     */
    class DownloadRetryThread extends RetryThread {

  
        public DownloadRetryThread(RecordModel model) {
            super(model);
            setPriority(3);
        }

        @Override
        protected boolean isRetryAgain(RecordModel curModel) {
            // Retrying continues while the flag is false. downloadOneRecord sets it only after a
            // fetch that did not throw.
            return !curModel.mHadDownload;
        }
        
        @Override
        protected void onRetryStart(int retryIndex, RecordModel curModel)
                throws Exception {
            downloadOneRecord(curModel);
        }

        @Override
        protected void onRetryFailure(RecordModel curModel) {
            // 4: download failed
            curModel.mState = RecordModel.STATE_DOWNLOAD_FAILURE;
            mRecordDao.update(curModel);
            sendBroadcast(new Intent(ACTION_REFRESH_UI));
        }

        @Override
        protected void onRetrySuccess(RecordModel curModel) {
            onDownloadSuccess(curModel);
        }
    }
    
    /**
     * A voice download that returns an empty path throws, which sends the record to a retry. A
     * null path throws NullPointerException on the check, with the same effect. Text is stored as
     * returned. An empty image path leaves mImageUri unchanged but still counts as downloaded, as
     * do unmatched types, for which nothing is fetched.
     */
    private void downloadOneRecord(RecordModel curModel) throws Exception {
        // message types: 0 voice, 1 text, 2 image
        if (curModel.mMessageType == RecordModel.MESSAGE_TYPE_VOICE) {
        	String voiceLocalUrl =  ItzmeSession.downloadVoice(curModel);
            if (voiceLocalUrl.equalsIgnoreCase("")) {
                throw new Exception("download Voice Failed");
            } else {
                curModel.mLocaleUrl = voiceLocalUrl;
               
            }
        } else if (curModel.mMessageType == RecordModel.MESSAGE_TYPE_TEXT) {
            String textMessage =  ItzmeSession.downloadText(curModel);
           
            curModel.mTextMessage = textMessage;
        }  else if (curModel.mMessageType == RecordModel.MESSAGE_TYPE_IMAGE) {
        	String imageLocalUrl =  ItzmeSession.downloadImage(curModel);
            if (!imageLocalUrl.equalsIgnoreCase("")) {
                curModel.mImageUri = imageLocalUrl;
            }
        }
        
        
        // Reached only when no branch threw; this is the flag that isRetryAgain checks.
        curModel.mHadDownload = true;
    }

    /**
     * Shared by the first attempt and by retry successes. It resets the state, saves it, refreshes
     * the UI and reports elapsed time in whole seconds. For example, 2500 ms is reported as "2"
     * and 800 ms as "0".
     */
    private void onDownloadSuccess(RecordModel model) {
        // 0: normal
        model.mState = RecordModel.STATE_COMMON;
        mRecordDao.update(model);
        sendBroadcast(new Intent(ACTION_REFRESH_UI));
       
       int timeSpend = (int) (System.currentTimeMillis()-startTime);
        if(timeSpend>0)
        	AnalyticTracker.trackEvent(DownloadService.this,
                "message events", "time to download message", Integer.toString(timeSpend/1000));
    }

    /**
     * Copies the response body to RECORD_PATH plus the message ID plus ".mp3" and returns that
     * path. It returns null when external storage is not mounted, because localPath is never set,
     * and null on any exception or OutOfMemoryError.
     */
    private String downloadFromNetwork(RecordModel model, HttpResponse response) {
        String localPath = null;
        BufferedInputStream inputStream = null;
        FileOutputStream outputStream = null;

        try {
            inputStream = new BufferedInputStream(response.getEntity()
                .getContent(), 0x2000);
            if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
                localPath = Mp3Recorder.RECORD_PATH + model.mMessageID
                            + ".mp3";
                outputStream = new FileOutputStream(new File(localPath));
                int readLen = 1024;
                byte[] data = new byte[readLen];
                int count;

                while ((count = inputStream.read(data, 0, readLen)) != -1
                       && readLen > 0) {
                    outputStream.write(data, 0, count);
                    outputStream.flush();
                }
            }
        }

        catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        catch (OutOfMemoryError e) {
            // Asks for a collection before returning null, so the allocation failure does not
            // propagate to the caller.
            System.gc();
            e.printStackTrace();
            return null;
        }

        finally {
            // The output is closed first. Closing the buffered input also closes the response
            // stream it wraps.
            try {
                if (outputStream != null)
                    outputStream.close();
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
                // closing errors are ignored
            }
        }

        return localPath;
    }
    
    
    /**
     * Works like downloadFromNetwork but reads from a given stream and writes a ".png" file. The
     * caller's stream is closed here too, through the BufferedInputStream wrapper.
     */
    private String downloadImageFromNetwork(RecordModel model, InputStream inputStr) {
        String localPath = null;
        BufferedInputStream inputStream = null;
        FileOutputStream outputStream = null;

        try {
            inputStream = new BufferedInputStream(inputStr, 0x2000);
            if (Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
                localPath = Mp3Recorder.RECORD_PATH + model.mMessageID
                            + ".png";
                File file = new File(localPath);
                outputStream = new FileOutputStream(file);
                int readLen = 1024;
                byte[] data = new byte[readLen];
                int count;

                while ((count = inputStream.read(data, 0, readLen)) != -1
                       && readLen > 0) {
                    outputStream.write(data, 0, count);
                    outputStream.flush();
                }
            }
        }

        catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

        catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        catch (OutOfMemoryError e) {
            System.gc();
            e.printStackTrace();
            return null;
        }

        finally {
            try {
                if (outputStream != null)
                    outputStream.close();
                if (inputStream != null)
                    inputStream.close();
            } catch (IOException e) {
                // closing errors are ignored
            }
        }

        return localPath;
    }

}
