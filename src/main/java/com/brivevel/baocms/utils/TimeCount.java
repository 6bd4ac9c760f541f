/*
 * A CountDownTimer that disables a button and shows the seconds left while it runs, then restores
 * the button. The caller must start it.
 */
package com.brivevel.baocms.utils;

import android.content.Context;
import android.os.CountDownTimer;
import android.widget.Button;

import com.brivevel.baocms.R;

/* counts down on the get-code button until a new code may be asked */
public class TimeCount extends CountDownTimer {
	private final Button button;
	private final Context context;

	public TimeCount(long millisInFuture, long countDownInterval, Button button,
			Context context) {
		super(millisInFuture, countDownInterval);
		this.button = button;
		this.context = context;
	}

	@Override
	public void onTick(long millisUntilFinished) {
		button.setEnabled(false);
		// Whole seconds, rounded down: 59999 ms left shows 59.
		button.setText(millisUntilFinished / 1000 + "秒");
	}

	@Override
	public void onFinish() {
		// Turns the button back on and restores its label from R.string.get_code.
		button.setEnabled(true);
		button.setText(context.getString(R.string.get_code));
	}
}
