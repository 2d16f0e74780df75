/*
 * Puts the binder, cast to ISipService, into the static field of HomeSIP, and clears it when the
 * engine goes away. PrefStore.needsRestart checks that same field, so it becomes false once the
 * field is cleared.
 */
package com.alrevia.app.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.alrevia.app.api.ISipService;

/** Keeps HomeSIP.sipService pointing at the bound SIP engine, or null when it is gone. */
class SipServiceConnection implements ServiceConnection {
	final HomeSIP activity;

	SipServiceConnection(HomeSIP activity) {
		this.activity = activity;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder binder) {
		HomeSIP.sipService = (ISipService) binder;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		HomeSIP.sipService = null;
	}
}
