/*
 * Sends a gift code, with device and app details, to the server's Gifting_Code/ endpoint and maps
 * the reply to a result code and a string resource name. sendActiveCode lets only one request run
 * at a time, tracked by the http field, and the Http callback runs ParseCode on the background
 * thread. ShowResult reports the outcome to Gifting and posts message 2 with the amount on
 * success, or message 5 otherwise, to GiftingActivity's handler.
 */
package com.nordanix.plugins.aads.gifting;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Message;
import android.text.TextUtils;

import java.util.Locale;

import org.json.JSONObject;

public class Redeem {
	/**
	 * Non-null while a request is in flight; the callback clears it after parsing.
	 */
	private Http http = null;
	private Activity currEnv = null;
	/**
	 * The code of the request in flight; ShowResult reads it for reporting and then clears it.
	 */
	private String curCode = null;
	
	public Redeem(Activity env)
	{
		currEnv = env;
		http = null;
	}
	
	/**
	 * An empty code is reported at once as -6 and no request is sent; while a request is pending,
	 * further calls are dropped.
	 */
	public void sendActiveCode(String code, long campaign){
		if( TextUtils.isEmpty(code) ){ 
			ShowResult(-6);
			return;
		}
		
		if( http == null )
		{
			curCode = code;
			http = new Http();
			http.Query(Gifting.serverURL + "Gifting_Code/", PreparePostData(code, campaign), new Http.CallBack() {
				@Override
				public void done(String strRetCode)
				{
					ParseCode(strRetCode);
					http = null;
				}
			}, currEnv.getApplicationContext());
		}
	}
	
	/**
	 * The reply is pipe-separated, with a status key first. "OK" needs exactly two more fields, a
	 * resource and a value; for example, "OK|coins|50" gives success with amount 50. Other known
	 * keys map through nStatus, and unknown keys, such as "HTTP 500", or an OK with the wrong
	 * field count give -7. Always returns true.
	 */
	public boolean ParseCode(String strServerText) {
		if( TextUtils.isEmpty(strServerText) ){
			ShowResult(-7);
			return true;
		}
		String strList[] = strServerText.split("\\|");

		// split drops trailing empty fields, so a reply made only of pipes, such as "|", gives
		// zero fields.
		if( strList.length < 1 ){
			ShowResult(-7);
		}else{
			String strKeys[] = new String[]{"OK", "USED", "TIMEOUT", "DATABASE", "EMPTY", "CODETYPE", "CODE", "ANDROIDID", "PACKAGE", 
					"VERSION", "MARKET", "REGION", "EXPIRATION", "CAMPAIGN"};
			// Parallel to strKeys by index: USED is -1, TIMEOUT -3, DATABASE and EMPTY -7, and the
			// rest -2 for an invalid code; OK is handled separately below.
			int nStatus[] = new int[]{0, -1, -3, -7, -7,
					-2, -2, -2, -2,
					-2, -2, -2, -2,
					-2
			};
			
			if( nStatus.length != strKeys.length ){
				ShowResult(-100);
				return true;
			}
			
			if( !strList[0].equals(strKeys[0]) )
			{
				int i=0;
				for(; i<strKeys.length; i++ )
				{
					if( strList[0].equals(strKeys[i]) )
					{
						ShowResult(nStatus[i]);
						break;
					}
				}
				
				if( i>=strKeys.length ){
					ShowResult(-7);
				}
				return true;
			}else if( strList.length == 3 ){
				ShowResult(0, strList[1], strList[2]);
			}else{
				ShowResult(-7);
			}
		}
		return true;
	}

	private void ShowResult(int nErrorCode){
		ShowResult(nErrorCode, "", "");
	}
	private void ShowResult(int nErrorCode, String sResource, String sValue)
	{
		String strRetCode = "Unknown";
		switch( nErrorCode ){
		case 0:
			// A code already in Gifting.RedeemedCodeMap is reported as used (-1) even when the
			// server accepted it, so onGiftingSuccess is not called again while the code is in the
			// map.
			if( !Gifting.RedeemedCodeMap.containsKey(curCode) ) {
				Gifting.onGiftingSuccess(curCode, (GiftingActivity.curCampaign != null ? GiftingActivity.curCampaign.name : ""), sResource, sValue);
				strRetCode = "gifting_code_redeemed";
			} else {
				nErrorCode = -1;
				strRetCode = "gifting_code_used";
			}
			break;
		case -1:
			strRetCode = "gifting_code_used";
			break;
		case -2:
			strRetCode = "gifting_invalid_code";
			break;
		case -3:
			strRetCode = "gifting_connection_timed_out";
			break;
		case -6:
			strRetCode = "gifting_null_code";
			break;
		case -7:
			strRetCode = "gifting_connection_to_server_failed";
			break;
		default:
			strRetCode = "Unknown";
			break;
		}
		
		// Every non-zero outcome, including a duplicate rewritten above, reaches onGiftingFailure
		// with its resource name.
		if( nErrorCode != 0 ){
			Gifting.onGiftingFailure(curCode, (GiftingActivity.curCampaign != null ? GiftingActivity.curCampaign.name : ""), nErrorCode, strRetCode);
		}
		
        Message msg = GiftingActivity.uiHandler.obtainMessage(nErrorCode == 0 ? 2 : 5);
        msg.obj = strRetCode;
        
        if( nErrorCode == 0 ){
			msg.arg1 = 0;
			// sValue must be a decimal integer; otherwise Integer.parseInt throws
			// NumberFormatException before the message is sent.
			msg.arg2 = Integer.parseInt(sValue);
		}
        msg.sendToTarget();		
		
		curCode = null;
	}
	
	/**
	 * Returns null if any step fails, for example when the package info lookup throws
	 * NameNotFoundException.
	 */
	private String PreparePostData(String code, long campaign) {
		JSONObject json = new JSONObject();
		try {
			Context ctx = currEnv.getApplicationContext();
			String game = ctx.getPackageName();
			String id = Gifting.androidID;
			String idType = "a";
			
			json.put("code", code);
			json.put("id", id);
			json.put("idtype",  idType);
			json.put("game",  game);
			json.put("ver", ctx.getPackageManager().getPackageInfo(game, 0).versionCode);
			json.put("build", Gifting.gameBuildType);
			json.put("country", Gifting.deviceCountry);
			json.put("lang", Locale.getDefault().getLanguage());
			json.put("model", Build.MANUFACTURER + " " + Build.MODEL);
			// Milliseconds since the epoch, taken when the request is built.
			json.put("timestamp", System.currentTimeMillis());
			json.put("campaign", campaign);
		}catch(Exception e){
			Gifting.log.error("Failed to build redeem request", e);
			return null;
		}
		return json.toString();
	}
}
