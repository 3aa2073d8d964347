/*
 * Adapts the billing IAPManager to a set of static entry points and to the native callbacks in
 * IAPManagerAndroidCpp. initInstance must run first: it builds the single IAPBridge, which builds
 * its IAPManager, and every static method goes through getInstance, so calling one earlier
 * dereferences null. Product IDs are collected one at a time with getProductInfoItem and sent as
 * one request by getProductInfoEnd. Results come back through the IAPManagerDelegate methods, and
 * each one hands a job to runAsync so the native call happens later on the Activity's UI thread,
 * not inside the manager's callback.
 */
package com.evtetec.DMO.IAPBridge;

import android.app.Activity;
import android.content.Intent;

import com.evtetec.DMO.IAPManager.IAPManager;
import com.evtetec.DMO.IAPManager.IAPManagerDelegate;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class IAPBridge implements IAPManagerDelegate
{
	/**
	 * The methods report these as ordinal numbers (Unknown 0, Apple 1, GooglePlay 2, Amazon 3), so
	 * reordering or inserting constants changes the values callers receive.
	 */
	protected enum StoreType {
		kStoreType_Unknown,
		kStoreType_Apple,
		kStoreType_GooglePlay,
		kStoreType_Amazon
	}
	
	private static IAPBridge instance = null;
	private static String TAG = "IAPBridge";
	
	protected IAPManager manager = null;
	protected Activity activity = null; 
	protected ArrayList<String> queuedProductIDs = new ArrayList<String>();
	protected boolean hasStoreSetupStarted = false;
	/**
	 * Held while posting each callback job, so only one background thread at a time hands a job to
	 * runOnUiThread.
	 */
	private final Object runJobOnUiThreadLock = new Object();
	
	/**
	 * Replaces any earlier instance; a bridge made before keeps its own IAPManager but is no
	 * longer reachable through getInstance.
	 */
	public static IAPBridge initInstance(Activity activity)
	{
		instance = new IAPBridge(activity);
		return instance;
	}
	
	public static IAPBridge getInstance()
	{
		return instance;
	}
	
	/**
	 * The manager keeps the Activity given here; a later setActivity call only changes the one
	 * runAsync posts to.
	 */
	protected IAPBridge(Activity activity)
	{
		setActivity(activity);
		manager = new IAPManager(this, activity);
	}
	
	/**
	 * Refused once startStoreSetup has set hasStoreSetupStarted, and that flag is never cleared.
	 */
	public void setActivity(Activity activity) throws IllegalStateException {
		if (hasStoreSetupStarted)
			throw new IllegalStateException("setActivity() was called after startStoreSetup(); this currently has undefined behavior. The Activity cannot be changed after starting store setup.");
		this.activity  = activity;
	}
	
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (manager != null)
			return manager.handleActivityResult(requestCode, resultCode, data);
		return false;
	}
	
	public static boolean StartStoreSetup() { return getInstance().startStoreSetup(); }
	public boolean startStoreSetup()
	{
		hasStoreSetupStarted = true;
		return manager.startStoreSetup();
	}
	
	//*******************
    // getProductInfo
    //******************* 
	public static int GetStoreType() { return getInstance().getStoreType(); }
	/**
	 * IAPManager.getStoreType returns "googleplay", so this yields 2; an unmatched name, or any
	 * exception such as a null name, yields Unknown (0).
	 */
	public int getStoreType() {
		try {
            String storeType = IAPManager.getStoreType();
            if(storeType.equalsIgnoreCase("googleplay")) {
                return StoreType.kStoreType_GooglePlay.ordinal();
            } else if(storeType.equalsIgnoreCase("amazon")) {
                return StoreType.kStoreType_Amazon.ordinal();
            }
        } catch (Exception e) {
        }
		return StoreType.kStoreType_Unknown.ordinal();
	}
	
	public static void GetProductInfoItem(String productId) { getInstance().getProductInfoItem(productId); }
	/**
	 * Only queues the ID; nothing reaches the store until getProductInfoEnd. Duplicates are kept
	 * as given.
	 */
	public void getProductInfoItem(String productId)
	{
		queuedProductIDs.add(productId);
	}
	
	public static boolean GetProductInfoEnd() { return getInstance().getProductInfoEnd(); }
	public boolean getProductInfoEnd()
	{
		// Sends a copy, so clearing the queue below cannot change the list the manager holds, and
		// IDs added afterwards start a new request.
		boolean success = manager.getProductInfo(new ArrayList<String>(queuedProductIDs));
		queuedProductIDs.clear();
		return success;
	}
	
	//*******************
    // startPurchase
    //******************* 
	public static boolean StartPurchase(String sku)
	{
		return getInstance().startPurchase(sku);
	}
	
	public boolean startPurchase(String sku)
	{
		return manager.startPurchase(sku);
	}
	
	//**********************
    // finishTransaction
    //**********************   
	public static boolean FinishTransaction(String transactionId, String sku)
	{
		return getInstance().finishTransaction(transactionId, sku);
	}
	
	public boolean finishTransaction(String transactionId, String sku)
	{
		return manager.finishTransaction(transactionId, sku);
	}
	
	//************************
    // Call on UI thread...
    //************************  
	protected void runAsync(final String callerTag, final Runnable job) {
		// Each call starts its own thread, so callbacks posted close together are not guaranteed
		// to reach the UI thread in the order they were posted.
		Thread t = new Thread() {
			public void run() {
				try { 
					Thread.sleep(1);
				} catch (InterruptedException ie) {}
				
				synchronized(runJobOnUiThreadLock) {
					// Always called from the background thread, so the job is queued to the UI
					// thread rather than run here; the activity field is read when the thread
					// runs.
					activity.runOnUiThread(job);
				}
			}
        };
        t.start();
	}
	
	//****************************
    // IAPManagerDelegate
    //****************************   
	public void onIsStoreAvailable(final boolean successful)
	{
		runAsync("onIsStoreAvailable", new Runnable() {
			public void run() {
				IAPManagerAndroidCpp.onIsStoreAvailable(successful);
			}
		});
	}

	/**
	 * The native side receives one item call per map and the end call only for the last batch, so
	 * items from several batches build up until bEnd is true. A missing key passes null.
	 */
	public void onRecieveProductInfo(final List<Map<String, String>> productInfoArray, final boolean bEnd)
	{
		runAsync("onRecieveProductInfo", new Runnable() {
			public void run() {
				for(Map<String,String> productInfo : productInfoArray) {
					IAPManagerAndroidCpp.onRecieveProductInfoItem(
						productInfo.get("productId"), productInfo.get("title"), productInfo.get("description"), productInfo.get("price"));
				}
				if(bEnd) {
					IAPManagerAndroidCpp.onRecieveProductInfoEnd();
				}
			}
		});
	}

	@Override
	public void onProductInfoRequestFailed(final ProductInfoRequestError error) {
		// Translates the delegate's enum to the integer codes the native method takes: Other 0,
		// BillingUnavailable 1; the initial value covers any other constant.
		int errorCode = IAPManagerAndroidCpp.ERR_ONPRODUCTINFOREQUESTFAILED_OTHER;
		switch (error) {
			case Other: 				errorCode = IAPManagerAndroidCpp.ERR_ONPRODUCTINFOREQUESTFAILED_OTHER; break;
			case BillingUnavailable: 	errorCode = IAPManagerAndroidCpp.ERR_ONPRODUCTINFOREQUESTFAILED_BILLING_UNAVAILABLE; break;
		}
		// errorCode is assigned in the switch, so a final copy is needed for the anonymous
		// Runnable to capture it.
		final int nativeErrorCode = errorCode;

		runAsync("onProductInfoRequestFailed", new Runnable() {
			public void run() {
				IAPManagerAndroidCpp.onProductInfoRequestFailed(nativeErrorCode);
			}
		});
	}

	@Override
	public void onPurchaseEnded(final boolean bNotCanceled, final boolean bNeedsServerSigVerification, final String transactionId, 
			final String productId, final String originalReceipt, final Map<String,String> extraParams) {
		// The native side gets one item call, then one call per extra parameter, then an end call,
		// all inside the same UI-thread job so no other callback's calls interleave.
		runAsync("onPurchaseEnded", new Runnable() {
			public void run() {
				IAPManagerAndroidCpp.onPurchaseEndedItem(bNotCanceled, bNeedsServerSigVerification, transactionId, productId, originalReceipt);
				if(extraParams != null) {
					for( Map.Entry<String,String> entry : extraParams.entrySet() ) {
						IAPManagerAndroidCpp.onPurchaseEndedExtraParam(entry.getKey(),  entry.getValue());
					}
				}
				IAPManagerAndroidCpp.onPurchaseEndedEnd();
			}
		});
	}
	
	/**
	 * Reports the outcome of consuming a purchase that finishTransaction located.
	 */
	public void onPurchaseClosed(final boolean bClosed, final String transactionId, final String productId)
	{
		runAsync("onPurchaseClosed", new Runnable() {
			public void run() {
				IAPManagerAndroidCpp.onPurchaseClosed(bClosed, transactionId, productId);
			}
		});
	}

	
}
