/*
 * Starts the engine with its action name, limited to this app's package, so the intent can only
 * resolve to a service of this app.
 */
package com.alrevia.app.ui;

import android.content.Intent;

/** Starts the SIP engine service off the main thread. */
class StartSipThread extends Thread {
	final HomeSIP activity;

	StartSipThread(HomeSIP activity, String name) {
		super(name);
		this.activity = activity;
	}

	@Override
	public void run() {
		Intent service = new Intent("com.alrevia.app.service.SipService");
		service.setPackage(activity.getPackageName());
		activity.startService(service);
	}
}
