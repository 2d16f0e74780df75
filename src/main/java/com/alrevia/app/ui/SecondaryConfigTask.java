/*
 * Retries configuration through a fallback sequence after the first request failed, then finishes
 * login or shows an alert. The background step first makes sure AppConfig.newLink is set, copying
 * the primary link, method, iv and key when it is empty. It then stores the values and requests
 * user info. If that request does not return state 5, it stores the primary values and tries once
 * more with them. Results reach the main-thread step only through HomeSIP.splashState: 3 marks a
 * failed request and 33 a failure that escapes the inner handlers. On state 5 the main-thread step
 * stores server settings, binds the SIP service and starts SIP, the same as ConfigFetchTask.
 */
package com.alrevia.app.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.alrevia.app.config.AppConfig;
import com.alrevia.app.utils.AppLog;
import com.alrevia.app.utils.PrefStore;

class SecondaryConfigTask extends AsyncTask<Void, Void, Void> {
    final HomeSIP activity;
    String errorMessage = null;

    SecondaryConfigTask(HomeSIP activity) {
        this.activity = activity;
    }

    /**
     * Each step writes both the preference files and the Splash statics. The request that follows
     * therefore reads the same link and method that were just stored.
     */
    protected Void fetchSecondaryLink(Void... params) {
    	
    	try
    	{
	    	try
	    	{
	    		// An empty newLink means no secondary link is known, so the primary set is used.
	    		// If newLink is null, this throws, the first catch only logs it, and the request
	    		// below uses the unchanged Splash.serverUrl.
	    		if(( AppConfig.newLink).length() == 0)
	    		{
	    			AppConfig.newLink = AppConfig.primaryLink;
	    			AppConfig.newMethod = AppConfig.primaryMethod;
	    			
	    			AppConfig.newIv = AppConfig.primaryIv;
	    			AppConfig.newAesKey = AppConfig.primaryAesKey;
	    		}
				
	    		SharedPreferences.Editor opxmleditor = activity.opxmlPrefs.edit();
				opxmleditor.putString("opxmllink", AppConfig.newLink);
				opxmleditor.commit();
				

				SharedPreferences.Editor methodeditor = activity.methodPrefs.edit();
				methodeditor.putString("method_name", AppConfig.newMethod);
				// Here the iv and key are written even when blank, unlike the success branch
				// below, which keeps stored values for blank ones.
				methodeditor.putString("iv", AppConfig.newIv);
				methodeditor.putString("aes_enckey", AppConfig.newAesKey);
				
				
				methodeditor.commit();
					
			 	
			 	Splash.serverUrl = AppConfig.newLink;
			 	
				Splash.methodName = AppConfig.newMethod;
				
			}catch(Exception ex){System.out.println("Responsedata Second:> JSON Parsing Error :: "+ex.getLocalizedMessage());}
	    	try
	    	{
	    		try
	    		{
	    			// An exception here sets state 3 and returns at once, so the primary-link
	    			// retry is skipped.
	    			HomeSIP.splashState = AppConfig.requestUserInfo(Splash.serverUrl, Splash.methodName, activity.profile!=null?activity.profile.password:null);
	    		}catch(Exception ex){
	    			HomeSIP.splashState = 3;
	    			System.out.println("resultRequest :: Opxml sec link :: "+ex.getLocalizedMessage());
	    			return null;
	    		}
				// State 5 keeps the secondary link, which is stored again with the same rules for
				// blank iv and key that ConfigFetchTask uses.
				if(HomeSIP.splashState == 5)
				{
		    					SharedPreferences.Editor opxmleditor = activity.opxmlPrefs.edit();
			    			opxmleditor.putString("opxmllink", AppConfig.newLink);
			    			opxmleditor.commit();
			    					
			    			SharedPreferences.Editor methodeditor = activity.methodPrefs.edit();
			    			methodeditor.putString("method_name", AppConfig.newMethod);
			    				
			    					
			    			if(AppConfig.newIv.trim().length() > 0)	
			    			{	
			    			methodeditor.putString("iv", AppConfig.newIv);
			    			}	
			    					
			    			if(AppConfig.newAesKey.trim().length() > 0)	
			    			{	
			    					methodeditor.putString("aes_enckey", AppConfig.newAesKey);
			    			}	
				    					
			    			methodeditor.commit();
			    					
			    			 Splash.serverUrl = AppConfig.newLink;
				    					
			    			 Splash.methodName = AppConfig.newMethod;
			    				
			    				
							}else{
								
								
								// Any result other than 5 saves the primary link, method, iv and
								// key, then retries once with them. An exception in that retry
								// sets state 3.
								SharedPreferences.Editor opxmleditor = activity.opxmlPrefs.edit();
								opxmleditor.putString("opxmllink", AppConfig.primaryLink);
								opxmleditor.commit();
								

								SharedPreferences.Editor methodeditor = activity.methodPrefs.edit();
								methodeditor.putString("method_name", AppConfig.primaryMethod);
								methodeditor.putString("iv", AppConfig.primaryIv);
								methodeditor.putString("aes_enckey", AppConfig.primaryAesKey);
								
								
								methodeditor.commit();
									
							 	
							 	Splash.serverUrl = AppConfig.primaryLink;
							 	
								Splash.methodName = AppConfig.primaryMethod;
								
								// This result replaces the earlier state. For example, a retry
								// that returns 2 shows "Inactive BrandPin." rather than the first
								// state.
								HomeSIP.splashState = AppConfig.requestUserInfo(Splash.serverUrl, Splash.methodName, activity.profile!=null?activity.profile.password:null);
								
								// On success the primary link and method are saved again. The iv and key
								// written from the primary values stay in place.
								if(HomeSIP.splashState == 5)
								{
									
									SharedPreferences.Editor opxmleditor1 = activity.opxmlPrefs.edit();
									opxmleditor1.putString("opxmllink", AppConfig.primaryLink);
									opxmleditor1.commit();
									

									SharedPreferences.Editor methodeditor1 = activity.methodPrefs.edit();
									methodeditor1.putString("method_name", AppConfig.primaryMethod);
									methodeditor1.commit();
										
								 	
								 	Splash.serverUrl = AppConfig.primaryLink;
								 	
									Splash.methodName = AppConfig.primaryMethod;
									
								}
							}
			}catch(Exception ex){HomeSIP.splashState = 3; System.out.println("Responsedata Second:> JSON Parsing Error :: "+ex.getLocalizedMessage());}
    	}catch(Exception e){
    		// Only an exception outside the nested handlers reaches here; showResult reports 33 as
    		// "Server Error 2".
    		HomeSIP.splashState = 33;
    		System.out.println("resultRequest :: get sec link :: "+e.getLocalizedMessage());
    	}
    	
		return null;

    }
    
    /**
     * Runs on the main thread. When HomeSIP.created is false, the activity is finished and no
     * state is reported.
     */
    protected void showResult(Void result) {
        super.onPostExecute(result);

        
        
        if (HomeSIP.created) {
			
        	
        	if (HomeSIP.splashState == 5)
    		{
        		activity.prefs = new PrefStore(activity.getApplicationContext());
        		activity.prefs.setString("settabhost", "1");
                
        		Login.loggedIn = true;
                
        		// The same transfer of settings as ConfigFetchTask.showResult: vpn, newKey and
        		// pref must be non-null whenever pollTime is.
        		if (AppConfig.pollTime != null)
        		{
        			
                    activity.prefs.setString("ptime", AppConfig.pollTime.trim());
                    activity.prefs.setString("vpn", AppConfig.vpn.trim());
                    activity.prefs.setString("newkey", AppConfig.newKey.trim());

                    activity.prefs.setString("en_pref", AppConfig.enPref);
                    activity.prefs.setString("pref", AppConfig.pref.trim());
                    activity.prefs.setString("webcdr", AppConfig.webCdr);
                    
                    activity.helper.applySettings();
                    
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
        		
                activity.bindService(new Intent("com.alrevia.app.service.SipService").setPackage(activity.getPackageName()), activity.sipConnection, Context.BIND_AUTO_CREATE);
                activity.startSip();
        		            
	    		}else{
				        // Reached for any state other than 5. State 3 reads "Server Error 3" and
				        // state 33 reads "Server Error 2".
				        String userNewMsg = "";
				        
				     
		        if (HomeSIP.splashState == 3){
					
					try{
			        	new AlertDialog.Builder(activity.activity)
			        		.setTitle("ALERT")
			        		.setMessage("Server Error 3")
			        		.show();
					}catch (Exception e) {
			        	AppLog.error("Settings_Tab", "Error in alert server2");
			        }
				}else if (HomeSIP.splashState == 33){
					
					try{
			        	new AlertDialog.Builder(activity.activity)
			        		.setTitle("ALERT")
			        		.setMessage("Server Error 2")
			        		.show();
					}catch (Exception e) {
				        AppLog.error("UserInfoActivity", "Error in alert server2");
				    }
				}else{
		        
		        	// Only state 2 is told apart here; every other value, including 0 and 111,
		        	// shows "Wrong Brandpin.".
		        	if (HomeSIP.splashState == 2)
			        {
			        	userNewMsg = "Inactive BrandPin.";
			        }else{
			        	userNewMsg = "Wrong Brandpin.";
			        }
		        
			        try{
			        
			        	new AlertDialog.Builder(activity.activity)
			        		.setTitle("ALERT")
			        		.setMessage(userNewMsg)
			        		.show();
			        }catch (Exception e) {
			            AppLog.error("UserInfoActivity", "Error in alert second");
			        }
			        
					}
					
        		}
        }else{
        	activity.finish();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {
        return fetchSecondaryLink(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        showResult(result);
    }

    @Override
    protected void onPreExecute() {
    }
}
