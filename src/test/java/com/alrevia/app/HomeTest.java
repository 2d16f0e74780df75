/*
 * Checks HomeSIP's tab setup, what later resumes do, and how Recents taps place calls, each
 * starting from a fresh process with account alice saved. logCall writes call log rows with chosen
 * dates so the newest-first order is known. calls reads them back in that order as one
 * space-separated string. Host.tabs holds the tab activities, with Recents at index 0.
 */
package com.alrevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;
import android.widget.TextView;

import com.alrevia.app.config.AppConfig;
import com.alrevia.app.db.DBProvider;
import com.alrevia.app.ui.CallLogsActivity;
import com.alrevia.app.ui.HomeSIP;
import com.alrevia.app.ui.RegistrationState;
import com.alrevia.app.ui.Splash;
import com.alrevia.app.utils.PrefStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import provisioning.ProvisioningServer;

/** The home tabs, later resumes and calls from Recents. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	private final Context app = Host.app();
	private final PrefStore prefs = new PrefStore(app);

	@Before
	public void newProcess() {
		Host.newProcess();
		Host.saveAccount("alice", "secret");
	}

	private void logCall(String number, long date) {
		ContentValues call = new ContentValues();
		call.put("number", number);
		call.put("name", "Name of " + number);
		call.put("date", date);
		app.getContentResolver().insert(DBProvider.CALLLOG_URI, call);
	}

	/** The numbers of the call log, newest first. */
	private String calls() {
		StringBuilder numbers = new StringBuilder();
		try (Cursor cursor = app.getContentResolver().query(DBProvider.CALLLOG_URI, null, null, null, "date DESC")) {
			while (cursor.moveToNext()) {
				numbers.append(cursor.getString(cursor.getColumnIndexOrThrow("number"))).append(' ');
			}
		}
		return numbers.toString().trim();
	}

	private void tapRecentsRow(int position) {
		ListView list = ((CallLogsActivity) Host.tabs.get(0).get()).getListView();
		// performItemClick needs the row's view, so the adapter builds it; position and id are the
		// same index.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	@Test
	public void homeShowsFourTabsCopiesAppConfigAndAppliesDefaultsOnFirstSetupOnly() {
		// These fields are set before creation, and the test expects HomeSIP to copy them into the
		// ptime and sprt preferences.
		AppConfig.pollTime = "20";
		AppConfig.sipPort = "5070";
		HomeSIP home = Robolectric.buildActivity(HomeSIP.class).create().get();

		String[] titles = {"Recents", "Numpad", "Contacts", "Settings"};
		for (int i = 0; i < titles.length; i++) {
			TextView tab = (TextView) Host.spec(home, "tab" + (i + 1)).getIndicatorAsView();
			assertEquals(titles[i], tab.getText().toString());
			assertNotNull(tab.getCompoundDrawables()[1]);
		}
		assertEquals(1, home.getTabHost().getCurrentTab());
		assertEquals("20", prefs.getString("ptime", null));
		assertEquals("5070", prefs.getString("sprt", null));
		assertTrue(shadowOf(Host.app()).hasReceiverForIntent(new Intent("com.alrevia.app.APP_RESTART")));
		assertEquals("1", prefs.getString("tab_num", null));

		// A non-default tab_num that survives a second create shows that the defaults are applied
		// on first setup only.
		prefs.setString("tab_num", "3");
		Robolectric.buildActivity(HomeSIP.class).create();
		assertEquals("3", prefs.getString("tab_num", null));
	}

	@Test
	public void laterResumeSwitchesToNumpadOnceAndStartsTheEngine() throws Exception {
		// Marks the session active so HomeSIP is launched directly, without going through Splash.
		Splash.sessionActive = true;
		ActivityController<HomeSIP> home = Host.launch(HomeSIP.class, null);
		assertNotNull(HomeSIP.sipService);
		assertEquals("Not registered", RegistrationState.statusLabel.getText().toString());
		assertEquals("0", prefs.getString("set_tab", null));

		home.get().getTabHost().setCurrentTab(0);
		home.pause().resume();
		assertEquals(0, home.get().getTabHost().getCurrentTab());

		// A set_tab of 1 asks the next resume to switch to Numpad once, and that resume sets it
		// back to 0.
		prefs.setString("set_tab", "1");
		home.pause().resume();
		assertEquals(1, home.get().getTabHost().getCurrentTab());
		assertEquals("0", prefs.getString("set_tab", null));
	}

	@Test
	public void recentsTapCallsTheNumberOnceThroughTheEngine() throws Exception {
		ProvisioningServer server = Host.startServer("demo");
		logCall("1001", 1);
		logCall("1002", 2);
		Host.launch(Splash.class, null);
		Host.launchNext();

		// Position 1 holds 1001, the older call. Two taps add only one new entry, which shows that
		// the call is placed once.
		tapRecentsRow(1);
		tapRecentsRow(1);

		assertEquals("1001", prefs.getString("call_history_number", null));
		assertEquals("1001 1002 1001", calls());

		// Resuming Recents rebuilds its list, so position 1 now holds 1002 and a tap is accepted
		// again.
		Host.tabs.get(0).pause().resume();
		tapRecentsRow(1);
		assertEquals("1002 1001 1002 1001", calls());
		server.stop();
	}

	@Test
	public void recentsTapWhileNotRegisteredCallsNothing() throws Exception {
		logCall("1001", 1);
		Splash.sessionActive = true;
		Host.launch(HomeSIP.class, null);

		tapRecentsRow(0);

		// Without a provisioning server the session never registers, so the tap only toasts and
		// the log stays unchanged.
		assertEquals("Please Register", ShadowToast.getTextOfLatestToast());
		assertEquals("1001", calls());
	}
}
