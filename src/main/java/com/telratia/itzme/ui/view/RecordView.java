/*
 * An image view that records on tap or on press-and-hold for the UserModel in its tag, using the
 * listener type from RecordLinearLayout. A down event starts a recording, or stops it if one is
 * running. An up, cancel or outside event stops it only when the press lasted 700 ms or more. A
 * started recording also queues a 10-second timeout that stops it. mRecording is set here on start
 * but is cleared only through setRecording.
 */
package com.telratia.itzme.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.telratia.itzme.R;
import com.telratia.itzme.data.model.UserModel;

public class RecordView extends ImageView implements View.OnTouchListener {

	private static final int MSG_TIMEOUT = 0;

	private final long mTimeOut = 10000L;

	private RecordLinearLayout.OnRecordListener mOnRecordListener;
	private boolean mRecording = false;
	private Object mLock = new Object();

	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_TIMEOUT:
				onRecordStop(RecordView.this, false);
				break;
			}
		}

	};

	public RecordView(Context context) {
		super(context);
	}

	public RecordView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
		setOnTouchListener(this);
	}

	public RecordView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			synchronized (mLock) {
				if (!mRecording) {
					onRecordStart(v);
				} else {
					onRecordStop(v, false);
				}
			}
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_OUTSIDE:
		case MotionEvent.ACTION_UP:
			synchronized (mLock) {
				// For a 1200 ms press, 1200 >= 700, so it counts as a hold and recording stops on
				// release; a 300 ms press counts as a tap and recording keeps going.
				if (mRecording && !isUsingClickMode(event)) {
					onRecordStop(v, false);
				}
			}
			break;
		}

		// Consumes every event, so the rest of the gesture keeps coming to this listener.
		return true;
	}
	
	public void setRecording(boolean record){
		mRecording = record;
	}
	
	private boolean isUsingClickMode(MotionEvent event) {
		return (event.getEventTime() - event.getDownTime()) < 700L;
	}

	private void initView(Context context) {
		setBackgroundColor(context.getResources().getColor(R.color.transparent));
	}

	private void onRecordStart(View v) {
		if (null != mOnRecordListener && mOnRecordListener.onRecordStart((UserModel) getTag()) && !mRecording) {
			mHandler.sendEmptyMessageDelayed(MSG_TIMEOUT, mTimeOut);
			mRecording = true;

		}
	}

	private void onRecordStop(View v, boolean movendUp) {
		// Cancels the timeout only if the listener accepts the stop and mRecording is still set.
		if (null != mOnRecordListener && mOnRecordListener.onRecordStop((UserModel) getTag(), movendUp) && mRecording) {
			mHandler.removeMessages(MSG_TIMEOUT);
		}
	}

	public void setOnRecordListener(RecordLinearLayout.OnRecordListener onRecordListener) {
		mOnRecordListener = onRecordListener;
	}

}
