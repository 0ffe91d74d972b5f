/*
 * Plays incoming voice recordings automatically while an activity built on this class is in the
 * foreground. A receiver, registered only between onResume and onPause, looks up the record id
 * from each broadcast, queues voice messages and wakes a background thread. That thread takes
 * queued models one at a time while holding the player's lock, and hands each to autoPlay.
 * autoPlay plays a start ping, then the recording, then an end ping, and only then marks the
 * record read, saves it and broadcasts a UI refresh. Pausing or disabling auto-play clears the
 * queue and stops all sound, and onDestroy ends the thread's loop.
 */
package com.telratia.itzme.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioTrack;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.telratia.itzme.R;
import com.telratia.itzme.data.dao.ConfigDao;
import com.telratia.itzme.data.dao.RecordDao;
import com.telratia.itzme.data.model.RecordModel;
import com.telratia.itzme.service.Mp3Player;
import com.telratia.itzme.service.Mp3Recorder;
import com.facebook.Settings;

import java.util.ArrayList;
import java.util.List;

public class BaseActivity extends FragmentActivity {
    
    /**
     * Shared between the receiver on the main thread and the auto-play thread; every access locks
     * on the list itself.
     */
    private List<RecordModel> mWaitingList = new ArrayList<RecordModel>();
    
    /**
     * mRunning ends the thread's outer loop once onDestroy runs; mResume is true only between
     * onResume and onPause; mEnabled is set by setUIAutoPlayEnable.
     */
    private boolean mRunning = true, mResume = true, mEnabled = true;
    
    /**
     * Record currently being played. The thread sets it, and the end-ping callback clears it after
     * the record has been marked read.
     */
    protected RecordModel mAutoPlayModel;
    
    public static final String ACTION_AUTO_PLAY = "com.telratia.itzme.ACTION_AUTO_PLAY";
    
    public static final String EXTRA_RECORD_ID = "extra_record_id";
    
    public static Object sAutoPlayLock = new Object();
    
    /**
     * The thread waits on its own monitor when it has nothing to play, and notifyToAutoPlay and
     * onDestroy wake it by notifying that same Thread object.
     */
    private Thread mAutoPlayThread = new Thread() {
        @Override
        public void run() {
            while (mRunning) {
                // Stops when the queue is empty or auto-play has been disabled, then falls through
                // to the wait below.
                while (mWaitingList.size() > 0 && mEnabled) {
                    // Locks are always taken player first, then list, so this thread and the pause
                    // and stop paths cannot hold them in opposite order.
                    synchronized (Mp3Player.getInstance()) {
                        synchronized (mWaitingList) {
                         // 有新声音
                            int size = mWaitingList.size();
                            if (size > 0) {
                                // The model is removed even when paused, so a record dequeued
                                // after onPause is dropped rather than played later.
                                mAutoPlayModel = mWaitingList.remove(0);
                                if (mAutoPlayModel != null && mResume) {
                                    autoPlay();
                                }
                            }
                        }
                    }
                }
                // Inside the anonymous Thread, this is the thread object, which is the same
                // monitor that notifyToAutoPlay and onDestroy notify.
                synchronized (this) {
                    try {
                        // 没有新声音
                        this.wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    };
    
    private BroadcastReceiver mAutoPlayReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra passes -1 as the id.
            RecordModel model = RecordDao.getInstance().getRecordById(intent.getLongExtra(EXTRA_RECORD_ID, -1));
            // Only recordings are played; a text or an image stays for the user to open.
            if (model != null && model.mMessageType == RecordModel.MESSAGE_TYPE_VOICE) {
                synchronized (mWaitingList) {
                    mWaitingList.add(model);
                }
                notifyToAutoPlay();
            }
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Started once per activity instance, because a Thread cannot be started a second time.
        mAutoPlayThread.start();
    }
    
    @Override
    protected void onResume() {
        mResume = true;
        ConfigDao.getInstance().setAppUIShowing(true);
        Settings.publishInstallAsync(this, getResources().getString(R.string.FBID));
        // Registered here and unregistered in onPause, so records are queued only while the
        // activity is in the foreground.
        registerReceiver(mAutoPlayReceiver, new IntentFilter(ACTION_AUTO_PLAY));
        
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        ConfigDao.getInstance().setAppUIShowing(false);
        mResume = false;
        synchronized (mWaitingList) {
            // Entries queued before the pause are discarded so they do not play when the activity
            // comes back.
            mWaitingList.clear();
        }
        Mp3Player.getInstance().stopAll();
        unregisterReceiver(mAutoPlayReceiver);
        
        super.onPause();
    }
    
    /**
     * Disabling also empties the queue and stops sound. Re-enabling only sets the flag; the thread
     * resumes on the next notifyToAutoPlay.
     */
    public void setUIAutoPlayEnable(boolean enable) {
        mEnabled = enable;
        
        if (!enable) {
            synchronized (mWaitingList) {
                mWaitingList.clear();
            }
            Mp3Player.getInstance().stopAll();
        }
    }
    
    public void notifyToAutoPlay() {
        synchronized (mAutoPlayThread) {
            mAutoPlayThread.notify();
        }
    }
    
    public void stopUIAutoPlaying() {
        synchronized (mWaitingList) {
            mWaitingList.clear();
        }
        Mp3Player.getInstance().stopAll();
    }
    
    @Override
    protected void onDestroy() {
        // The flag is set before the notify, so the woken thread sees false and leaves its outer
        // loop.
        mRunning = false;
        synchronized (mAutoPlayThread) {
            mAutoPlayThread.notify();
        }
        super.onDestroy();
    }
    
    /**
     * Each step starts from the previous sound's onFinish: start ping, then the recording, then
     * the end ping, then the record is marked read.
     */
    private void autoPlay() {
        Mp3Player.getInstance().playSound(R.raw.start_incoming_ping, new Mp3Recorder.OnAudioListener() {
            
            @Override
            public void onStart(Object audioMode, AudioTrack track) {}
            
            @Override
            public void onFinish(Object audioMode, AudioTrack track) {
                Mp3Recorder.OnAudioListener listener = new Mp3Recorder.OnAudioListener() {
                    @Override
                    public void onStart(Object audioMode, AudioTrack track) {
                        onPlayStart(audioMode, track);
                    }
                    
                    @Override
                    public void onFinish(Object audioMode, AudioTrack track) {
                        onPlayFinish(audioMode, track);
                        // 播声音已经完成
                        Mp3Player.getInstance().playSound(R.raw.end_incoming_ping, new Mp3Recorder.OnAudioListener() {
                            @Override
                            public void onStart(Object audioMode, AudioTrack track) {}
                            
                            @Override
                            public void onFinish(Object audioMode, AudioTrack track) {
                                // Relies on mAutoPlayModel still holding the record that the
                                // thread dequeued for this run.
                                mAutoPlayModel.mHadRead = true;
                                // 更新录制数据
                                RecordDao.getInstance().update(mAutoPlayModel);
                                
                                // 发送广播消息，以刷新UI状态
                                Intent intent = new Intent("com.telratia.itzme.ACTION_REFRESH_UI");
                                sendBroadcast(intent);
                                
                                mAutoPlayModel = null;
                            }
                        });
                    }
                };
                // Plays the recording from its local file path; the subclass hooks fire from this
                // listener's callbacks.
                Mp3Player.getInstance().playRecord(mAutoPlayModel.mLocaleUrl, mAutoPlayModel, listener);
            }
        });
    }
    
    /**
     * Empty hooks that subclasses override to react when a queued recording starts or finishes.
     */
    protected void onPlayStart(Object audioMode, AudioTrack track) {}
    
    protected void onPlayFinish(Object audioMode, AudioTrack track) {}
    
    public RecordModel getUIAutoPlayingRecord() {
        return mAutoPlayModel;
    }
}
