/*
 * Runs DismissClickListener's dismiss first and then disconnects, so Cancel still ends the
 * session.
 */
package com.alrevia.app.ui;

import android.app.Dialog;
import android.view.View;

/** Cancel of the restart dialog: closes it and exits without restarting. */
class RestartCancelListener extends DismissClickListener {

	RestartCancelListener(HomeSIP activity, Dialog dialog) {
		super(activity, dialog);
	}

	@Override
	public void onClick(View v) {
		super.onClick(v);
		activity.disconnect();
	}
}
