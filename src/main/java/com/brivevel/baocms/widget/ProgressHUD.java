/*
 * Tracks one loading dialog in a static slot; showing a new one first dismisses the previous one.
 */
package com.brivevel.baocms.widget;

import android.app.Dialog;
import android.content.Context;
import android.widget.TextView;

import com.brivevel.baocms.R;

/* the one loading dialog of the app */
public class ProgressHUD {
	private static Dialog showing;

	public static void showLoadingMessage(Context context, String message,
			boolean cancelable) {
		dismiss();
		Dialog dialog = new Dialog(context);
		dialog.setContentView(R.layout.dialog_loading);
		((TextView) dialog.findViewById(R.id.loading_message)).setText(message);
		dialog.setCancelable(cancelable);
		dialog.show();
		showing = dialog;
	}

	/**
	 * May be called when nothing shows. The slot is cleared even if the dialog was already closed.
	 */
	public static void dismiss() {
		if (showing != null) {
			if (showing.isShowing()) {
				showing.dismiss();
			}
			showing = null;
		}
	}
}
