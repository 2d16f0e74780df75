package com.alrevia.app.ui;

import android.app.Dialog;
import android.view.View;

/** Cancel of the restart dialog: exits without restarting. */
class RestartCancelListener implements View.OnClickListener {
	final HomeSIP activity;
	final Dialog dialog;

	RestartCancelListener(HomeSIP activity, Dialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
		activity.disconnect();
	}
}
