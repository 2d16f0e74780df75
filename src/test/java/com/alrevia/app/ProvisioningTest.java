/*
 * Drives the full start from Splash to HomeSIP against a local ProvisioningServer, and checks what
 * the app does with each answer: settings saved, account 1 rewritten, the engine started and the
 * registration label set, or an alert shown. Each test begins with a fresh process and account 1
 * saved, and then chooses a brand through the method it passes to startServer or sets in
 * AppConfig. The expected values come from the entries in stubs/brands.properties, so they must
 * change together with that file.
 */
package com.alrevia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.EditTextPreference;

import com.alrevia.app.api.SipProfile;
import com.alrevia.app.config.AppConfig;
import com.alrevia.app.db.DBProvider;
import com.alrevia.app.ui.HomeSIP;
import com.alrevia.app.ui.RegistrationState;
import com.alrevia.app.ui.Settings_Tab;
import com.alrevia.app.ui.Splash;
import com.alrevia.app.utils.PrefStore;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.InetAddress;
import java.net.InetSocketAddress;

import provisioning.ProvisioningServer;

/** Provisioning from the stand-in, its fallback, registration and the caller id. */
@RunWith(RobolectricTestRunner.class)
public class ProvisioningTest {
	private final Context app = Host.app();
	private ProvisioningServer server;

	@Before
	public void newProcess() {
		Host.newProcess();
		Host.saveAccount("alice", "secret");
	}

	@After
	public void stopServer() {
		// Runs after every test, so every test has to assign server, including those that also use
		// a server of their own.
		server.stop();
	}

	private SipProfile account() {
		return SipProfile.getProfileById(app, 1, DBProvider.PROFILE_COLUMNS);
	}

	private String status() {
		// The label is a static field of RegistrationState, which is set when a RegistrationState
		// screen is created.
		return RegistrationState.statusLabel.getText().toString();
	}

	/** Launches the app from Splash to HomeSIP and returns the alert that HomeSIP shows, if any. */
	private CharSequence openHome() throws Exception {
		// Cleared first, so that an alert from an earlier launch is not taken for this one's.
		ShadowAlertDialog.reset();
		Host.launch(Splash.class, null);
		// The launch of Splash settles, which runs the provisioning work; launchNext then opens
		// the HomeSIP that Splash started, and its settle binds and starts the engine.
		Host.launchNext();
		return ShadowAlertDialog.getLatestAlertDialog() == null ? null
				: shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage();
	}

	/** Stores the address of a stand-in that no longer listens as the app's link. */
	private void storeDeadLink() throws Exception {
		// The stored link points to a server that has already stopped. The new server's link is
		// never stored, so tests can reach it only through the AppConfig links.
		Host.startServer("demo").stop();
		server = new ProvisioningServer(0, "stubs/brands.properties");
	}

	@Test
	public void activeBrandSavesSettingsRewritesAccountAndStartsEngine() throws Exception {
		server = Host.startServer("demo");
		// A wifi-only tablet: it has no mobile network info.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		assertNull(openHome());

		// Both successful paths in this class, the direct fetch and the fallback, leave
		// splashState at 5.
		assertEquals(5, HomeSIP.splashState);
		PrefStore prefs = new PrefStore(app);
		String[][] settings = {{"ptime", "20"}, {"vpn", "on"}, {"pref", "G729"}, {"sprt", "5060"}, {"rtrp", "4000"},
				{"balance", "12.50"}};
		for (String[] setting : settings) {
			assertEquals(setting[1], prefs.getString(setting[0], null));
		}
		SipProfile account = account();
		// The registrar is built from the brand's host together with its sprt value of 5060.
		assertEquals("sip:sip.demo.test:5060", account.regUri);
		assertEquals(4000, account.rtpPort);
		assertEquals(1800, account.regTimeout);
		assertEquals(5, account.retryInterval);
		assertArrayEquals(new String[]{"sip:proxy.demo.test:5070"}, account.proxies);
		assertNotNull(HomeSIP.sipService);
		assertEquals("Registered", status());
	}

	@Test
	public void settingsThatTheBrandLeavesOutTakeTheirDefaults() throws Exception {
		// The bare brand sends fewer settings, yet the account ends with the same 1800, 4000 and 5
		// as demo, which makes these the app's defaults.
		server = Host.startServer("bare");
		assertNull(openHome());

		SipProfile account = account();
		assertEquals(1800, account.regTimeout);
		assertEquals(4000, account.rtpPort);
		assertEquals(5, account.retryInterval);
	}

	@Test
	public void failedFetchAlertsNameTheStatus() throws Exception {
		// An unknown method gets status 0 from the server, and an inactive brand gets status 2;
		// each status has its own alert text.
		String[][] cases = {{"nobody", "Wrong Brandpin"}, {"closed", "Inactive BrandPin"}};
		for (String[] failure : cases) {
			server = Host.startServer(failure[0]);
			assertEquals(failure[1], openHome());
			server.stop();
		}
		// This server always answers status 7, which ProvisioningServer never sends, to show that
		// an unknown status gives "Server Error".
		HttpServer odd = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		odd.createContext("/", exchange -> {
			byte[] answer = "{\"status\":7}".getBytes();
			exchange.sendResponseHeaders(200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		odd.start();
		app.getSharedPreferences("opxmllink", Context.MODE_PRIVATE).edit()
				.putString("opxmllink", "http://" + odd.getAddress().getHostString() + ":" + odd.getAddress().getPort() + "/").commit();
		assertEquals("Server Error", openHome());
		odd.stop(0);
		// None of the failed fetches left an engine bound.
		assertNull(HomeSIP.sipService);
	}

	@Test
	public void fallbackTriesTheNewLinkThenThePrimaryLink() throws Exception {
		storeDeadLink();
		// The stored link fails, so the app tries newLink with "nobody", which gets status 0, and
		// then primaryLink with "demo", which succeeds.
		AppConfig.newLink = server.link();
		AppConfig.newMethod = "nobody";
		AppConfig.primaryLink = server.link();
		AppConfig.primaryMethod = "demo";

		assertNull(openHome());

		assertEquals(5, HomeSIP.splashState);
		// The method that finally worked replaces the stored one.
		assertEquals("demo", app.getSharedPreferences("method_name", Context.MODE_PRIVATE).getString("method_name", null));
		assertEquals("sip:sip.demo.test:5060", account().regUri);
		assertEquals("Registered", status());
	}

	@Test
	public void fallbackAlertsAreItsOwn() throws Exception {
		storeDeadLink();
		// With the stored link dead and both AppConfig links empty, as newProcess leaves them, the
		// fallback's alert is "Server Error 3".
		assertEquals("Server Error 3", openHome());

		AppConfig.newLink = server.link();
		AppConfig.newMethod = "nobody";
		AppConfig.primaryLink = server.link();
		AppConfig.primaryMethod = "closed";
		// Stores a fresh dead link and the demo method, so the second launch also fails at the
		// stored link and falls back.
		Host.startServer("demo").stop();
		// The fallback's own inactive alert ends with a period, unlike the "Inactive BrandPin" of
		// a direct fetch.
		assertEquals("Inactive BrandPin.", openHome());
		assertNull(HomeSIP.sipService);
	}

	@Test
	public void registrationLabelReadsRegisteredOnlyOnceTheEngineRegistered() throws Exception {
		server = Host.startServer("demo");
		// The label reads "Not registered" for a HomeSIP launched directly like this, before a
		// launch from Splash has run the provisioning and started the engine.
		Splash.sessionActive = true;
		Host.launch(HomeSIP.class, null);
		assertEquals("Not registered", status());

		openHome();
		assertEquals("Registered", status());
	}

	@Test
	public void callerIdFromSettingsBecomesTheIdentityAndVpnOffDropsTheProxy() throws Exception {
		Settings_Tab settings = Robolectric.buildActivity(Settings_Tab.class).setup().get();
		((EditTextPreference) settings.findPreference("caller_id")).setText("Alice Smith");
		ContentValues proxy = new ContentValues();
		proxy.put("proxies", "sip:old.proxy.test");
		// Gives account 1 an old proxy, so the test can see that the plain brand's answer removes
		// it.
		app.getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_URI_BASE, 1), proxy, null, null);
		server = Host.startServer("plain");

		openHome();

		// The identity is the caller id followed by sip:username@host, built from the stored
		// username and the plain brand's host.
		assertEquals("Alice Smith <sip:alice@sip.plain.test>", account().sipIdentity);
		assertNull(account().proxies);
	}
}
