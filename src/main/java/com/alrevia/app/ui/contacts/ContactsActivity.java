/*
 * Builds its only view in code: a TextView reading Contacts, with no layout resource and no data.
 */
package com.alrevia.app.ui.contacts;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** The Contacts tab, a plain screen. */
public class ContactsActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView title = new TextView(this);
		title.setText("Contacts");
		setContentView(title);
	}
}
