/*
 * STAND-IN for the SIP engine, which is not part of this project and is not rebuilt here. It sends
 * no SIP traffic: it "registers" account 1 when that account has a username and a registrar, and
 * "calls" by writing the number into the call log.
 */
package com.alrevia.app.service;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;

import com.alrevia.app.api.ISipService;
import com.alrevia.app.api.SipProfile;
import com.alrevia.app.db.DBProvider;
import com.alrevia.app.ui.RegistrationState;
import com.alrevia.app.utils.AppLog;

public class SipService extends Service {

	private final IBinder binder = new SipBinder();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		SipProfile account = SipProfile.getProfileById(this, 1, DBProvider.PROFILE_COLUMNS);
		boolean registered = !TextUtils.isEmpty(account.username) && !TextUtils.isEmpty(account.regUri);
		broadcastState(registered ? "Registered" : "Not registered");
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	private void broadcastState(String status) {
		sendBroadcast(new Intent(RegistrationState.ACTION).setPackage(getPackageName()).putExtra("status", status));
	}

	private class SipBinder extends Binder implements ISipService {

		@Override
		public void makeCall(String number, int accountId, Bundle options) {
			ContentValues call = new ContentValues();
			call.put("number", number);
			call.put("name", "");
			call.put("date", System.currentTimeMillis());
			getContentResolver().insert(DBProvider.CALLLOG_URI, call);
			AppLog.debug("SipService", "Calling " + number + " from account " + accountId);
		}

		@Override
		public void forceStop(int delay, int flags) {
			broadcastState("Not registered");
			stopSelf();
		}
	}
}
