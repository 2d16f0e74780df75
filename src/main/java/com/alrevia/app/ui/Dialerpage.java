/*
 * Inflates the Numpad layout and publishes its root view and status label in static fields.
 * RegistrationState can write into the label only once this screen has been created.
 */
package com.alrevia.app.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.alrevia.app.R;

/** The Numpad tab, which holds the registration status label. */
public class Dialerpage extends Activity {
	public static View dialerView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialer);
		dialerView = findViewById(R.id.dialer_view);
		RegistrationState.statusLabel = findViewById(R.id.status_label);
	}
}
