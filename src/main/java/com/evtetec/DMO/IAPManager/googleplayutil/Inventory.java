/*
 * Holds one query's results in two maps keyed by sku. The adders are package-private, so only the
 * helper's package fills it.
 */
package com.evtetec.DMO.IAPManager.googleplayutil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What an inventory query found: the owned purchases and the product details, by sku.
 */
public class Inventory {
	private Map<String, SkuDetails> skuMap = new HashMap<String, SkuDetails>();
	private Map<String, Purchase> purchaseMap = new HashMap<String, Purchase>();
	
	public SkuDetails getSkuDetails(String sku) { return skuMap.get(sku); }
	public Purchase getPurchase(String sku) { return purchaseMap.get(sku); }
	public List<Purchase> getAllPurchases() { return new ArrayList<Purchase>(purchaseMap.values()); }
	
	List<String> getAllOwnedSkus() { return new ArrayList<String>(purchaseMap.keySet()); }
	void addSkuDetails(SkuDetails d) { skuMap.put(d.getSku(), d); }
	/**
	 * A second purchase with the same sku replaces the first, because productId is the key.
	 */
	void addPurchase(Purchase p) { purchaseMap.put(p.getSku(), p); }
}
