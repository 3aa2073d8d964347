package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Google Play's billing service (the Play Store app). It keeps a product catalogue
 * that a run or test fills, and the purchases owned. Its purchase screen answers unpaid (the
 * purchase is cancelled) unless a test's own call setPaid(true) was made; a paid purchase becomes
 * owned, with its JSON and a signature, and consuming it removes it. Making the service bindable,
 * as an installed Play Store is, is the device's part: the start and the tests do it.
 */
public class PlayStoreBillingService extends IInAppBillingService.Stub {
	private static final int OK = 0, USER_CANCELED = 1, BILLING_UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4,
			ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;
	
	private static PlayStoreBillingService installed = null;
	
	private final Context context;
	private final Map<String, JSONObject> catalogue = new LinkedHashMap<String, JSONObject>();
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>(); // sku: purchase JSON, signature, token
	private boolean paid = false;
	private boolean billingAvailable = true;
	private int orders = 0;
	
	/** The Play Store of this device, with an empty catalogue; its purchase screen answers from it. */
	public PlayStoreBillingService(Context context) {
		this.context = context;
		installed = this;
	}
	
	public synchronized void addProduct(String sku, String title, String description, String price) {
		try {
			catalogue.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("title", title)
					.put("description", description).put("price", price));
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	/** For a test's own call only: the purchase screen pays. */
	public synchronized void setPaid(boolean isPaid) {
		paid = isPaid;
	}
	
	/** Billing turned off for the account, while the Play Store is still there. */
	public synchronized void setBillingAvailable(boolean available) {
		billingAvailable = available;
	}
	
	private static Bundle response(int code) {
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", code);
		return b;
	}
	
	public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
		// Only "inapp" is supported in this stub; Google Play also answers OK for "subs" where
		// subscriptions are available.
		return billingAvailable && apiVersion >= 3 && "inapp".equals(type) ? OK : BILLING_UNAVAILABLE;
	}
	
	public synchronized Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
		if (!billingAvailable) {
			return response(BILLING_UNAVAILABLE);
		}
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
			if (catalogue.containsKey(sku)) {
				details.add(catalogue.get(sku).toString());
			}
		}
		Bundle b = response(OK);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}
	
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		if (!billingAvailable) {
			return response(BILLING_UNAVAILABLE);
		}
		if (!catalogue.containsKey(sku)) {
			return response(ITEM_UNAVAILABLE);
		}
		if (owned.containsKey(sku)) {
			return response(ITEM_ALREADY_OWNED);
		}
		Intent screen = new Intent(context, PurchaseScreen.class).putExtra("packageName", packageName)
				.putExtra("sku", sku).putExtra("developerPayload", developerPayload);
		Bundle b = response(OK);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
		return b;
	}
	
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		if (!billingAvailable) {
			return response(BILLING_UNAVAILABLE);
		}
		// All owned purchases come in one answer with no INAPP_CONTINUATION_TOKEN, and the type
		// and token are ignored; Google Play can split them across pages.
		Bundle b = response(OK);
		ArrayList<String> data = new ArrayList<String>(), signatures = new ArrayList<String>();
		for (String[] purchase : owned.values()) {
			data.add(purchase[0]);
			signatures.add(purchase[1]);
		}
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>(owned.keySet()));
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return b;
	}
	
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		for (Map.Entry<String, String[]> purchase : owned.entrySet()) {
			if (purchase.getValue()[2].equals(purchaseToken)) {
				owned.remove(purchase.getKey());
				return OK;
			}
		}
		return ITEM_NOT_OWNED;
	}
	
	/** The purchase screen's answer: the purchase when paid, else cancelled. */
	synchronized Intent buy(String packageName, String sku, String developerPayload) throws Exception {
		Intent result = new Intent();
		if (!paid) {
			return result.putExtra("RESPONSE_CODE", USER_CANCELED);
		}
		String token = UUID.randomUUID().toString();
		String json = new JSONObject().put("orderId", "GPA." + (++orders)).put("packageName", packageName)
				.put("productId", sku).put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
				.put("developerPayload", developerPayload).put("purchaseToken", token).toString();
		// A Base64 SHA-256 digest of the JSON, not the RSA signature by the app's Play key that
		// Google Play gives, so a check against that key fails.
		String signature = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(json.getBytes("UTF-8")), Base64.NO_WRAP);
		owned.put(sku, new String[] { json, signature, token });
		return result.putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature);
	}
	
	/** The Play Store's purchase screen for one product; it answers at once. */
	public static class PurchaseScreen extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			try {
				Intent result = installed.buy(getIntent().getStringExtra("packageName"), getIntent().getStringExtra("sku"),
						getIntent().getStringExtra("developerPayload"));
				setResult(result.getIntExtra("RESPONSE_CODE", USER_CANCELED) == OK ? RESULT_OK : RESULT_CANCELED, result);
			} catch (Exception e) {
				setResult(RESULT_CANCELED);
			}
			finish();
		}
	}
}
