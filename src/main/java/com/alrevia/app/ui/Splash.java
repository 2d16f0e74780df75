package com.alrevia.app.ui;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.TextView;

import com.alrevia.app.R;
import com.alrevia.app.api.SipProfile;
import com.alrevia.app.config.AppConfig;
import com.alrevia.app.db.DBProvider;
import com.alrevia.app.utils.AppLog;
import com.alrevia.app.utils.GetLocation;
import com.alrevia.app.utils.PrefStore;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

@TargetApi(Build.VERSION_CODES.ECLAIR)
public class Splash extends Activity {
	
	public static int resultCode = 5;
	
	/**
	 * Set to 22 by onCreate and to 11 by ConfigFetchTask.
	 */
	public static int retryDelay = 11;
	
	/**
	 * The default request link. onCreate stores it only when no usable link is saved, then
	 * replaces it with the saved value.
	 */
	public static String serverUrl = "https://opxml.example";
	
	public static String defaultLabelE = "Seagull";
	public static String defaultLabelF = "Seagull";
	
	/**
	 * onCreate sets this to the method name it loaded from preferences.
	 */
	public static String methodNameCopy = "Jolly";
	
	/**
	 * The default method value. onCreate stores it only when the link is being seeded, then
	 * overwrites it with the stored method.
	 */
	public static String methodName = "29501;29800";
	
	/**
	 * Default key values. onCreate reads each one back from the "key" preference file, using the
	 * current value as the fallback, and trims it.
	 */
	public static String webKey = "lsxctu";
	public static String countryKey = "vdvnbzts";
	public static String carrierKey = "qkezfktd";
	public static String imeiKey = "fwpdnkff";
	public static String versionKey = "jmmkunzm";
	public static String encKey = "vzknjxgg";
	private PrefStore prefs;
	
	/**
	 * onCreate clears this when it opens HomeSIP.
	 */
	public static boolean sessionActive; 
	
	
	/**
	 * Filled by detectLocation and onCreate, which also save countryName, ispName, imei and
	 * appVersion to preferences.
	 */
	public static String countryName = "";
	public static String ispName = "";
	public static String imei = "";
	public static String appVersion = "";
	public static String osVersion = "";
	
	public static String appVersionName;
	
	
	
	private SharedPreferences linkPrefs;
	
	private SharedPreferences methodPrefs;
	private SharedPreferences keyPrefs;
	
	
	private SharedPreferences countryPrefs;
	private SharedPreferences carrierPrefs;
	private SharedPreferences imeiPrefs;
	private SharedPreferences versionPrefs;

	
	private SharedPreferences shortcutPrefs;
	
	private SharedPreferences locationPrefs;
	private SharedPreferences ispNamePrefs;
	
	private SharedPreferences imeiNumPrefs;
	private SharedPreferences versionNumPrefs;
	
	private SipProfile sipProfile = null;
	private boolean backPressed;    
	private boolean started = false;
	
	
	
	/**
	 * onCreate sets this true when it opens Login and false when it opens HomeSIP. The
	 * configuration tasks set it true on state 5.
	 */
	static public boolean openedLogin;
	
	
	PrefStore appPrefs;
    /**
     * While this is false, detectLocation stores "Wifi" as the carrier name instead of the SIM
     * operator name.
     */
    boolean useSimOperator = false;
    boolean initialized = false;
    
    
    /**
     * Leaving through home or a similar action finishes the screen, so it does not stay behind the
     * next activity.
     */
    @Override  
    protected void onUserLeaveHint() 
    {    
        finish();    
    } 
    
    
    GetLocation locator;
    
    /**
     * Sets countryName from the network ISO country code and falls back to a GPS fix plus Geocoder
     * when that code is empty. It then sets ispName and saves both. Fallback values differ by
     * path: "null" when a telephony or geocoder call fails or no location provider is available,
     * and "" when the geocoder finds nothing or the outer block throws.
     */
    private void detectLocation() {
    	
		try {
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			countryName = telephonyManager.getNetworkCountryIso();
		} catch (Exception e) {
			AppLog.error("Splash","Impossible to find Country Name !!");
			countryName = "null";
		}
		
		try{
		    
		    // The location lookup runs only when the network reported an empty country code.
		    if(countryName.length()== 0 || countryName.equals(null))
		    {
		        // create class object
		    	locator = new GetLocation(this);

		        // check if GPS enabled	
		        if(locator.canGetLocation())
		        {
		        	
		            double latitude = locator.getLatitude();
		            double longitude = locator.getLongitude();
		            // A fix at 0.0, 0.0 is taken as no fix, and the network ISO code is read
		            // again.
		            if ((Double.toString(latitude)).equals("0.0") && (Double.toString(longitude)).equals("0.0"))
					{
		            	try {
		        			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		        			countryName = telephonyManager.getNetworkCountryIso();
		        		} catch (Exception e) {
		        			AppLog.error("Splash","Impossible to find Country Name !!");
		        			countryName = "null";
		        		}
					}
		            else
		            {
					    // Locale.ENGLISH makes the geocoder return English names, so the stored
					    // country name does not depend on the device language.
					    Geocoder geocoder = new Geocoder(this, Locale.ENGLISH);
					    List<Address> addresses;
					    try {
							addresses = geocoder.getFromLocation(latitude,longitude, 1);
							if (addresses != null && !addresses.isEmpty()) {
								Address returnedAddress = addresses.get(0);
			

								StringBuilder addressStr = new StringBuilder("Address:\n");
				
								for (int i=0; i<returnedAddress.getMaxAddressLineIndex(); i++)
								{
									addressStr.append(returnedAddress.getAddressLine(i)).append("\n");
								}          	
			
								// The "" prefix turns a null country name into the four-letter
								// text "null" rather than a null reference.
								countryName = "" + returnedAddress.getCountryName();
			          	
			          
							}else {
								countryName = "";
							}
			         
					          
					    } catch (IOException e) {
							e.printStackTrace();
							
							AppLog.error("Splash","Impossible to find GPS Country Name !!");
							countryName = "null";
						}
		            }
		        }else{
		            countryName = "null";
		        }
		    }
		    
			try{
	        	TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

				// An empty SIM country code gives "Wifi" even when useSimOperator is true.
				if((telephonyManager.getSimCountryIso().length()== 0) || (!useSimOperator))
				{
					ispName = "Wifi";
				}else{
					ispName = telephonyManager.getSimOperatorName();
				}
				
				if(ispName.length()== 0 && ispName.equals(null))
				{
					ispName = "wifi";
				}
			    
			}catch(Exception e){
				ispName = "Wifi";
				AppLog.error("Splash","Impossible to find ISP !!");
			}
		    
		}catch(Exception e){
		  AppLog.error("Splash","Impossible to find CountryName & ISP !!");
		  countryName = "";
		  ispName = "";
		}
		
		// Both names are saved after every branch, so the preferences hold whichever fallback
		// value the path produced.
		SharedPreferences.Editor locationeditor = locationPrefs.edit();
		locationeditor.putString("locationname", countryName);
		locationeditor.commit();
		
		SharedPreferences.Editor ispnameeditor = ispNamePrefs.edit();
		ispnameeditor.putString("ispname", ispName);
		ispnameeditor.commit();
		
    }
	
	/**
	 * Returns true when mobile or wifi is connected or connecting. A device without mobile network
	 * info, such as a wifi-only tablet, goes by its wifi. If the check throws, the result stays true.
	 */
	public static boolean isNetworkAvailable(Context context)
	{
		boolean isNetworkConnected=true;
		try
		{
			ConnectivityManager connectivity =  (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo mobileInfo = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			boolean mobile = mobileInfo != null && mobileInfo.isConnectedOrConnecting();
			boolean wifi = connectivity.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
			isNetworkConnected = mobile || wifi;
		}catch(Exception ex){}
        return isNetworkConnected;
     }

	@Override
    public void onBackPressed() {
        backPressed = true;
        finish();
    } 
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		
		appPrefs = new PrefStore(getApplicationContext());
		
		// Replaces the default of 11; ConfigFetchTask sets it back to 11.
		retryDelay = 22;
			
		osVersion = android.os.Build.VERSION.RELEASE;
		
		TextView spversion = findViewById(R.id.spversion);
		try {
			// If the package lookup fails, the version label keeps its layout text and
			// appVersionName keeps its previous value.
			PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			appVersionName = packageInfo.versionName;
			spversion.setText("Version:"+packageInfo.versionName);
			spversion.setTextColor(Color.WHITE);
		} catch (Exception e) {
		}
		
		prefs = new PrefStore(getApplicationContext());
		
		// The profile with id 1 is loaded here; its id below decides whether Login or HomeSIP
		// opens.
		sipProfile = SipProfile.getProfileById(this,
				1L, DBProvider.PROFILE_COLUMNS);
		
		// Both values are reset each time this screen is created.
		prefs.setBoolean("isContact", false);
		
		prefs.setString("totalCalls", "0");
		
		
		
		// Network state is probed here, but the result is not used.
		try{
			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			boolean mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE).isConnectedOrConnecting();
			boolean wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting();
		}catch(Exception ex){}
		
		
		// Each value lives in its own private preference file, opened by the name given here.
		linkPrefs = getApplicationContext().getSharedPreferences("opxmllink", MODE_PRIVATE);
		methodPrefs = getApplicationContext().getSharedPreferences("method_name", MODE_PRIVATE);
		keyPrefs = getApplicationContext().getSharedPreferences("key", MODE_PRIVATE);
		
		countryPrefs = getApplicationContext().getSharedPreferences("counrtkey", MODE_PRIVATE);
		carrierPrefs = getApplicationContext().getSharedPreferences("ispkey", MODE_PRIVATE);
		imeiPrefs = getApplicationContext().getSharedPreferences("imeikey", MODE_PRIVATE);
		versionPrefs = getApplicationContext().getSharedPreferences("versionkey", MODE_PRIVATE);
		
		
		shortcutPrefs = getApplicationContext().getSharedPreferences("appshortcut", MODE_PRIVATE);
		
		locationPrefs = getApplicationContext().getSharedPreferences("locationname", MODE_PRIVATE);
		ispNamePrefs = getApplicationContext().getSharedPreferences("ispname", MODE_PRIVATE);
		
		imeiNumPrefs = getApplicationContext().getSharedPreferences("imeinum", MODE_PRIVATE);
		versionNumPrefs = getApplicationContext().getSharedPreferences("versionnum", MODE_PRIVATE);
		
		String check_link = linkPrefs.getString("opxmllink", "");
		// Defaults are written only when no usable link is stored. Otherwise earlier values,
		// including links saved after a successful request, are left alone.
		if(check_link.length() == 0 || check_link.equals("http://"))
		{
			
			SharedPreferences.Editor editor = linkPrefs.edit();
			editor.putString("opxmllink", Splash.serverUrl);
			editor.commit();
			
			SharedPreferences.Editor methodeditor = methodPrefs.edit();
			methodeditor.putString("method_name", Splash.methodName);
			methodeditor.commit();

			
			SharedPreferences.Editor webkeyeditor = keyPrefs.edit();
			webkeyeditor.putString("webkey", Splash.webKey);
			webkeyeditor.commit();
			
			
			
			SharedPreferences.Editor countryeditor = countryPrefs.edit();
			countryeditor.putString("save_country_key", Splash.countryKey);
			countryeditor.commit();
			
			SharedPreferences.Editor carriereditor = carrierPrefs.edit();
			carriereditor.putString("save_carrier_key", Splash.carrierKey);
			carriereditor.commit();
			
			
			SharedPreferences.Editor imeieditor = imeiPrefs.edit();
			imeieditor.putString("save_imei_key", Splash.imeiKey);
			imeieditor.commit();
			
			
			SharedPreferences.Editor versioneditor = versionPrefs.edit();
			versioneditor.putString("save_version_key", Splash.versionKey);
			versioneditor.commit();
			
			
		}
		 // The defaults assigned above are replaced with the stored values, so later requests use
		 // whatever was last saved.
		 serverUrl = linkPrefs.getString("opxmllink", "");
		 
		 // Read with an empty fallback, so a link stored without a method leaves methodName empty.
		 methodName = methodPrefs.getString("method_name", "");
		 
		 methodNameCopy = methodName;
		 
		 
		 // Each key falls back to its current static value when the entry is missing, then is
		 // trimmed of surrounding whitespace.
		 webKey = keyPrefs.getString("webkey", Splash.webKey);
		 webKey = webKey.trim();
		 
		 countryKey = keyPrefs.getString("save_country_key", Splash.countryKey);
		 countryKey = countryKey.trim();
		 
		 carrierKey = keyPrefs.getString("save_carrier_key", Splash.carrierKey);
		 carrierKey = carrierKey.trim();
		 
		 imeiKey = keyPrefs.getString("save_imei_key", Splash.imeiKey);
		 imeiKey = imeiKey.trim();
		 
		 versionKey = keyPrefs.getString("save_version_key", Splash.versionKey);
		 versionKey = versionKey.trim();
		 
		try{
			// Any failure while writing the file is ignored, and startup continues with location
			// detection.
			createCallFlagFile();
		}catch(Exception ex){}
		detectLocation();
		
		try{
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
 			// Any exception here, such as one raised when the phone-state permission is missing,
 			// stores "00000" as the device id.
 			imei = telephonyManager.getDeviceId();
		}catch(Exception e){
			imei="00000";
			AppLog.error("Splash","Impossible to find imei !!");
		}
		
		
		try{
			// A failed package lookup stores a fixed fallback version string instead.
			appVersion = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0).versionName;
		}catch(PackageManager.NameNotFoundException e){
			appVersion = "1.3.2";
			AppLog.error("Splash","Impossible to find version of current package !!");
		}
		
		SharedPreferences.Editor imeieditor = imeiNumPrefs.edit();
		imeieditor.putString("imeinum", imei);
		imeieditor.commit();
		
		SharedPreferences.Editor versioneditor = versionNumPrefs.edit();
		versioneditor.putString("versionnum", appVersion);
		versioneditor.commit();
		
		
		// Cleared before either activity starts. ConfigFetchTask clears it again only when a
		// connection is present.
		AppConfig.actionId = "";
		 
		if(sipProfile.id == -1L) {
			// No account configured, open login.
			openedLogin = true;
	        
			startActivity(new Intent(this, Login.class));
	        
	        finish();
		}
		else
		{
			openedLogin = false;
			sessionActive = false;
			
			startActivity(new Intent(this, HomeSIP.class));
		}
		// Runs on both paths, so the splash closes after it starts the next screen.
		finish();
	}
	
	/**
	 * Creates or overwrites a private file that holds a single zero byte. The stream is closed by
	 * try-with-resources, and every error is swallowed.
	 */
	private void createCallFlagFile()
	{
		try(FileOutputStream fos = openFileOutput("abc.txt", MODE_PRIVATE)){
			fos.write(0);
		}catch(Exception e){}
	}
	
}
