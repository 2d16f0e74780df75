/*
 * Wraps the default shared preferences with typed getters and setters. The setters write with
 * commit, so a value is stored before the call returns. The restart reasons that SetupHelper saves
 * as one comma-joined string are split back into a list here. needsRestart combines that list with
 * whether an engine is bound.
 */
package com.alrevia.app.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.alrevia.app.ui.HomeSIP;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The app's settings in the default shared preferences. "restart_reasons" holds, comma separated,
 * the provisioning settings that changed while the SIP engine kept running with the old values.
 */
public class PrefStore {

	private final SharedPreferences prefs;

	public PrefStore(Context context) {
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public String getString(String key, String defaultValue) {
		return prefs.getString(key, defaultValue);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return prefs.getBoolean(key, defaultValue);
	}

	public void setString(String key, String value) {
		prefs.edit().putString(key, value).commit();
	}

	public void setBoolean(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	/** The defaults of the settings that the screens read. */
	public void applyDefaults() {
		prefs.edit().putString("tab_num", "1").putString("set_tab", "1").putBoolean("back", false)
				.putBoolean("callhistory", false).commit();
	}

	public ArrayList<String> getRestartReasons() {
		String reasons = getString("restart_reasons", "");
		// An empty string gives an empty list, because splitting "" would give one empty entry.
		// For example, "vpn,pref" gives [vpn, pref].
		return reasons.isEmpty() ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(reasons.split(",")));
	}

	/** True when changed settings wait for a restart of the engine that is bound now. */
	public boolean needsRestart() {
		return HomeSIP.sipService != null && !getRestartReasons().isEmpty();
	}
}
