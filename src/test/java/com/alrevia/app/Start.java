/*
 * Runs the whole app as a single Robolectric test and prints what each screen shows instead of
 * asserting anything. It starts a ProvisioningServer with the method given by -Dmethod, demo by
 * default, saves account 1 when a username is given, and launches Splash with a launcher intent.
 * It then keeps launching whichever activity the current screen started, until there is none. For
 * HomeSIP it also prints each tab's label, activity and texts, the current tab and any alert.
 */
package com.alrevia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.alrevia.app.ui.HomeSIP;
import com.alrevia.app.ui.Splash;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTabHost;

import provisioning.ProvisioningServer;

/**
 * The start: runs the app under Robolectric as a phone would, from the launcher's tap on Splash, with
 * the provisioning stand-in as its server, and prints each screen's texts. -Dusername and -Dpassword
 * give an existing account 1; without them the run ends at Login.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		ProvisioningServer server = Host.startServer(System.getProperty("method", "demo"));
		System.out.println("Provisioning stand-in at " + server.link());
		if (System.getProperty("username") != null) {
			Host.saveAccount(System.getProperty("username"), System.getProperty("password"));
		}
		// This runs after saveAccount, and the account survives because newProcess resets static
		// fields and the engine but leaves the database untouched.
		Host.newProcess();
		Activity screen = Host.launch(Splash.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).get();
		while (screen != null) {
			System.out.println(screen.getClass().getSimpleName() + ": " + Host.texts(screen));
			if (screen instanceof HomeSIP) {
				for (int i = 0; i < Host.tabs.size(); i++) {
					ShadowTabHost.ShadowTabSpec tab = Host.spec((HomeSIP) screen, "tab" + (i + 1));
					System.out.println("  tab " + Host.texts(tab.getIndicatorAsView()) + ", "
							+ Host.tabs.get(i).get().getClass().getSimpleName() + ": " + Host.texts(Host.tabs.get(i).get()));
				}
				System.out.println("  current tab: " + ((HomeSIP) screen).getTabHost().getCurrentTabTag());
				if (ShadowAlertDialog.getLatestAlertDialog() != null) {
					System.out.println("  alert: " + shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
				}
			}
			screen = Host.launchNext();
		}
		server.stop();
	}
}
