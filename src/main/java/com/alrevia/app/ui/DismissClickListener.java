/*
 * Closes the given dialog and nothing more. RestartCancelListener extends it to also disconnect.
 */
package com.alrevia.app.ui;

import android.app.Dialog;
import android.view.View;

class DismissClickListener implements View.OnClickListener {
	final HomeSIP activity;
	final Dialog dialog;

	DismissClickListener(HomeSIP activity, Dialog dialog) {
		this.activity = activity;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		dialog.dismiss();
	}
}
