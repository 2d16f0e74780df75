/*
 * Runs the first configuration request on a background thread and acts on its result on the main
 * thread. doInBackground asks AppConfig.requestUserInfo for a state, using Splash's current server
 * URL and method name. On state 5 from the primary link, it stores the link, method, iv and key
 * returned with it. onPostExecute then does one of three things: it finishes login by saving
 * server settings, binding the SIP service and starting SIP; it hands off to SecondaryConfigTask
 * on state 3; or it shows an alert. The two phases share results only through the static
 * HomeSIP.splashState.
 */
package com.alrevia.app.ui;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.widget.Toast;

import com.alrevia.app.config.AppConfig;
import com.alrevia.app.utils.AppLog;
import com.alrevia.app.utils.PrefStore;

/**
 * Background task to fetch Opxml and primary links.
 */
class ConfigFetchTask extends AsyncTask<Void, Void, Void> {
    private ProgressDialog progressDialog;
    final HomeSIP activity;

    ConfigFetchTask(HomeSIP activity) {
        this.activity = activity;
    }

    /**
     * Runs on the worker thread and returns nothing. Its whole result is HomeSIP.splashState plus
     * any changed AppConfig and Splash statics.
     */
    protected Void fetchConfig(Void... params) {
        try {
        	// Replaces the 22 that Splash.onCreate sets.
        	Splash.retryDelay = 11;
			// The password is sent only when a profile is loaded; otherwise null is passed.
			HomeSIP.splashState = AppConfig.requestUserInfo(Splash.serverUrl, Splash.methodName, activity.profile!=null?activity.profile.password:null);
			if(HomeSIP.splashState == 5)
			{
				// Stored values are replaced only when this request went to the primary link. A
				// success from any other link leaves preferences untouched.
				if(AppConfig.primaryLink.equals(Splash.serverUrl))	
				{	
				
					try{
		    			SharedPreferences.Editor opxmleditor = activity.opxmlPrefs.edit();
			    			opxmleditor.putString("opxmllink", AppConfig.newLink);
			    			opxmleditor.commit();
			    					
			    			SharedPreferences.Editor methodeditor = activity.methodPrefs.edit();
			    			methodeditor.putString("method_name", AppConfig.newMethod);
			    				
			    					
			    			// A blank iv or key is skipped, so the previously stored value stays
			    			// in place.
			    			if(AppConfig.newIv.trim().length() > 0)	
			    			{	
			    			methodeditor.putString("iv", AppConfig.newIv);
			    			}	
			    					
			    			if(AppConfig.newAesKey.trim().length() > 0)	
			    			{	
			    					methodeditor.putString("aes_enckey", AppConfig.newAesKey);
			    			}	
				    					
			    			methodeditor.commit();
			    					
			    			 // Updating the statics makes every later request in this process use
			    			 // the returned link and method.
			    			 Splash.serverUrl = AppConfig.newLink;
				    					
			    			 Splash.methodName = AppConfig.newMethod;
			    				
			    				
							}catch(Exception ex){System.out.println("Responsedata Second:> JSON Parsing Error :: "+ex.getLocalizedMessage());}
				}
		    				
		    			
			}
			
		} catch (Exception e) {
			System.out.println("Exception in Reading the Opxml UserInfo");
			 // Any exception maps to state 3, and showResult answers that state by starting
			 // SecondaryConfigTask instead of showing an alert.
			 HomeSIP.splashState = 3;
			System.out.println("Exception in Readind status :: "+ HomeSIP.splashState);
		}
		return null;
    }

    /**
     * Runs on the main thread and branches only on HomeSIP.splashState, since the Void result
     * carries nothing.
     */
    protected void showResult(Void result) {
    	
    	if (HomeSIP.splashState == 5)
		{
    		activity.prefs = new PrefStore(activity.getApplicationContext());
    		activity.prefs.setString("settabhost", "1");
            
    		Login.loggedIn = true;
    		
    		// Settings are copied only when a poll time came back. vpn, newKey and pref are
    		// trimmed here, so they must be non-null whenever pollTime is.
    		if (AppConfig.pollTime != null)
    		{
    			
                activity.prefs.setString("ptime", AppConfig.pollTime.trim());
                activity.prefs.setString("vpn", AppConfig.vpn.trim());
                activity.prefs.setString("newkey", AppConfig.newKey.trim());

                activity.prefs.setString("en_pref", AppConfig.enPref);
                activity.prefs.setString("pref", AppConfig.pref.trim());
                activity.prefs.setString("webcdr", AppConfig.webCdr);
                
                
                activity.helper.applySettings();
                // Ports are written only when present, so an earlier stored port survives a
                // response that lacks one.
                if (AppConfig.sipPort != null)
                {
                    activity.prefs.setString("sprt", AppConfig.sipPort);
                }
                if (AppConfig.rtpPort != null)
                {
                	activity.prefs.setString("rtrp", AppConfig.rtpPort);
                }
                activity.prefs.setString("balance", AppConfig.balance);
            }
    		
    		activity.updateProfile();
            
            Splash.openedLogin = true;
    		
            // setPackage limits the action-based intent to this app's own package. Binding is
            // requested before startSip runs.
            activity.bindService(new Intent("com.alrevia.app.service.SipService").setPackage(activity.getPackageName()), activity.sipConnection, Context.BIND_AUTO_CREATE);
            
            activity.startSip();
            
		}else{
			// When HomeSIP.created is false nothing is shown. State 111 is likewise passed over
			// silently.
			if (!HomeSIP.created)
			{
			}else{
				if (HomeSIP.splashState == 111)
				{
				}else{
				
					// State 3 gets a second attempt through the secondary link rather than an
					// error message.
					if (HomeSIP.splashState == 3)
					{
						try{
							
							new SecondaryConfigTask(activity).execute();
							
						}catch (Exception e) {
							System.out.println("Error displaying progress 3");
						}
					}else{
						// Default text for any state not matched below. For example, state 0
						// becomes "Wrong Brandpin" and state 2 becomes "Inactive BrandPin".
						String userNewMsg = "Server Error";
						if (HomeSIP.splashState == 0)
						{
							userNewMsg = "Wrong Brandpin";
						}
						if (HomeSIP.splashState == 2)
						{
							userNewMsg = "Inactive BrandPin";
						}
						try{
				        
				        	// The dialog is built on activity.activity. A failure to build or show
				        	// it is only logged.
				        	new AlertDialog.Builder(activity.activity)
				        		.setTitle("ALERT")
				        		.setMessage(userNewMsg)
				        		.show();
				        
				        	
				        }catch (Exception e) {
				            AppLog.error("UserInfoActivity", "Error in alert first");
				        }
			        
				        try{
				        	progressDialog.dismiss();
				        }catch (Exception e) {
				            System.out.println("Error displaying progress wrong");
				        }
					}
				}
			}
			
		}
    }

    @Override
    protected Void doInBackground(Void... params) {
        return fetchConfig(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        showResult(result);
    }

    @Override
    protected void onPreExecute() {
		// Runs on the main thread before the fetch. Without a connection it only shows a toast;
		// doInBackground still runs afterwards.
		ConnectivityManager cm =
			(ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A wifi-only device has no mobile network info.
		NetworkInfo mobileInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
		boolean mobileConnected = mobileInfo != null && mobileInfo.isConnectedOrConnecting();
		boolean wifiConnected = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();

		if(mobileConnected || wifiConnected){
			// actionId is cleared only when some connection is present.
			AppConfig.actionId = "";
		}else{
			Toast.makeText(activity, "Please make sure your Network Connection is ON", Toast.LENGTH_LONG).show();
		}
    }
}
