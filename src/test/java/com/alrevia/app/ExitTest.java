/*
 * Drives HomeSIP under Robolectric, starting from a fresh process with account alice saved and a
 * provisioning server running, through Back and the Exit menu item. Each test reads the title of
 * the latest dialog, presses a button and idles the main looper before asserting.
 * assertDisconnected checks the state every disconnect path must reach: the label reads Not
 * registered, the last broadcast is the unregister action naming HomeSIP, the activity is
 * finishing and no restart reason is left.
 */
package com.alrevia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.alrevia.app.ui.HomeSIP;
import com.alrevia.app.ui.RegistrationState;
import com.alrevia.app.ui.Splash;
import com.alrevia.app.utils.PrefStore;
import com.alrevia.app.utils.SetupHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.util.List;

import provisioning.ProvisioningServer;

/** Back, the Exit menu, disconnecting and restarting. */
@RunWith(RobolectricTestRunner.class)
public class ExitTest {
	/**
	 * The menu item id the tests click for Exit.
	 */
	private static final int EXIT = 4;
	private static final String RESTART_PROMPT = "Settings have changed. Restart the app to apply them?";

	private final Application app = Host.app();
	private final PrefStore prefs = new PrefStore(app);
	private ProvisioningServer server;
	private HomeSIP home;

	/** A registered session, as a launch with account 1 and an active brand leaves it. */
	@Before
	public void registeredSession() throws Exception {
		Host.newProcess();
		Host.saveAccount("alice", "secret");
		// Starts the server for the demo brand; stopServer stops it after every test.
		server = Host.startServer("demo");
		Host.launch(Splash.class, null);
		home = (HomeSIP) Host.launchNext();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	/** Clicks a button of the dialog shown last and returns that dialog. */
	private Dialog click(int button) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(button).performClick();
		// A click can post work to the main looper, and idling runs that work so the assertions
		// see its effects.
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	private String dialogText() {
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_alert_title)).getText().toString();
	}

	/** A provisioning setting changes while the engine runs with the old value. */
	private void changeSettingWhileEngineRuns() {
		// Sets vpn and reruns SetupHelper, which makes vpn a restart reason, provided the launch
		// in registeredSession already stored an applied copy of it.
		prefs.setString("vpn", "off");
		new SetupHelper(app).applySettings();
	}

	private void assertDisconnected() {
		assertEquals("Not registered", RegistrationState.statusLabel.getText().toString());
		List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
		// The unregister must be the most recent broadcast, so nothing may be sent after it.
		Intent unregister = broadcasts.get(broadcasts.size() - 1);
		assertEquals("com.alrevia.app.service.ACTION_OUTGOING_UNREGISTER", unregister.getAction());
		assertEquals(new ComponentName(app, HomeSIP.class), unregister.getParcelableExtra("outgoing_activity"));
		assertTrue(home.isFinishing());
		assertTrue(prefs.getRestartReasons().isEmpty());
	}

	@Test
	public void backAsksFirstAndOkDisconnects() {
		home.onBackPressed();
		assertEquals(app.getString(R.string.disconnect_and_incoming_explaination), dialogText());
		assertFalse(click(R.id.btn_alert_cancel).isShowing());
		assertFalse(home.isFinishing());

		home.onBackPressed();
		click(R.id.btn_alert_ok);
		assertDisconnected();
	}

	@Test
	public void duringACallBackAndExitAreRefused() throws Exception {
		// Writing a byte to the private file abc.txt is how this test puts the session into a
		// call.
		try (OutputStream abc = app.openFileOutput("abc.txt", Context.MODE_PRIVATE)) {
			abc.write(1);
		}
		home.onBackPressed();
		assertEquals("Please disconnect the call first", dialogText());
		assertFalse(click(R.id.btn_alert_ok).isShowing());

		// Clears the recorded dialogs so that dialogText reads the dialog opened by Exit, not the
		// earlier refusal.
		ShadowDialog.reset();
		shadowOf(home).clickMenuItem(EXIT);
		assertEquals("Please disconnect the call first", dialogText());
		click(R.id.btn_alert_ok);
		assertFalse(home.isFinishing());
		assertEquals("Registered", RegistrationState.statusLabel.getText().toString());
	}

	@Test
	public void exitWithARestartPendingAsksAndCancelExitsWithoutRestart() {
		changeSettingWhileEngineRuns();
		shadowOf(home).clickMenuItem(EXIT);
		assertEquals(RESTART_PROMPT, dialogText());

		click(R.id.btn_alert_cancel);
		assertDisconnected();
		// Cancel must not start Splash again.
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void exitWithoutTheEngineToastsTheReasonsAndDisconnects() {
		changeSettingWhileEngineRuns();
		// With no bound engine, needsRestart is false. Exit therefore shows no dialog and instead
		// toasts the waiting reason, vpn.
		HomeSIP.sipService = null;
		shadowOf(home).clickMenuItem(EXIT);

		assertEquals(app.getString(R.string.disconnect_and_will_restart, "vpn"), ShadowToast.getTextOfLatestToast());
		assertTrue(home.isFinishing());
	}

	@Test
	public void restartDialogOkRestartsFromSplash() {
		changeSettingWhileEngineRuns();
		shadowOf(home).clickMenuItem(EXIT);
		click(R.id.btn_alert_ok);

		assertDisconnected();
		assertEquals(Splash.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
