/*
 * Declares the two requests the app makes of the bound SIP engine: placing a call and stopping the
 * engine.
 */
package com.alrevia.app.api;

import android.os.Bundle;
import android.os.RemoteException;

/** What the app asks of the bound SIP engine. */
public interface ISipService {

	void makeCall(String number, int accountId, Bundle options) throws RemoteException;

	void forceStop(int delay, int flags) throws RemoteException;
}
