/*
 * Keeps the HomeSIP that registered it. On the broadcast it disconnects that activity and then
 * starts Splash from it.
 */
package com.alrevia.app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** On com.alrevia.app.APP_RESTART the app disconnects and starts again from Splash. */
class RestartReceiver extends BroadcastReceiver {
	final HomeSIP activity;

	RestartReceiver(HomeSIP activity) {
		this.activity = activity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		activity.disconnect();
		activity.startActivity(new Intent(activity, Splash.class));
	}
}
