/*
 * Turns touch-downs on a LinearLayout into recording requests for the UserModel stored in the
 * view's tag. A down event asks the OnRecordListener to start. If the listener agrees, a 30-second
 * timeout message is queued, and when it fires onRecordStop runs with false. onRecordStop is
 * public, so the owner ends a recording itself. The timeout and mRecording change only when the
 * listener returns true.
 */
package com.telratia.itzme.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.telratia.itzme.data.model.UserModel;

/**
 * FUNCTIONAL description:
 * This class intended to work as a group view
 * - hard code recording time to limit in 30 second
 * - return event to registed UI via {@link RecordLinearLayout.OnRecordListener}
 *
 */
public class RecordLinearLayout extends LinearLayout implements View.OnTouchListener {

	/**
	 * Both callbacks return whether the layout should treat the start or stop as accepted; a false
	 * answer leaves mRecording and the timeout untouched.
	 */
	public interface OnRecordListener {
		public boolean onRecordStart(UserModel user);
		
		public boolean onRecordStop(UserModel user, boolean cancel);
	}

	private static final int MSG_TIMEOUT = 0;
	private final long mTimeOut = 30000L;
	
	private OnRecordListener mOnRecordListener;
	private boolean mRecording = false;
	private Object mLock = new Object();
	
	/**
	 * The no-argument Handler binds to the looper of the thread that builds the view, so the
	 * timeout callback runs on that thread.
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TIMEOUT:
				onRecordStop(RecordLinearLayout.this, false);
				break;
			}
		}

	};
	
	public RecordLinearLayout(Context context) {
		super(context);
	}

	public RecordLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		// Only this constructor registers the view as its own touch listener; the single-argument
		// one does not.
		setOnTouchListener(this);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			synchronized (mLock) {
				if (!mRecording) {
					onRecordStart(v);
					// Returns true whenever no recording is running, even if the listener
					// declined, so the down event is consumed.
					return true;
				}
			}
			break;
		default:
			break;
		}
		
		/** allow other touch event */
		return false;
	}

	private boolean isUsingClickMode(MotionEvent event) {
		return (event.getEventTime() - event.getDownTime()) < 700L;
	}
	
	private void onRecordStart(View v) {
		// getTag() must hold a UserModel or null, or the cast throws ClassCastException.
		if (null!=mOnRecordListener && mOnRecordListener.onRecordStart((UserModel)getTag())) {
			mHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, mTimeOut);
			mRecording = true;
		}
	}
	
	public void onRecordStop(View v, boolean movendUp) {
		if (null!=mOnRecordListener && mOnRecordListener.onRecordStop((UserModel)getTag(), movendUp)) {
			mHandler.removeMessages(MSG_TIMEOUT);
			mRecording = false;
		}
	}

	public void setOnRecordListener(OnRecordListener onRecordListener) {
		mOnRecordListener = onRecordListener;
	}
	
}
