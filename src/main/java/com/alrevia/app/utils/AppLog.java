/*
 * Passes tagged messages straight to android.util.Log at debug or error level.
 */
package com.alrevia.app.utils;

import android.util.Log;

public class AppLog {

	public static void debug(String tag, String message) {
		Log.d(tag, message);
	}

	public static void error(String tag, String message) {
		Log.e(tag, message);
	}
}
