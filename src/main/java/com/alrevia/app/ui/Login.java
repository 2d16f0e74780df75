/*
 * Stores the typed credentials as the account row with id 1 through the content provider, then
 * opens HomeSIP. It finishes itself so that Back does not return to this screen.
 */
package com.alrevia.app.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.alrevia.app.R;
import com.alrevia.app.api.SipProfile;

/**
 * Asks for the SIP username and password and saves them as account 1, then opens HomeSIP. An empty
 * field saves nothing.
 */
public class Login extends Activity {
	public static boolean loggedIn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login);
		findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Surrounding spaces are trimmed, so a field holding only spaces counts as empty.
				String username = ((EditText) findViewById(R.id.username)).getText().toString().trim();
				String password = ((EditText) findViewById(R.id.password)).getText().toString().trim();
				if (username.length() == 0 || password.length() == 0) {
					Toast.makeText(Login.this, "Please enter username and password", Toast.LENGTH_SHORT).show();
					return;
				}
				SipProfile profile = new SipProfile();
				// With a fixed id of 1, toContentValues sends _id and the row keeps id 1. Saving
				// again while row 1 exists makes DBProvider's insertOrThrow throw.
				profile.id = 1;
				profile.username = username;
				profile.password = password;
				getContentResolver().insert(SipProfile.ACCOUNT_URI_BASE, profile.toContentValues());
				startActivity(new Intent(Login.this, HomeSIP.class));
				finish();
			}
		});
	}
}
