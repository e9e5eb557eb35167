/*
 * Models a payment plugin reply as immutable objects: top-level fields, a Result with code,
 * message, token, receipt and products, and per-product data with an optional Status. The
 * responseFromJson family builds these from a JSONObject, turning absent keys into null or 0
 * rather than failing. validate then enforces which fields must exist, and its per-method checks
 * apply only when the result code is 0.
 */
package com.nordanix.plugins.ainapppurchase.tstore;

import android.text.TextUtils;

import com.nordanix.plugins.astats.util.Common;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class JSONResponse {
	
	public final String apiVersion;
	public final String requestId;
	public final String method;
	public final Result result;
	
	public JSONResponse(String apiVersion, String requestId, String method, Result result) {
		this.apiVersion = apiVersion;
		this.requestId = requestId;
		this.method = method;
		this.result = result;
	}
	
	/**
	 * The top-level fields and the result code are always required. When the code is 0, a purchase
	 * must carry a receipt and a token, and each product must have an id. Product info also needs
	 * name and kind, purchase history needs kind, and property changes need a status with a code
	 * and a message. Non-zero codes skip these checks, so error replies still pass.
	 */
	public static void validate(JSONResponse response) {
		Common.require(response != null, "response == null");
		Common.require(response.apiVersion != null, "response.apiVersion == null");
		Common.require(response.requestId != null, "response.requestId == null");
		Common.require(response.method != null, "response.method == null");
		Common.require(response.result != null, "response.result == null");
		final String method = response.method;
		final Result result = response.result;
		Common.require(result.code != null, "response.result.code != null");
		// getIntCode parses the code here, so a non-numeric code throws at this point.
		if (result.getIntCode() == 0) {
			if (TextUtils.equals(method, "purchase")) {
				Common.require(result.receipt != null, "response.result.receipt == null");
				Common.require(result.token != null, "response.result.token == null");
			}
			if (result.products != null) {
				for (Product p : result.products) {
					Common.require(p != null, "response.result.products[?] == null");
					Common.require(p.id != null, "response.result.products[?].id == null");
					boolean info = TextUtils.equals(method, "request_product_info");
					boolean history = TextUtils.equals(method, "request_purchase_history");
					boolean changeProperties = TextUtils.equals(method, "change_product_properties");
					if (info) Common.require(p.name != null, "response.result.products[?].name == null");
					else if (changeProperties) {
						Common.require(p.status != null, "response.result.products[?].status == null");
						Common.require(p.status.code != null, "response.result.products[?].status.code == null");
						Common.require(p.status.message != null, "response.result.products[?].status.message == null");
					}
					if (info || history) Common.require(p.kind != null, "response.result.products[?].kind == null");
				}
			}
		}
	}
	
	/**
	 * Unlike the other readers, this one calls optString with no fallback, so a missing code or
	 * message does not come back as null.
	 */
	public static Status statusFromJson(JSONObject obj) {
		return obj != null
				? new Status(
					obj.optString("code"),
					obj.optString("message"))
				: null;
	}
	
	/**
	 * An absent price or validity reads as 0 through optInt, and absent strings read as null.
	 * status is null when no status object is present.
	 */
	public static Product productFromJson(JSONObject obj) throws JSONException {
		return obj != null
				? new Product(
					obj.optString("id", null),
					obj.optString("name", null),
					obj.optString("kind", null),
					obj.optInt("price"),
					obj.optInt("validity"),
					statusFromJson(obj.optJSONObject("status")))
				: null;
	}
	
	/**
	 * The products list is always created, so a present result never has null products; without a
	 * "product" array it is empty. An array element that is not an object makes getJSONObject
	 * throw JSONException. The "txid" key fills the token field.
	 */
	public static Result resultFromJson(JSONObject obj) throws JSONException {
		if (obj != null) {
			List<Product> products = new ArrayList<Product>();
			
			JSONArray prod = obj.optJSONArray("product");
			if (prod != null) {
				for (int i = 0; i < prod.length(); i++)
					products.add(productFromJson(prod.getJSONObject(i)));
			}
			
			return (new Result(
					obj.optString("code", null),
					obj.optString("message", null),
					obj.optString("txid", null),
					obj.optString("receipt", null),
					products
					));
		} else
			return null;
	}
	
	/**
	 * The "identifier" key fills requestId. A missing or non-object "result" leaves result null,
	 * which validate then rejects.
	 */
	public static JSONResponse responseFromJson(JSONObject obj) throws JSONException {
		return obj != null
				? new JSONResponse(
						obj.optString("api_version", null),
						obj.optString("identifier", null),
						obj.optString("method", null),
						resultFromJson(obj.optJSONObject("result")))
				: null;
	}
	
	public static class Result {
		
		public final String code;
		public final String message;
		// purchase
		public final String token;
		public final String receipt;
		// request_purchase_history, request_product_info
		public final List<Product> products;
		
		public Result(String code, String message, String token, String receipt, List<Product> products) {
			this.code = code;
			this.message = message;
			this.token = token;
			this.receipt = receipt;
			this.products = products;
		}
		
		/**
		 * Uses Integer.parseInt, so a non-numeric code throws NumberFormatException.
		 */
		public int getIntCode() {
			return Integer.parseInt(code);
		}
		
	}
	
	public static class Status {

		public final String code;
		public final String message;
		
		public Status(String code, String message) {
			this.code = code;
			this.message = message;
		}
		
	}
	
	public static class Product {
		
		public final String id;
		public final String name;
		public final String kind;
		public final int price;
		public final int validity;
		public final Status status;
		
		public Product(String id, String name, String kind, int price, int validity, Status status) {
			this.id = id;
			this.name = name;
			this.kind = kind;
			this.price = price;
			this.validity = validity;
			this.status = status;
		}
		
	}
	
}
