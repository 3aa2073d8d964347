/*
 * Parses one product listing's JSON into its sku, title, description and price strings.
 */
package com.evtetec.DMO.IAPManager.googleplayutil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's listing as Google Play gives it in getSkuDetails.
 */
public class SkuDetails {
	private String sku;
	private String title;
	private String description;
	private String price;
	
	public SkuDetails(String jsonSkuDetails) throws JSONException {
		// Missing fields become empty strings. The price is stored as the text Play sends, not as
		// a number.
		JSONObject o = new JSONObject(jsonSkuDetails);
		sku = o.optString("productId");
		title = o.optString("title");
		description = o.optString("description");
		price = o.optString("price");
	}
	
	public String getSku() { return sku; }
	public String getTitle() { return title; }
	public String getDescription() { return description; }
	public String getPrice() { return price; }
}
