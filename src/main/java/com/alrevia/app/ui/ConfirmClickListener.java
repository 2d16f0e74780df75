/*
 * Chooses what to do by comparing the dialog's message with the disconnect prompt string, so the
 * same listener can serve as the OK button of different dialogs. Any other message only closes the
 * dialog.
 */
package com.alrevia.app.ui;

import android.app.Dialog;
import android.view.View;

import com.alrevia.app.R;

/** OK of the Back dialog: closes it, and disconnects when it asked about disconnecting. */
class ConfirmClickListener implements View.OnClickListener {
	final HomeSIP activity;
	final String message;
	final Dialog dialog;

	ConfirmClickListener(HomeSIP activity, String message, Dialog dialog) {
		this.activity = activity;
		this.message = message;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
		if (message.equals(activity.getString(R.string.disconnect_and_incoming_explaination))) {
			activity.disconnect();
		}
	}
}
