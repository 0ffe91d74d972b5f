/*
 * A title-less dialog over a transparent window that shows a message from its arguments, an image
 * that callers can swap, and a 30-second countdown. newInstance stores the message under the
 * "message" key, and onActivityCreated reads it back before starting the timer. Instances must
 * therefore come from newInstance, or getArguments is null. The countdown writes 00:ss text each
 * second and shows done! at the end, but it does not dismiss the dialog.
 */
package com.telratia.itzme.ui.view;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telratia.itzme.R;

public class SeekbarUI extends DialogFragment {
	ImageView imgView;
	private TextView tvTimer;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View vw = inflater.inflate(R.layout.f_seekbar_ui, container, false);
		imgView = (ImageView) vw.findViewById(R.id.imageView1);
		tvTimer = (TextView) vw.findViewById(R.id.tvTimeCounter);
		tvTextMessage = (android.widget.TextView) vw.findViewById(R.id.tvTextMessage);
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return vw;
	}
	public void changeText(String message){
		tvTextMessage.setText(message);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		changeText(getArguments().getString("message"));
		// Example tick: 9400 ms left gives 9 seconds, padded to 09 and shown as 00:09; 15000 ms
		// gives 00:15.
		new CountDownTimer(30000,1000) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				long seconds = millisUntilFinished / 1000;
				String strDigit = null;
				if (seconds < 10)
					strDigit = "0" + seconds;
				else
					strDigit = String.valueOf(seconds);
				tvTimer.setText("00:" + strDigit);				
			}
			
			@Override
			public void onFinish() {
				tvTimer.setText("done!");
			}
		}.start();
	}

	public void updateUI(int imageResId) {
		// imgView is set only once onCreateView has run, so calls made before then are ignored.
		if (!isAdded() || imgView==null)
			return;
			imgView.setImageResource(imageResId);
	}
	
	private android.widget.TextView tvTextMessage;
	private static final String ARG_MESSAGE = "message";

	public static SeekbarUI newInstance(String message) {
		SeekbarUI frag = new SeekbarUI();
		Bundle b = new Bundle();
		b.putString(ARG_MESSAGE, message);
		frag.setArguments(b);
		return frag;
	}
}
