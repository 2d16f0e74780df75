/*
 * Gives the tests and Start one shared way to drive the app under Robolectric. startServer and
 * saveAccount seed the link settings and account 1, and newProcess must run before any launch,
 * since it resets the app's static fields and sets engine, which settle uses. launch takes an
 * activity through its lifecycle, first setting up HomeSIP's four tab activities into tabs, and
 * then calls settle. settle idles the main looper and hands the engine the start requests that
 * follow new binds. launchNext follows the app's chain of startActivity calls, and texts flattens
 * a view tree into the strings it shows.
 */
package com.alrevia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alrevia.app.api.SipProfile;
import com.alrevia.app.config.AppConfig;
import com.alrevia.app.service.SipService;
import com.alrevia.app.ui.HomeSIP;
import com.alrevia.app.ui.Splash;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTabHost;

import java.util.ArrayList;
import java.util.List;

import provisioning.ProvisioningServer;

/**
 * Plays Android's part for the app under Robolectric, for the tests and the start alike: it launches
 * the tabs' activities, creates the SIP engine service that the app starts and binds, and lets
 * background work end before idling the main looper.
 */
public final class Host {
	/**
	 * Built afresh by each newProcess; settle sends it every start intent it delivers.
	 */
	public static ServiceController<SipService> engine;
	/**
	 * How many bound connections settle has already handled; newProcess sets it back to 0, so each
	 * process counts its binds from the start.
	 */
	private static int bindsSeen;
	/** The activities of HomeSIP's tabs, which Robolectric's TabHost records but does not launch. */
	public static final List<ActivityController<? extends Activity>> tabs = new ArrayList<>();

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Starts the provisioning stand-in and stores its address and the brand's method in the link settings. */
	public static ProvisioningServer startServer(String method) throws Exception {
		// Port 0 lets the system choose a free port, and link() reports the port actually bound;
		// the data file path is resolved against the working directory.
		ProvisioningServer server = new ProvisioningServer(0, "stubs/brands.properties");
		// Each setting lives in its own preferences file under a key of the same name; commit
		// writes synchronously, so the value is in place before Splash reads it.
		app().getSharedPreferences("opxmllink", Context.MODE_PRIVATE).edit().putString("opxmllink", server.link()).commit();
		app().getSharedPreferences("method_name", Context.MODE_PRIVATE).edit().putString("method_name", method).commit();
		return server;
	}

	/** Saves account 1 as an earlier login would have left it. */
	public static void saveAccount(String username, String password) {
		ContentValues values = new ContentValues();
		// Fixing _id at 1 makes this row account 1, the only account the app and SipService look
		// up.
		values.put("_id", 1);
		values.put("username", username);
		values.put("password", password);
		app().getContentResolver().insert(SipProfile.ACCOUNT_URI_BASE, values);
	}

	/**
	 * A new process: the app's static state as it starts, the engine created and its binder handed to
	 * bindService, and AsyncTasks run to their end when started.
	 */
	public static void newProcess() {
		// Static fields keep their values from one test to the next within the same class loader,
		// so each one the app reads at start is set back here.
		HomeSIP.sipService = null;
		Splash.sessionActive = false;
		AppConfig.pollTime = AppConfig.sipPort = AppConfig.rtpPort = AppConfig.regTimeout = AppConfig.retryInterval = null;
		AppConfig.newLink = "";
		AppConfig.primaryLink = "";
		bindsSeen = 0;
		engine = Robolectric.buildService(SipService.class).create();
		// Connects every bindService aimed at SipService to this engine's own binder, so the app
		// talks to the instance created above.
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), SipService.class),
				engine.get().onBind(null));
		// Each AsyncTask's background work then runs on the calling thread, so it has finished by
		// the time execute returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Launches an activity as Android would: created, started, resumed, then settled. */
	public static <T extends Activity> ActivityController<T> launch(Class<T> type, Intent intent) throws Exception {
		// Only create runs here: HomeSIP's tab specs exist after onCreate, and its tab activities
		// must be set up before HomeSIP starts and resumes.
		ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
		if (controller.get() instanceof HomeSIP) {
			// Cleared so that indexes 0 to 3 always match tab1 to tab4 of the latest HomeSIP,
			// which Start relies on.
			tabs.clear();
			for (String tag : new String[]{"tab1", "tab2", "tab3", "tab4"}) {
				Intent tab = spec((HomeSIP) controller.get(), tag).getContentAsIntent();
				tabs.add(Robolectric.buildActivity(Class.forName(tab.getComponent().getClassName()).asSubclass(Activity.class), tab).setup());
			}
		}
		controller.start().postCreate(null).resume().visible();
		settle();
		return controller;
	}

	public static ShadowTabHost.ShadowTabSpec spec(HomeSIP home, String tag) {
		return shadowOf(shadowOf(home.getTabHost()).getSpecByTag(tag));
	}

	/** Launches the activity that the app asked for last, or returns null when it asked for none. */
	public static Activity launchNext() throws Exception {
		// Each call consumes the recorded intent, so repeated calls walk through the started
		// activities in order.
		Intent next = shadowOf(app()).getNextStartedActivity();
		return next == null ? null
				: launch(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).get();
	}

	/**
	 * Idles the main looper, then runs the engine start that follows a bind. Robolectric records each
	 * bindService among the started services too, so one record a new bind is passed over.
	 */
	public static void settle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		// Counts only the connections made since the last settle. Example: the first settle sees 1
		// connection, so binds is 1 and the loop must pass 2 records: record 0, from the bind, is
		// skipped, and record 1 is delivered to the engine.
		int binds = shadowOf(app()).getBoundServiceConnections().size() - bindsSeen;
		bindsSeen += binds;
		// The loop does nothing when binds is 0; waits caps the polling at 250 sleeps of 20 ms,
		// about 5 seconds, so a start that never arrives ends the loop instead of hanging it.
		for (int record = 0, waits = 0; record < 2 * binds && waits < 250; ) {
			Intent intent = shadowOf(app()).getNextStartedService();
			if (intent == null) {
				Thread.sleep(20);
				waits++;
			} else if (record++ >= binds) {
				// After delivering the start, idling again runs whatever the engine posted in
				// response, such as its status broadcast.
				engine.withIntent(intent).startCommand(0, 1);
				shadowOf(Looper.getMainLooper()).idle();
			}
		}
	}

	/** The texts that an activity's screen shows, in order. */
	public static List<String> texts(Activity screen) {
		// android.R.id.content holds the activity's own layout, so window decor is left out.
		return texts(screen.findViewById(android.R.id.content));
	}

	/** The texts that a view shows, in order. */
	public static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		// A hidden view adds nothing, and neither do its children, since the recursion stops here.
		if (view.getVisibility() != View.VISIBLE) {
			return texts;
		} else if (view instanceof EditText) {
			texts.add(((EditText) view).getText() + "[" + ((EditText) view).getHint() + "]");
		} else if (view instanceof TextView) {
			texts.add(((TextView) view).getText().toString());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}
}
