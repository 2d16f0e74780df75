/*
 * Limits the restart broadcast to this app's package, so only a receiver of this app, such as
 * RestartReceiver, can get it.
 */
package com.alrevia.app.ui;

import android.content.Intent;
import android.view.View;

/** OK of the restart dialog: asks RestartReceiver to restart the app. */
class RestartConfirmListener implements View.OnClickListener {
	final HomeSIP activity;

	RestartConfirmListener(HomeSIP activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.sendBroadcast(new Intent("com.alrevia.app.APP_RESTART").setPackage(activity.getPackageName()));
	}
}
