/*
 * For each listed key, compares the current preference with the copy saved under applied_<key> by
 * the previous run, then saves the current value as the new applied copy.
 */
package com.alrevia.app.utils;

import android.content.Context;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Hands the provisioning settings to the SIP engine's configuration. A setting whose value differs
 * from the one applied before becomes a restart reason, since a running engine keeps the old one.
 */
public class SetupHelper {

	private static final String[] SETTINGS = {"ptime", "vpn", "newkey", "en_pref", "pref", "webcdr"};

	private final PrefStore prefs;

	public SetupHelper(Context context) {
		prefs = new PrefStore(context);
	}

	public void applySettings() {
		ArrayList<String> reasons = prefs.getRestartReasons();
		for (String key : SETTINGS) {
			String value = prefs.getString(key, "");
			String applied = prefs.getString("applied_" + key, null);
			// A key with no applied copy yet is a first setup, not a change. If vpn changes from
			// on to off, vpn is added once, however often this runs.
			if (applied != null && !applied.equals(value) && !reasons.contains(key)) {
				reasons.add(key);
			}
			prefs.setString("applied_" + key, value);
		}
		prefs.setString("restart_reasons", TextUtils.join(",", reasons));
	}
}
