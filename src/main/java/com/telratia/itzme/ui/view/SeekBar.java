package com.telratia.itzme.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Horizontal bar of a list row that shows the recorder's countdown: Mp3Recorder reports the
 * seconds left, from 10 down to 0, through setProgress. It takes no touch input. ProgressBar's
 * setProgress may be called from the recorder's timer thread.
 */
public class SeekBar extends ProgressBar {

	private static final int MAX = 10;

	public SeekBar(Context context, AttributeSet attrs) {
		super(context, attrs, android.R.attr.progressBarStyleHorizontal);
		setMax(MAX);
		setDefault();
	}

	/**
	 * Puts the bar back at the start of the countdown, full.
	 */
	public void setDefault() {
		setProgress(MAX);
	}
}
