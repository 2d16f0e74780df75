/*
 * Writes the status text of each registration broadcast into the label that Dialerpage published.
 * A broadcast that arrives before that screen exists is dropped, not kept for later.
 */
package com.alrevia.app.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

/**
 * Shows the SIP engine's registration broadcasts (action REGISTRATION_CHANGED, extra "status") in
 * the label of the Numpad screen.
 */
public class RegistrationState extends BroadcastReceiver {
	public static final String ACTION = "com.alrevia.app.service.REGISTRATION_CHANGED";

	public static TextView statusLabel;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (statusLabel != null) {
			statusLabel.setText(intent.getStringExtra("status"));
		}
	}
}
