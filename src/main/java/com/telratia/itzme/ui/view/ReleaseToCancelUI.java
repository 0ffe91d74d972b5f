/*
 * A title-less dialog fragment that shows the f_too_short_message_ui layout over a transparent
 * window and closes itself about one second after its activity is created. A CountDownTimer
 * started in onActivityCreated has an empty tick, and its onFinish calls dismiss.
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

import com.telratia.itzme.R;

public class ReleaseToCancelUI extends DialogFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setStyle(DialogFragment.STYLE_NO_TITLE, android.R.style.Theme_Holo_Dialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View vw = inflater.inflate(R.layout.f_too_short_message_ui, container, false);
		// Color.TRANSPARENT makes the window background fully transparent, so only the inflated layout is
		// visible.
		getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		return vw;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// millisInFuture and interval are both 1000, so onFinish fires about one second after
		// start.
		new CountDownTimer(1000, 1000) {

			@Override
			public void onTick(long millisUntilFinished) {
			}

			@Override
			public void onFinish() {

				ReleaseToCancelUI.this.dismiss();
			}
		}.start();
	}

	public void updateUI(int imageResId) {
		if (!isAdded())
			return;

	}

	/**
	 * Takes no arguments, so no Bundle is attached to the fragment.
	 */
	public static ReleaseToCancelUI newInstance() {

		ReleaseToCancelUI frag = new ReleaseToCancelUI();

		return frag;
	}

}
