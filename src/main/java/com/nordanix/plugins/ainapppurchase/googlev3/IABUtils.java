/*
 * Holds the key names and numeric result codes used when reading in-app billing Bundles and
 * Intents. It also has static helpers that turn those results into ints, readable labels and
 * single JSON fields. The helpers keep no state and are called directly, for example by the
 * sibling IabHelper.
 */
package com.nordanix.plugins.ainapppurchase.googlev3;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IABUtils {

	private static final Logger log = LoggerFactory.getLogger(IABUtils.class);
	
	/**
	 * Key under which both response-code readers below look up the result, in a Bundle or in an
	 * Intent's extras.
	 */
	public final static String RESPONSE_CODE = "RESPONSE_CODE";
	public final static String GET_SKU_DETAILS_ITEM_LIST = "ITEM_ID_LIST";
	public final static String GET_SKU_DETAILS_ITEM_TYPE_LIST = "ITEM_TYPE_LIST";
	
	/**
	 * Code 2 has no constant here, and getResponseDesc labels it Unknown.
	 */
	public final static int BILLING_RESPONSE_RESULT_OK = 0;
	public final static int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public final static int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public final static int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public final static int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public final static int BILLING_RESPONSE_RESULT_ERROR = 6;
	public final static int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	public final static int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;	
	public final static int BILLING_RESPONSE_RESULT_PROMO_ELIGIBLE = 9;
	public final static int BILLING_RESPONSE_RESULT_NOT_PROMO_ELIGIBLE = 10;
	
	public final static String ITEM_TYPE_INAPP = "inapp";
	public final static String ITEM_TYPE_SUBS = "subs";
		
	public final static String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
	public final static String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public final static String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public final static String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public final static String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public final static String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public final static String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
	public final static String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";
		
	/**
	 * Splits one fixed string on '/' into eleven labels, so the array index equals the code and
	 * each label carries its own number: 7 gives "7:Item Already Owned". A code below 0 or above
	 * 10 keeps the fallback, so 12 gives "12:Unknown".
	 */
	public static String getResponseDesc(long code) {
		String[] iabmsgs = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/" +
				"5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned/9:Promo eligible/10:Not promo eligible").split("/");
		
		String message = String.valueOf(code) + ":Unknown";
		if (code >= 0 && code < iabmsgs.length) message = iabmsgs[(int) code];
		return message; 
	}
	
	/**
	 * A missing code is read as OK and only logged. Integer values are returned as they are, and
	 * Long values are narrowed with an int cast. Any other type is logged and thrown as a
	 * RuntimeException.
	 */
	public static int getResponseCodeFromBundle(Bundle b) {
		Object code = b.get(RESPONSE_CODE);
		if (code == null) {
			log.warn("Bundle with null response code, assuming OK (known issue)");
			return BILLING_RESPONSE_RESULT_OK;
		} else if (code instanceof Integer) {
			return (Integer) code;
		} else if (code instanceof Long) {
			return (int)((Long) code).longValue();
		} else {
			log.error("Unexpected type for bundle response code: {}", code.getClass());
			throw new RuntimeException("Unexpected type for bundle response code: " + code.getClass().getName());
		}
	}
	
	/**
	 * Same rules as getResponseCodeFromBundle, applied to the Intent's extras.
	 */
	public static int getResponseCodeFromIntent(Intent i) {
		Object code = i.getExtras().get(RESPONSE_CODE);
		if (code == null) {
			log.warn("Intent with no response code, assuming OK (known issue)");
			return BILLING_RESPONSE_RESULT_OK;
		} else if (code instanceof Integer) {
			return (Integer) code;
		} else if (code instanceof Long) {
			return (int)((Long) code).longValue();
		} else {
			log.error("Unexpected type for intent response code: {}", code.getClass());
			throw new RuntimeException("Unexpected type for intent response code: " + code.getClass().getName());
		}
	}

	/**
	 * Parses rawJson afresh on each call. Both a missing key and unparseable JSON give null, the
	 * latter after logging the key and text, so a null result cannot tell the two apart.
	 */
	public static String getValueFromJSON(String key, String rawJson) {
		String value = null;
		try {
			JSONObject object = new JSONObject(rawJson);
			if (object.has(key)) value = object.getString(key);
		} catch (JSONException e) {
			String errorMessage = String.format("Failed to getValueFromJSON(key=%s, json=%s)", key, rawJson);
			log.error(errorMessage, e);
		}
		return value;
	}
}
