/*
 * Checks Splash's first launch and its launch with a saved account, Login's check for empty
 * fields, and Splash.isNetworkAvailable, each in a fresh process from Host.newProcess. The launch
 * tests build activities with Robolectric directly and only read the intent each one asked to
 * start without launching it, so no provisioning fetch or engine start follows.
 */
package com.alrevia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import com.alrevia.app.api.SipProfile;
import com.alrevia.app.db.DBProvider;
import com.alrevia.app.ui.HomeSIP;
import com.alrevia.app.ui.Login;
import com.alrevia.app.ui.Splash;
import com.alrevia.app.utils.PrefStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.FileInputStream;

/** Launch, log in and the network helper. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
	private final Context app = Host.app();

	@Before
	public void newProcess() {
		Host.newProcess();
	}

	private String stored(String file) {
		// Reads the value stored under the same name as its preferences file, or null when none is
		// set.
		return app.getSharedPreferences(file, Context.MODE_PRIVATE).getString(file, null);
	}

	@Test
	public void firstLaunchWritesDefaultsAndOpensLogin() throws Exception {
		// No server has been started and nothing is stored, so every value checked below is one
		// that Splash writes by itself.
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();

		assertEquals("https://opxml.example", stored("opxmllink"));
		assertEquals("29501;29800", stored("method_name"));
		assertEquals("1.3.2", stored("versionnum"));
		assertEquals("Wifi", stored("ispname"));
		assertEquals("0", new PrefStore(app).getString("totalCalls", null));
		// abc.txt must hold exactly one byte, with the value zero.
		try (FileInputStream abc = app.openFileInput("abc.txt")) {
			assertArrayEquals(new byte[]{0}, abc.readAllBytes());
		}
		// Splash sends the app to Login because account 1 does not exist yet.
		assertEquals(Login.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void launchWithAccountKeepsTheLinkAndOpensHome() throws Exception {
		// The stored link names a server that has already stopped; the test only checks that
		// Splash leaves an existing link unchanged rather than writing its default.
		Host.startServer("demo").stop();
		String link = stored("opxmllink");
		Host.saveAccount("alice", "secret");

		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();

		assertEquals(link, stored("opxmllink"));
		assertEquals(HomeSIP.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void loginRefusesAnEmptyFieldThenSavesAccountOne() throws Exception {
		Login login = Robolectric.buildActivity(Login.class).setup().get();
		((EditText) login.findViewById(R.id.username)).setText("alice");
		// With the password still empty, the click must show a toast, save nothing and start
		// nothing.
		login.findViewById(R.id.login).performClick();

		assertEquals("Please enter username and password", ShadowToast.getTextOfLatestToast());
		// An id of -1 is what getProfileById returns here while account 1 has no row.
		assertEquals(-1, SipProfile.getProfileById(app, 1, DBProvider.PROFILE_COLUMNS).id);
		assertNull(shadowOf(login).getNextStartedActivity());

		((EditText) login.findViewById(R.id.password)).setText("secret");
		login.findViewById(R.id.login).performClick();

		SipProfile account = SipProfile.getProfileById(app, 1, DBProvider.PROFILE_COLUMNS);
		assertEquals("alice", account.username);
		assertEquals("secret", account.password);
		// Once both fields are filled, the click saves account 1, then opens HomeSIP and finishes
		// Login.
		assertEquals(HomeSIP.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());
	}

	@Test
	public void networkIsAvailableUnlessMobileAndWifiAreBothDown() {
		// With Robolectric's default network state, a network counts as available.
		assertTrue(Splash.isNetworkAvailable(app));

		ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Both mobile and wifi must be marked DISCONNECTED before the helper reports no network.
		for (int type : new int[]{ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
			shadowOf(manager).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
		assertFalse(Splash.isNetworkAvailable(app));
	}
}
