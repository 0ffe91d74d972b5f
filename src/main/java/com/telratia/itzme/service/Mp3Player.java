/*
 * Singleton that plays one audio clip at a time, from a path or a raw resource, and reports start
 * and finish to an optional listener. Every play call first stops and releases the current player,
 * which fires the previous listener's onFinish, so at most one MediaPlayer is alive.
 */
package com.telratia.itzme.service;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;

public class Mp3Player
{
	private static Mp3Player mPlayer = null;
	
	private MediaPlayer mMediaPlayer = null;
	private Mp3Recorder.OnAudioListener mOnAudioListener = null;
	private Object mObject = null;
	
	
	public static Mp3Player getInstance(){
		synchronized (Mp3Player.class) {
			if(mPlayer == null){
				mPlayer = new Mp3Player();
			}
		}
		
		return mPlayer;
	}
	
	/**
	 * Called both when a new clip replaces the current one and from the completion listener, so
	 * the finish is reported either way.
	 */
	private void checkPlaying() {
		if (mMediaPlayer != null) {
			mMediaPlayer.stop();
			mMediaPlayer.release();
			mMediaPlayer = null;
			
			callback(mObject);
		}
	}
	
	public void stopAll(){
		synchronized (Mp3Player.class) {
			checkPlaying();
		}
	}
	
	public void playRecord(String path, Object obj, Mp3Recorder.OnAudioListener onAudioListener){
		synchronized(Mp3Player.class){
			checkPlaying();
			mMediaPlayer = MediaPlayer.create(ItzmeApplication.getContext(), Uri.parse(path));
			mOnAudioListener = onAudioListener;
			mObject = obj;
			// start
			callbackBefore(mObject);
			play(onAudioListener);
		}
	}
	
	public void playSound(int raw, Mp3Recorder.OnAudioListener onAudioListener)
	{
		synchronized (Mp3Player.class) {
			checkPlaying();
	    	
			mMediaPlayer = MediaPlayer.create(ItzmeApplication.getContext(), raw);
			mOnAudioListener = onAudioListener;
			callbackBefore(null);
			play(onAudioListener);
		}
	}
	
	public void playSound(int raw) {
		synchronized (Mp3Player.class) {
			checkPlaying();
	    	
			mMediaPlayer = MediaPlayer.create(ItzmeApplication.getContext(), raw);
			callbackBefore(null);
			play(null);
		}
	}

	private void play(Mp3Recorder.OnAudioListener onAudioListener) {
		synchronized (Mp3Player.class) {
			// MediaPlayer.create returns null when the clip cannot be opened; the listener then
			// gets onFinish straight after onStart.
			if (mMediaPlayer == null) {
				callback(mObject);
			} else {
				mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
					@Override
					public void onCompletion(MediaPlayer mp) {
						synchronized (mMediaPlayer) {
							checkPlaying();
						}
					}});
				mMediaPlayer.start();
			}
		}
	}
	
	/**
	 * Clears the listener and object before calling onFinish, so each listener is told of the
	 * finish at most once.
	 */
	private void callback(Object obj) {
		if (mOnAudioListener != null) {
			Mp3Recorder.OnAudioListener listener = mOnAudioListener;
			mOnAudioListener = null;
			mObject = null;
			listener.onFinish(obj, null);
		}
	}
	
	private void callbackBefore(Object obj) {
		if (mOnAudioListener != null) {
			mOnAudioListener.onStart(obj, null);
		}
	}
}
