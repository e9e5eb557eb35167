/*
 * Static entry point of the gifting plugin. init stores the platform environment, callbacks,
 * server URL and build type, reads ANDROID_ID and sets the initialized flag. launch then opens
 * GiftingActivity, which reports back through the package-private on* methods; these build
 * pipe-separated strings and forward them to Callbacks. markUsed and massPingServer post JSON to
 * serverURL plus "Gifting_Code/". deviceCountry is filled only by getCurrentCountryISO, and the
 * request builders and messages read that cached value, so it must be called first for them to
 * carry a country. destroy only clears the flag; every stored field keeps its value.
 */
package com.nordanix.plugins.aads.gifting;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.nordanix.plugins.aads.AAdsPlatformEnvironment;
import com.nordanix.plugins.astats.util.Common;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Gifting
{
  public static final Logger log = LoggerFactory.getLogger(Gifting.class);    
  
  public static String  serverURL;
  private static String gameObject;
  public static String  androidID      = null;
  public static String  gameBuildType  = null;
  public static String  deviceCountry  = null;
  
  /**
   * Codes reported as redeemed by onGiftingSuccess, each mapped to 1.
   */
  public static HashMap<String, Integer> RedeemedCodeMap = new HashMap<String, Integer>();  
  
  private static AAdsPlatformEnvironment platformEnvironment;
  
  private static Callbacks callbacks;
  private static boolean initialized;
  
  private static boolean isSupported = false;
  
  /**
   * Set while a markUsed request is pending and cleared by its callback.
   */
  private static Http http = null;  
  
  /**
   * A second call is ignored with a warning, so the first server URL and callbacks stay in effect.
   * A null platformEnvironment fails the Common.require check before any field is set.
   */
  public static void init(AAdsPlatformEnvironment platformEnvironment,
      Callbacks callbacks, String _serverURL, String _gameBuildType)
  {
    if(initialized) 
    {
      log.warn("Already initialized - ignore");
      return;
    }
    
    Common.require(platformEnvironment != null, "platformEnvironment == null");
    
    Gifting.platformEnvironment = platformEnvironment;
    Gifting.initialized         = true;
    
    androidID = Settings.Secure.getString( platformEnvironment.getCurrentActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
    log.debug("ANDROID_ID: {}", androidID);
    
    log.debug("Using server url: {}", _serverURL);
    
    gameBuildType = _gameBuildType;
    serverURL = _serverURL;
    
    Gifting.callbacks      = callbacks;
  }
  
  /**
   * Lowercases with Locale.US so the result does not depend on the device locale; "US" becomes
   * "us". The value is also cached for the request builders and callback messages.
   */
  public static String getCurrentCountryISO() {
    String countryCode = getDeviceCountryImpl(platformEnvironment.getCurrentActivity().getApplicationContext());
    deviceCountry = Common.str(countryCode).toLowerCase(Locale.US);
    return deviceCountry;
  }
  
  public static void destroy()
  {
    log.trace("destroy()");
    
    if(!initialized)
    {
      log.debug("Not initialized - ignore");
      return;
    }
    initialized = false;
  }
  
  /**
   * Throws through assertInitialized before init; the activity start is posted to the current
   * activity's UI thread.
   */
  public static void launch()
  {
    log.trace("launch()");
    
    assertInitialized();
    
    final Activity activity = platformEnvironment.getCurrentActivity();
    activity.runOnUiThread(new Runnable()
    {
      @Override
      public void run()
      {
      	Intent i = new Intent(activity, GiftingActivity.class);
      	activity.startActivity(i);        
      }
    });          
  }  
  
  
  /**
   * Only one request runs at a time: a call while one is pending is dropped, not queued. The
   * server's reply is ignored and the guard is cleared whatever the outcome.
   */
  public static void markUsed(String GiftingCode) {
	    log.trace("markUsed({})", GiftingCode);	 
	    
	    if(http != null) {
	    	log.error("HTTP request exists! Ignoring MarkUsed call");
	    	return;
	    }
	    
		http = new Http();		
		http.Query(serverURL + "Gifting_Code/", prepareMarkUsedPostData(GiftingCode),
				   new Http.CallBack(){
			           @Override
			           public void done(String result) {			        	   			        
			        	   http = null;
			           }
			           
			    }, platformEnvironment.getCurrentActivity().getApplicationContext());  
  }
  
  /**
   * Identifies the device by ANDROID_ID with idtype "a"; returns null if any step throws, such as
   * the package-info lookup.
   */
  public static String prepareMarkUsedPostData(String GiftingCode)
  {
	  JSONObject json = new JSONObject();
	  try 
	  {			
		  Context ctx = platformEnvironment.getCurrentActivity().getApplicationContext();
		  String  game = ctx.getPackageName();

		  String  id = androidID;
		  String  idType = "a";
		  
		  json.put("used", true);
		  json.put("code", GiftingCode);
		  json.put("id", id);
		  json.put("idtype", idType);			
		  json.put("game", game);
		  json.put("ver",  ctx.getPackageManager().getPackageInfo(game, 0).versionCode);
		  json.put("build",    gameBuildType);
		  json.put("country",  deviceCountry);
		  json.put("lang",     Locale.getDefault().getLanguage());
		  json.put("model",    Build.MANUFACTURER + " " + Build.MODEL);
		  json.put("timestamp", System.currentTimeMillis());
	  } 
	  catch (Exception e) 
	  {
		  log.error("Failed to build mark-used request", e);
		  return null;			
	  }

	  return json.toString();
  }  
  
  /**
   * Sends ten requests with the same fixed code, each with its own random id. Unlike markUsed it
   * does not check http and replaces it on every iteration.
   */
  static public void massPingServer() {
	    log.trace("massPingServer()");	    
	    
	    int numPings = 10; 
	    
	    for(int i = 0; i < numPings; i++) {
	    	String code = "GIFT39AXK2";
	    	
		    http = new Http();
		    http.Query(serverURL + "Gifting_Code/", preparePingPostData(code),
					new Http.CallBack() {
					       @Override
					       public void done(String result) {			        	   			        
					    	   http = null;
					       }
					       
					}, platformEnvironment.getCurrentActivity().getApplicationContext());		    
	    }
	  }  
  
  /**
   * Differs from the mark-used body: there is no "used" flag, the id is a fresh random value, and
   * a "campaign" field of 1 is added.
   */
  public static String preparePingPostData(String GiftingCode)
  {
	  JSONObject json = new JSONObject();
	  try 
	  {			
		  Context ctx = platformEnvironment.getCurrentActivity().getApplicationContext();
		  String  game = ctx.getPackageName();

		  String  id = "";
		  String  idType = "a";
		  
		  Random rand = new Random();
		  // Builds a five-digit string of the digits 0 to 9.
		  for(int i = 0; i < 5; i++)
			  id += "" + rand.nextInt(10);
		  
		  json.put("code", GiftingCode);
		  json.put("id", id);
		  json.put("idtype", idType);			
		  json.put("game", game);
		  json.put("ver",  ctx.getPackageManager().getPackageInfo(game, 0).versionCode);
		  json.put("build",    gameBuildType);
		  json.put("country",  deviceCountry);
		  json.put("lang",     Locale.getDefault().getLanguage());
		  json.put("model",    Build.MANUFACTURER + " " + Build.MODEL);
		  json.put("timestamp", System.currentTimeMillis());
		  json.put("campaign",  1);
	  } 
	  catch (Exception e) 
	  {
		  log.error("Failed to build ping request", e);
		  return null;			
	  }

	  return json.toString();
  }    
  
  
  /**
   * Message layout: code|campaign|sku|amount|country. For example, "C1|Spring|gems|100|us". The
   * country is the last value cached by getCurrentCountryISO.
   */
  static void onGiftingSuccess(String code, String campaignName, String sku, String amount)
  {
    log.trace("onGiftingSuccess({}, {}, {}, {})", code, campaignName, sku, amount);
    
    // The initialized check comes before the require checks, so after destroy even null arguments
    // are dropped silently.
    if(!isInitialized()) return;
    
    Common.require(code != null, "code == null");
    Common.require(campaignName != null, "campaign == null");
    Common.require(sku != null, "type == null");
    Common.require(amount != null, "amount == null");
    
    String m = String.format(Locale.ENGLISH,
                             "%s|%s|%s|%s|%s",
                             code,
                             campaignName,
                             sku,
                             amount,
                             deviceCountry);


    // The code is recorded before the callback runs, so the map already holds it during the
    // callback.
    RedeemedCodeMap.put(code, 1);  
    
    if(callbacks != null) 
    	callbacks.onGiftingSuccess(m);
  }
  
  /**
   * Message layout: code|error|msg|country, for example "C1|2|expired|us"; campaignName is only
   * logged.
   */
  static void onGiftingFailure(String code, String campaignName, int error, String msg)
  {
    log.warn("onGiftingFailure({}, {}, {}, {})", code, campaignName, error, msg);
    
    if(!isInitialized()) return;
    
    Common.require(msg != null, "message == null");
    
    String m = String.format(Locale.ENGLISH,
                             "%s|%s|%s|%s",
                             code,
                             error,
                             msg,
                             deviceCountry);
    
    if(callbacks != null)
    	callbacks.onGiftingFailure(m);
  }  
  
  static void onCampaignClicked(String campaignName)
  {
    log.trace("onCampaignClicked({})", campaignName);
    
    if(!isInitialized()) return;
    
    Common.require(campaignName != null, "campaignName == null");
    
    if(callbacks != null)
    	callbacks.onCampaignClicked(campaignName);
  }
  
  static void onCloseGifting()
  {
    log.trace("onCloseGifting()");
    
    if(!isInitialized()) return;

    if(callbacks != null)
    	callbacks.onCloseGifting();
  }  
  
  public interface Callbacks
  {        
    public void onGiftingSuccess(String message);
    
    public void onGiftingFailure(String message);
    
    public void onCampaignClicked(String campaignName);
    
    public void onCloseGifting();
  }
  
  /**
   * launch throws IllegalStateException before init or after destroy.
   */
  private static void assertInitialized()
  {
    if(!initialized)
    {
      String m = String.format("%s is not initialized", Gifting.class.getSimpleName());
      throw new IllegalStateException(m);
    }
  }  
  
  /**
   * The gifting screen can outlive destroy; its events are then dropped.
   */
  private static boolean isInitialized()
  {
    if(!initialized)
    {
      log.debug("Not initialized - ignore");
    }
    return initialized;
  }
  
  /**
   * Tries the SIM country first; if that is empty and coarse location permission is granted, it
   * reverse-geocodes the last known location from the best enabled coarse provider. Every dead end
   * falls back to the default locale's country.
   */
  private static String getDeviceCountryImpl(Context context)
  {
    TelephonyManager telMngr = (TelephonyManager) context
        .getSystemService(Context.TELEPHONY_SERVICE);
    String countryCode = telMngr.getSimCountryIso();
    
    
  	if(TextUtils.isEmpty(countryCode)) {
  		if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
  			LocationManager loc_mgr = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);    		          
  			Criteria _criteria = new Criteria();
  			_criteria.setAccuracy(Criteria.ACCURACY_COARSE);
  			String provider = loc_mgr.getBestProvider(_criteria, true);
  			if(provider != null) {
  				Location loc = loc_mgr.getLastKnownLocation(provider);    		            		            		    				
  				if(loc != null) {
  					log.debug("Location obtained: ({}, {})", loc.getLatitude(), loc.getLongitude());
  					
  					try {
  						Geocoder gcd = new Geocoder(context);    		            	
  						// Only the first address is requested; an I/O failure of the geocoder
  						// falls back to the default locale's country.
  						List<Address> addresses = gcd.getFromLocation(loc.getLatitude(), loc.getLongitude(), 1);
  						if(addresses != null && addresses.size() > 0) {
  							Address address = addresses.get(0);
  							String tmpCode = address.getCountryCode();
  							
							log.debug("{}", address);
							
							if(!TextUtils.isEmpty(tmpCode)) {
								countryCode = tmpCode;
							} else {
								countryCode = Locale.getDefault().getCountry();
							}
  						}
  						else {
  							countryCode = Locale.getDefault().getCountry();
  						}
  					} catch (IOException e) {
  						log.warn("Failed to decode address from location", e);
  						countryCode = Locale.getDefault().getCountry();
  					}
				}
  				else
  					countryCode = Locale.getDefault().getCountry();
			}
  			else
  				countryCode = Locale.getDefault().getCountry();
        }  		    		
  		else
  			countryCode = Locale.getDefault().getCountry();
    }  		    
  	
  	return countryCode;
  }
}
