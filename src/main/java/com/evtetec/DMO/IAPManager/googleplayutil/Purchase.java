/*
 * Parses one purchase's JSON into its fields and keeps the JSON and its signature unchanged
 * alongside them.
 */
package com.evtetec.DMO.IAPManager.googleplayutil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A purchase as Google Play reports it: its JSON, signed by Google Play, and the signature.
 */
public class Purchase {
	private String itemType;
	private String orderId;
	private String sku;
	private String developerPayload;
	private String token;
	private String originalJson;
	private String signature;
	
	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		this.itemType = itemType;
		// The exact string is kept because the signature covers those bytes; re-serialized JSON
		// could differ.
		this.originalJson = jsonPurchaseInfo;
		// Input that is not a JSON object throws JSONException. A missing field becomes an empty
		// string through optString, not null.
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		orderId = o.optString("orderId");
		sku = o.optString("productId");
		developerPayload = o.optString("developerPayload");
		token = o.optString("purchaseToken");
		this.signature = signature;
	}
	
	public String getItemType() { return itemType; }
	public String getOrderId() { return orderId; }
	public String getSku() { return sku; }
	public String getDeveloperPayload() { return developerPayload; }
	public String getToken() { return token; }
	public String getOriginalJson() { return originalJson; }
	public String getSignature() { return signature; }
}
