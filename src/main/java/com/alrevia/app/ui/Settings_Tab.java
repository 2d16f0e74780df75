/*
 * Shows the preferences from R.xml.settings. PreferenceActivity saves them in the default shared
 * preferences, which PrefStore also reads.
 */
package com.alrevia.app.ui;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.alrevia.app.R;

/** The Settings tab: the caller id that HomeSIP.updateProfile puts into the SIP identity. */
public class Settings_Tab extends PreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
}
