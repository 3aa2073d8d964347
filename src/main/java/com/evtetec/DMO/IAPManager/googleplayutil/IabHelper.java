/*
 * Binds Google Play's billing service, then runs the queries, purchases and consumes that need it.
 * startSetup must come first, because every other entry point calls checkSetupDone, and only
 * onServiceConnected assigns `service`. Each operation first passes flagStartAsync, so a second
 * one throws IllegalStateException until the first ends. Inventory queries and consumes do their
 * blocking service calls on a new thread and report back through a Runnable posted to the main
 * looper. A purchase starts on the caller's thread and stays open until the host passes the
 * screen's result to handleActivityResult.
 */
package com.evtetec.DMO.IAPManager.googleplayutil;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender.SendIntentException;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to Google Play's in-app billing service (API version 3): binds it, queries the owned
 * purchases and the product details, runs the purchase screen and consumes purchases. One
 * asynchronous operation runs at a time; when it ends, the flag is cleared, the
 * OnAsyncOperationFinishedListener is told, and then the operation's listener, on the UI thread.
 */
public class IabHelper {
	/**
	 * 0 and 3 are response codes that Google Play itself returns; the negative codes below come
	 * only from this helper, so a listener can tell them apart.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	
	/**
	 * Every service call passes this type, so only one-time in-app products are queried, bought or
	 * consumed here.
	 */
	public static final String ITEM_TYPE_INAPP = "inapp";
	static final int API_VERSION = 3;
	
	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}
	
	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inv);
	}
	
	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(String sku, IabResult result, Purchase purchase);
	}
	
	public interface OnConsumeFinishedListener {
		public void onConsumeFinished(Purchase purchase, IabResult result);
	}
	
	public interface OnAsyncOperationFinishedListener {
		public void onAsyncOperationFinished();
	}
	
	private Context context;
	private IInAppBillingService service = null;
	/**
	 * Bound to the main looper whatever thread builds the helper, so results posted from the
	 * worker threads always reach listeners on the UI thread.
	 */
	private Handler uiHandler = new Handler(Looper.getMainLooper());
	/**
	 * Volatile so that isAsyncInProgress, read from any thread, sees the value set on the UI
	 * thread or on the caller's thread.
	 */
	private volatile boolean asyncInProgress = false;
	/**
	 * Used only to name the running operation in the exception that flagStartAsync throws.
	 */
	private String asyncOperation = "";
	private OnAsyncOperationFinishedListener asyncFinishedListener = null;
	
	// the purchase screen that is open, if any
	private int purchaseRequestCode;
	/**
	 * Set when the purchase screen opens and read back by handleActivityResult, which reports this
	 * sku rather than one taken from the returned data.
	 */
	private String purchasingSku;
	private OnIabPurchaseFinishedListener purchaseListener = null;
	
	/**
	 * Keeps the application context, so the helper holds no Activity; bindService and
	 * getPackageName go through it.
	 */
	public IabHelper(Context ctx) {
		context = ctx.getApplicationContext();
	}
	
	public void setAsyncOperationFinishedListener(OnAsyncOperationFinishedListener listener) {
		asyncFinishedListener = listener;
	}
	
	public boolean isAsyncInProgress() {
		return asyncInProgress;
	}
	
	public void startSetup(final OnIabSetupFinishedListener listener) {
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");
		// The listener is called from here on success, or straight from startSetup when binding
		// cannot even start, so the caller gets exactly one of the two reports.
		ServiceConnection connection = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// Assigned before the support check, so checkSetupDone afterwards depends only on
				// the connection, not on whether v3 is supported.
				service = IInAppBillingService.Stub.asInterface(binder);
				IabResult result;
				try {
					int response = service.isBillingSupported(API_VERSION, context.getPackageName(), ITEM_TYPE_INAPP);
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful" : "In-app billing v3 not supported");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "RemoteException while setting up in-app billing");
				}
				listener.onIabSetupFinished(result);
			}
			
			public void onServiceDisconnected(ComponentName name) {
				// Once the connection drops, later calls fail in checkSetupDone with
				// IllegalStateException until the service connects again.
				service = null;
			}
		};
		// When no installed package handles the bind intent, or bindService returns false, setup
		// reports code 3 at once on the caller's thread.
		List<ResolveInfo> services = context.getPackageManager().queryIntentServices(intent, 0);
		if (services == null || services.isEmpty() || !context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device"));
		}
	}
	
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener, final boolean queryPurchases) {
		// The setup check comes before the flag is set; in the other order, a helper that is not
		// set up would throw and leave the flag stuck at true.
		checkSetupDone();
		flagStartAsync("refresh inventory");
		new Thread(new Runnable() {
			public void run() {
				Inventory inv = new Inventory();
				IabResult result;
				try {
					int response = queryInventory(inv, querySkuDetails, moreSkus, queryPurchases);
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Inventory refresh successful" : "Error refreshing inventory");
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory");
				} catch (JSONException e) {
					result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory");
				}
				final IabResult finalResult = result;
				// A partly filled inventory is dropped: if purchases loaded but the details call
				// failed, the listener gets the error code and a null Inventory.
				final Inventory finalInv = result.isSuccess() ? inv : null;
				endAsyncOnUiThread(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(finalResult, finalInv);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Fills inv in two stages and returns the first response code that is not OK. A malformed JSON
	 * string throws JSONException, which the caller turns into IABHELPER_BAD_RESPONSE.
	 */
	private int queryInventory(Inventory inv, boolean querySkuDetails, List<String> moreSkus, boolean queryPurchases)
			throws RemoteException, JSONException {
		String packageName = context.getPackageName();
		if (queryPurchases) {
			Bundle owned = service.getPurchases(API_VERSION, packageName, ITEM_TYPE_INAPP, null);
			int response = getResponseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				return response;
			}
			ArrayList<String> purchaseData = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// The two lists are paired by index, so the i-th signature belongs to the i-th
			// purchase JSON.
			for (int i = 0; i < purchaseData.size(); i++) {
				inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, purchaseData.get(i), signatures.get(i)));
			}
		}
		if (querySkuDetails) {
			// Asks for details of the owned skus plus moreSkus, without duplicates. For example,
			// owned [gems100] and moreSkus [gems100, gems500] become [gems100, gems500]. With
			// queryPurchases false, inv is still empty here, so only moreSkus are asked for.
			ArrayList<String> skus = new ArrayList<String>(inv.getAllOwnedSkus());
			if (moreSkus != null) {
				for (String sku : moreSkus) {
					if (!skus.contains(sku)) {
						skus.add(sku);
					}
				}
			}
			// With nothing to ask for, the details call is skipped and the query still returns OK.
			if (!skus.isEmpty()) {
				Bundle query = new Bundle();
				query.putStringArrayList("ITEM_ID_LIST", skus);
				Bundle details = service.getSkuDetails(API_VERSION, packageName, ITEM_TYPE_INAPP, query);
				int response = getResponseCode(details);
				if (response != BILLING_RESPONSE_RESULT_OK) {
					return response;
				}
				// Details are stored by productId, so a repeated sku keeps the last entry.
				for (String json : details.getStringArrayList("DETAILS_LIST")) {
					inv.addSkuDetails(new SkuDetails(json));
				}
			}
		}
		return BILLING_RESPONSE_RESULT_OK;
	}
	
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		checkSetupDone();
		// Unlike the query and the consume, this operation keeps the flag set after returning on
		// success; only handleActivityResult or a failure below clears it.
		flagStartAsync("launchPurchaseFlow");
		IabResult failure;
		try {
			Bundle buyIntentBundle = service.getBuyIntent(API_VERSION, context.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			int response = getResponseCode(buyIntentBundle);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				purchaseRequestCode = requestCode;
				purchasingSku = sku;
				purchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			failure = new IabResult(response, "Unable to buy item");
		} catch (SendIntentException e) {
			failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent");
		} catch (RemoteException e) {
			failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting purchase flow");
		}
		// A failure ends the operation here, synchronously on the caller's thread rather than
		// through the UI handler, and reports a null purchase.
		purchaseListener = null;
		flagEndAsync();
		listener.onIabPurchaseFinished(sku, failure, null);
	}
	
	/** Takes the purchase screen's result; false when the result is for another request. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// A null listener means no purchase screen is open, for example because its result was
		// already handled, so a repeated result is not reported twice. Returning false leaves the
		// flag untouched, so the host can pass the result on to other handlers.
		if (purchaseListener == null || requestCode != purchaseRequestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = purchaseListener;
		// The listener and the flag are cleared before the callback runs, so the callback can
		// start the next operation without hitting flagStartAsync's exception.
		purchaseListener = null;
		flagEndAsync();
		
		// A missing intent counts as a bad response, while a missing RESPONSE_CODE extra counts as
		// OK.
		int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
		Purchase purchase = null;
		IabResult result;
		// RESULT_OK with code 0 parses the purchase. RESULT_CANCELED reports a user cancel,
		// whatever the code. Any other pair keeps Play's code, so RESULT_OK with code 7 reports 7.
		// A non-OK, non-cancel result with code 0 becomes -1006, and RESULT_OK with a null intent
		// reports -1002.
		if (resultCode == Activity.RESULT_OK && response == BILLING_RESPONSE_RESULT_OK) {
			try {
				purchase = new Purchase(ITEM_TYPE_INAPP, data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
			} catch (Exception e) {
				// no purchase data, or data that is not JSON
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data");
			}
		} else if (resultCode == Activity.RESULT_CANCELED) {
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled");
		} else {
			result = new IabResult(response == BILLING_RESPONSE_RESULT_OK ? IABHELPER_UNKNOWN_PURCHASE_RESPONSE : response, "Purchase failed");
		}
		listener.onIabPurchaseFinished(purchasingSku, result, purchase);
		return true;
	}
	
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		checkSetupDone();
		flagStartAsync("consume");
		new Thread(new Runnable() {
			public void run() {
				IabResult result;
				try {
					// The token comes from the purchase JSON and is empty when that JSON had no
					// purchaseToken field.
					int response = service.consumePurchase(API_VERSION, context.getPackageName(), purchase.getToken());
					result = new IabResult(response, (response == BILLING_RESPONSE_RESULT_OK ? "Consumed sku " : "Error consuming sku ") + purchase.getSku());
				} catch (RemoteException e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming sku " + purchase.getSku());
				}
				final IabResult finalResult = result;
				endAsyncOnUiThread(new Runnable() {
					public void run() {
						listener.onConsumeFinished(purchase, finalResult);
					}
				});
			}
		}).start();
	}
	
	/**
	 * A null bundle is a bad response, while a bundle with no RESPONSE_CODE key counts as success
	 * (0).
	 */
	private static int getResponseCode(Bundle b) {
		return b == null ? IABHELPER_BAD_RESPONSE : b.getInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
	}
	
	private void checkSetupDone() {
		if (service == null) {
			throw new IllegalStateException("IabHelper is not set up");
		}
	}
	
	/**
	 * Synchronized so that the check and the set happen as one step for callers on different
	 * threads.
	 */
	private synchronized void flagStartAsync(String operation) {
		if (asyncInProgress) {
			throw new IllegalStateException("Can't start " + operation + " while " + asyncOperation + " is in progress");
		}
		asyncOperation = operation;
		asyncInProgress = true;
	}
	
	/**
	 * The flag is cleared before the finished listener runs, so that listener may start another
	 * operation at once.
	 */
	private void flagEndAsync() {
		asyncInProgress = false;
		asyncOperation = "";
		if (asyncFinishedListener != null) {
			asyncFinishedListener.onAsyncOperationFinished();
		}
	}
	
	/**
	 * The flag stays set until the main thread runs the posted Runnable, which clears it and then
	 * calls the operation's listener.
	 */
	private void endAsyncOnUiThread(final Runnable listenerCall) {
		uiHandler.post(new Runnable() {
			public void run() {
				flagEndAsync();
				listenerCall.run();
			}
		});
	}
}
