/*
 * Hosts the app's main tabbed screen (recents, numpad, contacts, settings) and drives the SIP
 * service lifecycle from it. onCreate loads profile 1, copies fetched config values into
 * preferences and builds the four tabs. It also registers a receiver for the restart broadcast. On
 * resume, the first pass of a session only starts a config fetch task, and later passes bind to
 * the SIP service and start SIP. Back and Exit both read the first byte of the private file
 * "abc.txt": a value other than 0 or -1 shows a "disconnect the call first" alert instead of the
 * disconnect flow. Static fields expose the activity, the service and flags to other classes.
 */
package com.alrevia.app.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.alrevia.app.R;
import com.alrevia.app.config.AppConfig;
import com.alrevia.app.api.ISipService;
import com.alrevia.app.api.SipProfile;
import com.alrevia.app.db.DBProvider;
import com.alrevia.app.ui.contacts.ContactsActivity;
import com.alrevia.app.utils.AppLog;
import com.alrevia.app.utils.PrefStore;
import com.alrevia.app.utils.SetupHelper;

import java.io.FileInputStream;
import java.util.ArrayList;

public class HomeSIP extends TabActivity {
    /**
     * Set by the constructor, so getInstance returns the most recently constructed activity, or
     * null before any exists.
     */
    private static HomeSIP instance;
    /**
     * The same connection object must be passed to bindService in onResume and to unbindService in
     * onDestroy.
     */
    ServiceConnection sipConnection = new SipServiceConnection(this);
    /**
     * Static and shared; disconnect and onDestroy skip their service calls while it is null.
     */
    public static ISipService sipService;

    public static int splashState;
    public static boolean connected,initialized,finishing;
    Bundle extras;
    String numberCall;
    /**
     * Set true in onCreate; nothing here resets it.
     */
    static boolean created = false;

    /**
     * Menu item ids. Only EXIT is added to the menu, but onOptionsItemSelected handles DISCONNECT
     * the same way.
     */
    private static final int EXIT = 4;
    private static final int DISCONNECT = 2;
    SipProfile profile;
    PrefStore prefs;
    Activity activity;
    SetupHelper helper;
    SharedPreferences opxmlPrefs;
    SharedPreferences methodPrefs;

    /**
     * Registered for the APP_RESTART action in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver restartReceiver = new RestartReceiver(this);

    /**
     * Builds a tab indicator: inflates tab_custom without attaching it, because the TabHost
     * attaches it later, then places the drawable above the centered label.
     */
    @SuppressLint("NewApi")
    private static View createTabView(final Context context, final String text, final Drawable d, final int tabPos) {
        View view = LayoutInflater.from(context).inflate(R.layout.tab_custom, null, false);
        TextView tv = view.findViewById(R.id.tabTitleText);
        tv.setText(text);
        tv.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null);
        tv.setGravity(Gravity.CENTER);

        return view;
    }

    public static HomeSIP getInstance() {
        return instance;
    }

    /**
     * Publishes the new activity statically so onResume and other classes can reach its TabHost
     * through getInstance.
     */
    public HomeSIP() {
        instance = this;
    }

    /**
     * Shows the custom no-title dialog. OK is handled by ConfirmClickListener, which receives the
     * message, and Cancel by DismissClickListener, which gets the dialog to close.
     */
    private void showAlert(String message) {
        Dialog dialog = new Dialog(HomeSIP.this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog);
        TextView messageView = dialog.findViewById(R.id.tv_alert_title);
        Button btnDialogOk=dialog.findViewById(R.id.btn_alert_ok);
        Button btnDialogCancel=dialog.findViewById(R.id.btn_alert_cancel);
        messageView.setText(message);

        btnDialogOk.setOnClickListener(new ConfirmClickListener(HomeSIP.this, message, dialog));
        btnDialogCancel.setOnClickListener(new DismissClickListener(HomeSIP.this,dialog));
        dialog.show();
    }

    final void startSip(){ // Starts SIP on a separate thread
        new StartSipThread(this,"StartSip").start();
    }

    /**
     * Asks the service to force-stop, clears the stored restart reasons, broadcasts that this
     * activity no longer handles outgoing calls, then finishes. A RemoteException is only printed,
     * so the later steps still run.
     */
    final void disconnect() {
        AppLog.debug("HomeSIP", "True disconnection...");
        try {
            if (sipService != null) {
                sipService.forceStop(1,0);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        prefs.setString("restart_reasons", "");
        Intent outgoingUnregister = new Intent("com.alrevia.app.service.ACTION_OUTGOING_UNREGISTER");
        outgoingUnregister.putExtra("outgoing_activity", new ComponentName(this, HomeSIP.class));
        sendBroadcast(outgoingUnregister);
        finish();
    }

    /**
     * Rewrites stored profile fields from AppConfig, falling back to 1800 (registration timeout),
     * 4000 (RTP port) and 5 (retry interval) when values are absent. Non-numeric text makes
     * Integer.parseInt throw. AppConfig.sipServer and AppConfig.vpn must be non-null. Nothing
     * happens for id -1.
     */
    final void updateProfile() {
        if (profile.id != -1) {

            if(AppConfig.regTimeout!=null)
            {
                profile.regTimeout=Integer.parseInt(AppConfig.regTimeout.trim());
            }else{
                profile.regTimeout=1800;
            }

            if(AppConfig.rtpPort!=null)
            {
                profile.rtpPort=Integer.parseInt(AppConfig.rtpPort.trim());
            }else{
                profile.rtpPort=4000;
            }


            profile.regUri="sip:"+AppConfig.sipServer.trim();

            if(AppConfig.retryInterval!=null)
            {
                profile.retryInterval=Integer.parseInt(AppConfig.retryInterval.trim());
            }else{
                profile.retryInterval=5;
            }

            // Example: sipServer "host:5060" gives regUri "sip:host:5060", so ip[1] is "host" and
            // the port is dropped from the identity.
            String [] ip=profile.regUri.split(":");

            // Only a non-empty caller_id replaces sipIdentity, e.g. "Ann <sip:user@host>".
            // Otherwise the existing identity is kept.
            String displayName = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).getString("caller_id", "");
            if(displayName!=null)
            {
                if(displayName.length() > 0) {
                    profile.sipIdentity = displayName + " <sip:" + Uri.encode(profile.username) + "@" + ip[1].trim() + ">";
                }
            }


            // A proxy is set only when vpn is "on" after trimming and ignoring case. Any other
            // value clears the proxies.
            if(AppConfig.vpn.trim().equalsIgnoreCase("on"))
            {
                profile.proxies = new String[]{"sip:"+AppConfig.proxyHost};
            }else{
                profile.proxies = null;
            }

            // Persists the edited profile through the content provider at ACCOUNT_URI_BASE with
            // the profile id appended.
            getContentResolver().update(ContentUris.withAppendedId(SipProfile.ACCOUNT_URI_BASE, profile.id), profile.toContentValues(), null, null);
        }
    }

    /**
     * Reads the flag before setting it, so applyDefaults runs only on the first setup and never
     * overwrites later changes.
     */
    protected void markSetupDone() {
        boolean firstSetup = !prefs.getBoolean("has_already_setup", false);
        prefs.setBoolean("has_already_setup", true);
        if (firstSetup) prefs.applyDefaults();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    public void onBackPressed() {
        prefs.getString("tab_num", "1");
        int value = 0;
        prefs.getBoolean("back", false);
        // A missing file or failed read leaves value at 0. An empty file makes read return -1.
        // Both count as no call in progress.
        try {
            FileInputStream fis = openFileInput("abc.txt");
            value = fis.read();
            fis.close();
        } catch (Exception e) {}
        if(value ==0 || value==-1) {
            showAlert(getString(R.string.disconnect_and_incoming_explaination));
        }else{
            showAlert("Please disconnect the call first");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.aa_home_tab);

        // Copies the splash result code into the static field each time the activity is created.
        splashState = Splash.resultCode;

        initialized = false;
        created = true;
        activity = this;

        // On a fresh start the number comes from the launching intent's extras. After recreation
        // it comes from the saved state.
        if (savedInstanceState == null) {
            extras = getIntent().getExtras();
            if(extras == null) {
                numberCall= null;
            } else {
                numberCall= extras.getString("number_call");
            }
        } else {
            numberCall= (String) savedInstanceState.getSerializable("number_call");
        }

        // Always loads the profile with id 1 and the provider's profile columns.
        profile = SipProfile.getProfileById(HomeSIP.this, 1, DBProvider.PROFILE_COLUMNS);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        helper = new SetupHelper(HomeSIP.this);

        prefs = new PrefStore(HomeSIP.this);
        // Needs prefs, so it must run after the PrefStore is created.
        markSetupDone();

        // Config values are copied into prefs only once AppConfig has been populated, which is
        // signalled by pollTime being set.
        if(AppConfig.pollTime!=null) {

            prefs.setString("ptime", AppConfig.pollTime.trim());
            prefs.setString("vpn", AppConfig.vpn.trim());
            prefs.setString("newkey", AppConfig.newKey.trim());
            prefs.setString("en_pref", AppConfig.enPref);
            prefs.setString("pref", AppConfig.pref.trim());
            prefs.setString("webcdr",AppConfig.webCdr);

            helper.applySettings();

            // Each port is stored only when present, so a missing value leaves the earlier
            // preference in place.
            if(AppConfig.sipPort!=null)
            prefs.setString("sprt",AppConfig.sipPort);
            if(AppConfig.rtpPort!=null)
            prefs.setString("rtrp",AppConfig.rtpPort);
            prefs.setString("balance",AppConfig.balance);
        }

        TabHost tabHost = getTabHost();

        // -----------------------------------------------------------------------------------------------------------
        // Tab for CallLogs
        // -----------------------------------------------------------------------------------------------------------
        View logsTab = createTabView(this, "Recents", this.getResources().getDrawable(R.drawable.ic_tab_recents_selector), 1);

        Intent logCallsIntent = new Intent().setClass(this, CallLogsActivity.class);
        TabHost.TabSpec logsSpec = tabHost.newTabSpec("tab1").setIndicator(logsTab).setContent(logCallsIntent);
        // Tabs are indexed in the order they are added: 0 Recents, 1 Numpad, 2 Contacts, 3
        // Settings.
        tabHost.addTab(logsSpec);

        //======================== Dialpad =============================================================

        Intent intentPhone = new Intent().setClass(this, Dialerpage.class);

        View phoneTab = createTabView(this, "Numpad", this.getResources().getDrawable(R.drawable.ic_tab_dialer_selector), 2);

        TabHost.TabSpec dialSpec = tabHost.newTabSpec("tab2").setIndicator(phoneTab).setContent(intentPhone);
        tabHost.addTab(dialSpec);

        //========================= Contacts ============================================================

        Intent intent = new Intent().setClass(this, ContactsActivity.class);

        View contactsTab = createTabView(this, "Contacts",	getResources().getDrawable(R.drawable.ic_tab_contacts_selector), 3);

        TabHost.TabSpec contactsTabSpec = tabHost.newTabSpec("tab3").setIndicator(contactsTab).setContent(intent);
        tabHost.addTab(contactsTabSpec);

        //========================= Options =================================================================

        Intent optIntent = new Intent().setClass(this, Settings_Tab.class);

        View optTab = createTabView(this, "Settings", this.getResources().getDrawable(R.drawable.ic_tab_settings_selector), 4);

        TabHost.TabSpec optSpec = tabHost.newTabSpec("tab4").setIndicator(optTab).setContent(optIntent);
        tabHost.addTab(optSpec);

        tabHost.getTabWidget().setDividerDrawable(null);
        // Index 1 opens the Numpad tab first.
        tabHost.setCurrentTab(1);

        //======================= Restart receiver ================================================

        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.alrevia.app.APP_RESTART");
        registerReceiver(restartReceiver, filter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, EXIT, Menu.NONE, "Exit").setIcon(R.drawable.ic_lock_power_off);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        // Unbinds only when a service reference exists; any exception, such as unbinding a
        // connection that was never bound, is ignored.
        try {
            if (sipService != null) {
                unbindService(sipConnection);
            }
        } catch (Exception e) {}

        try {

            // Unregistering a receiver that was never registered throws, which the catch below
            // absorbs.
            if(restartReceiver!=null)
                unregisterReceiver(restartReceiver);


        }catch (Exception e)
        {
            System.out.println("App destroyed Catch");
        }
        AppLog.error("HomeSIP", "---DESTROY SIP HOME END---");
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Same call-in-progress check as onBackPressed, using the first byte of abc.txt.
        int value = 0;
        try {
            FileInputStream fis = openFileInput("abc.txt");
            value = fis.read();
            fis.close();
        } catch (Exception e) {}
        if(value !=0 && value!=-1) {

            showAlert("Please disconnect the call first");
        }else{
            switch (item.getItemId()) {
                case DISCONNECT:
                case EXIT:
                    // If a restart is pending, a confirmation dialog handles it through
                    // RestartConfirmListener. Otherwise any stored restart reasons are shown in
                    // one toast, joined with commas, before disconnecting.
                    if(prefs.needsRestart()) {

                        final Dialog dialog = new Dialog(HomeSIP.this);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.dialog);

                        Button btnDialogOk=dialog.findViewById(R.id.btn_alert_ok);
                        Button btnDialogCancel=dialog.findViewById(R.id.btn_alert_cancel);

                        btnDialogOk.setOnClickListener(new RestartConfirmListener(HomeSIP.this));
                        btnDialogCancel.setOnClickListener(new RestartCancelListener(HomeSIP.this, dialog));

                        dialog.show();
                    } else {
                        ArrayList<String> reasons = prefs.getRestartReasons();
                        if(reasons.size() > 0) {
                            Toast.makeText(HomeSIP.this, getString(R.string.disconnect_and_will_restart, TextUtils.join(", ", reasons)), Toast.LENGTH_LONG).show();
                        }
                        disconnect();
                    }
                    // Consumes the item, so the superclass handler is not reached for Exit or
                    // Disconnect.
                    return true;
                default:
                    break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        // Loaded on every resume, before either branch below runs.
        opxmlPrefs = getApplicationContext().getSharedPreferences("opxmllink", MODE_PRIVATE);
        methodPrefs = getApplicationContext().getSharedPreferences("method_name", MODE_PRIVATE);

        // Splash.sessionActive is a static session flag. The first resume sets it and only starts
        // ConfigFetchTask. Later resumes bind to the service and start SIP.
        if(!Splash.sessionActive) {

            Splash.sessionActive = true;

            new ConfigFetchTask(HomeSIP.this).execute();
        }

        else {
            prefs.setBoolean("callhistory",false);
            // A set_tab value of "1", which is also the default when unset, switches to the Numpad
            // tab once and resets the flag to "0". Dialerpage.dialerView must already exist here.
            String value= prefs.getString("set_tab", "1");
            if(value.equals("1")) {
                HomeSIP.getInstance().getTabHost().setCurrentTab(1);
                prefs.setString("set_tab", "0");
                Dialerpage.dialerView.setVisibility(View.VISIBLE);
            }


            // setPackage makes the intent explicit, which bindService requires on Android 5.0 and
            // later. BIND_AUTO_CREATE starts the service if it is not running.
            Intent service = new Intent("com.alrevia.app.service.SipService");
            service.setPackage(getPackageName());
            bindService(service, sipConnection, Context.BIND_AUTO_CREATE);

            // Runs right after the bind request, without waiting for the connection callback.
            startSip();

        }
        super.onResume();
    }
}
