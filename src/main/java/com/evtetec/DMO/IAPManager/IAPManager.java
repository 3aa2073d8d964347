/*
 * Wraps Google Play billing through IabHelper and reports every result to an IAPManagerDelegate.
 * startStoreSetup must come first: it creates iabHelper, which every other request uses, and a
 * successful setup triggers an inventory query. Product info, purchase and consume requests are
 * wrapped in TargetedRunnable jobs and go through runOrQueue, which runs a job now or queues it
 * while the helper reports an async operation in progress; onAsyncOperationFinished then starts
 * the next queued job. The helper's listener callbacks update the shared purchases, inventory and
 * pending product lists before passing results on.
 */
package com.evtetec.DMO.IAPManager;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.evtetec.DMO.IAPManager.googleplayutil.IabHelper;
import com.evtetec.DMO.IAPManager.googleplayutil.IabHelper.OnAsyncOperationFinishedListener;
import com.evtetec.DMO.IAPManager.googleplayutil.IabHelper.OnConsumeFinishedListener;
import com.evtetec.DMO.IAPManager.googleplayutil.IabHelper.OnIabPurchaseFinishedListener;
import com.evtetec.DMO.IAPManager.googleplayutil.IabHelper.OnIabSetupFinishedListener;
import com.evtetec.DMO.IAPManager.googleplayutil.IabHelper.QueryInventoryFinishedListener;
import com.evtetec.DMO.IAPManager.googleplayutil.IabResult;
import com.evtetec.DMO.IAPManager.googleplayutil.Inventory;
import com.evtetec.DMO.IAPManager.googleplayutil.PRNGFixes;
import com.evtetec.DMO.IAPManager.googleplayutil.Purchase;
import com.evtetec.DMO.IAPManager.googleplayutil.SkuDetails;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;

public class IAPManager implements OnIabPurchaseFinishedListener, OnIabSetupFinishedListener,
    		QueryInventoryFinishedListener, OnConsumeFinishedListener,
    		OnAsyncOperationFinishedListener {

	static final int RC_REQUEST = 10001; // arbitrary code to identify the purchase flow
	private static final String TAG = "=-=-=-=-=-=-=-= IAPManagerGooglePlay";

	private IAPManagerDelegate delegate = null;
	private IabHelper iabHelper = null;
	private Activity activity = null;
	/**
	 * Read by the inventory callback to choose which SKUs to report; non-null only while a product
	 * info request is outstanding.
	 */
	private List<String> pendingProductInfo = null; // list of sku ids for a pending getproductInfo request
	/**
	 * Holds every SKU past the first 20; each completed batch feeds it back into getProductInfo.
	 */
	private ArrayList<String> pendingProductInfoOverflow = null; // skus beyond the first 20, requested in later batches
	/**
	 * Purchases completed in this session, searched first by finishTransaction.
	 */
	private HashSet<Purchase> purchases = new HashSet<Purchase>();
	private Inventory inventory = null;
	
	/**
	 * Jobs waiting for the helper's current async operation to end; onAsyncOperationFinished takes
	 * them off one at a time.
	 */
	private LinkedBlockingQueue<TargetedRunnable> pendingAsyncRequests = new LinkedBlockingQueue<TargetedRunnable>();
	private Object pendingAsyncRequestsLock = new Object(); 
	
	public IAPManager(IAPManagerDelegate delegate, Activity activity) {
		this.delegate = delegate;
		this.activity = activity;
	}
	
	public static String getStoreType() { return "googleplay"; }
	
	//****************************
    // startStoreSetup
    //****************************   
	public boolean startStoreSetup()
	{
		// PRNGFixes is applied before any billing work; a SecurityException from it is ignored and
		// setup continues.
		try { PRNGFixes.apply(); } catch (java.lang.SecurityException e) {}

		// create the helper, passing it our context
		iabHelper = new IabHelper(activity);
		iabHelper.setAsyncOperationFinishedListener(this);
		// Setup finishes asynchronously in onIabSetupFinished, so the true returned below only
		// means setup was started.
		iabHelper.startSetup(this);
			
		return true;
	}
	
	//****************************
    // getProductInfo
    //****************************   
	public boolean getProductInfo(List<String> skuIds) {
		// At most 20 SKUs go in one query. Example: 45 SKUs send 20 now and keep 25; that batch's
		// callback calls this again with the 25, sending 20 and keeping 5; the third call sends
		// the last 5 with no overflow, and only that batch is reported as final.
		if (skuIds.size() <= 20) {
			pendingProductInfo = skuIds;
			pendingProductInfoOverflow = null;
		} else {
			pendingProductInfo = new ArrayList<String>(skuIds.subList(0, 20));
			pendingProductInfoOverflow = new ArrayList<String>(skuIds.subList(20, skuIds.size()));
			if (skuIds.size() != pendingProductInfo.size() + pendingProductInfoOverflow.size() || pendingProductInfo.size() != 20) {
				return false;
			}
		}
		getProductInfoInner(pendingProductInfo);
		return true;
	}

	protected void getProductInfoInner(List<String> skuIds) {
		// The job reads pendingProductInfo when it runs, not the list passed in; from
		// getProductInfo both are the same list.
		TargetedRunnable queryJob = new TargetedRunnable(RunTarget.UI_THREAD, "queryInventoryAsync(getProductInfo)") {
			public void run() {
				try {
					// Let Google Play do the heavy work...
					iabHelper.queryInventoryAsync(true, pendingProductInfo, IAPManager.this, false);
				} catch (Exception e) {
					//TODO: record error, notification? let caller know there was problem...?
				}
			}
		};
		
		// Returns before the query is made; its result arrives in onQueryInventoryFinished.
		runOrQueue(queryJob);
	}
	
	//****************************
    // startPurchase
    //****************************   
	public boolean startPurchase(final String skuId) {
		// The payload is remembered per SKU and later compared with the one on the returned
		// purchase; a later purchase of the same SKU replaces the stored value.
		String developerPayload = "payload"; // default value just in case it can't make a UUID
		try {
			final UUID uuid = UUID.randomUUID();
			developerPayload = uuid.toString();
		} catch (Exception e) {}
		final String capturedDeveloperPayload = developerPayload;
		developerPayloads.put(skuId, developerPayload);

		// Runs on the calling thread when not queued; a queued job runs on whichever thread calls
		// onAsyncOperationFinished.
		TargetedRunnable purchaseJob = new TargetedRunnable(RunTarget.CURRENT_THREAD, "launchPurchaseFlow") {
			public void run() {
				try {
					iabHelper.launchPurchaseFlow(activity, skuId, RC_REQUEST, IAPManager.this, capturedDeveloperPayload);
				} catch (Exception e) {
					//TODO: record error, notification? let caller know there was problem...?
				}
			}
		};
		
		runOrQueue(purchaseJob);

		// True even if the job was only queued or launching threw; the outcome arrives in
		// onIabPurchaseFinished.
		return true;
	}

	//****************************
    // finishTransaction
    //****************************   
	public boolean finishTransaction(String transactionId, String skuId) {
		
		// Null arguments become empty strings so the matching below can test isEmpty; with both
		// empty nothing matches and nothing is consumed.
		if (transactionId == null) transactionId = "";
		if (skuId == null) skuId = "";
		Purchase targetPurchase = null;
		for (Purchase p : purchases) {
			boolean found = false;
			// a given transaction id is matched by order id only; otherwise match by sku
			if (!transactionId.isEmpty()) {
				found = p.getOrderId().equals(transactionId);
			} else if (!skuId.isEmpty() && p.getSku().equals(skuId)) {
				found = true;
			}
			if (found) {
				targetPurchase = p;
				break;
			}
		}

		// The inventory fallback matches by SKU only, so a call carrying only a transaction ID
		// that is not in purchases finds nothing here.
		if (targetPurchase == null && inventory != null && !skuId.isEmpty()) {
			targetPurchase = inventory.getPurchase(skuId);
			if (targetPurchase != null) {
				Log.d(TAG, "Found purchase in inventory.");
			}
		}
		
		if (targetPurchase != null) {
			final Purchase asyncPurchaseRef = targetPurchase;
			
			// Consuming is asynchronous; onConsumeFinished reports the result to the delegate as
			// onPurchaseClosed.
			TargetedRunnable consumeJob = new TargetedRunnable(RunTarget.UI_THREAD, "consumeAsync") {
				public void run() {
					try {
						iabHelper.consumeAsync(asyncPurchaseRef, IAPManager.this);
					} catch (Exception e) {
						//TODO: record error, notification? let caller know there was problem...?
					}
				}
			};
			runOrQueue(consumeJob);
		}
		
		// Returns true whether or not a purchase was found.
		return true;
	}

	//****************************
    // overrides
    //****************************   
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
    	// False before startStoreSetup has created the helper; otherwise whatever the helper
    	// answers for this request code.
    	if (iabHelper != null) return iabHelper.handleActivityResult(requestCode, resultCode, data);
    	return false;
	}
	
	protected void printThreadAndStack(String callingMethodName) {
		exceptionString(new Throwable());
	}
	
	/**
	 * Renders a throwable's stack trace as text, the same output printStackTrace writes to a
	 * stream.
	 */
	static protected String exceptionString(Throwable e) {
		StringWriter sw = new StringWriter();
		e.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}
	
	/**
	 * Maps a SKU to the payload sent with its most recent purchase request; kept only in memory
	 * for the life of this object.
	 */
	HashMap<String,String> developerPayloads = new HashMap<String,String>();

	/** Verifies the developer payload of a purchase. */
	boolean verifyDeveloperPayload(Purchase p) {
		// False when no payload was recorded for the SKU, such as a purchase started by another
		// instance, and when the payloads differ.
		boolean verified = false;
		String payload = p.getDeveloperPayload();
		String sku = p.getSku();

		String expectedPayload = developerPayloads.get(sku);
		if (expectedPayload != null) {
			verified = expectedPayload.equals(payload);
		}

		return verified;
	}

	//
	//Async Queue
	//
	protected enum RunTarget {
		CURRENT_THREAD,
		UI_THREAD
	}

	/**
	 * Base for queued jobs; subclasses override run, and target decides whether runTargeted calls
	 * it directly or posts it to the UI thread.
	 */
	protected class TargetedRunnable implements Runnable {
		public final RunTarget target;
		public final String tag;
		
		public TargetedRunnable(RunTarget target, String tag) {
			this.target = target;
			this.tag = tag;
		}
		
		public void run()  { throw new UnsupportedOperationException("Run must be overriden by subclass!"); }
		
		public String toString() {
			return "TargetedRunnable{tag: " + tag + ", target: " + target.name() + "}";
		}
	}
	
	public void runOrQueue(TargetedRunnable job) {
		if (iabHelper.isAsyncInProgress() == false) {
			runTargeted(job);
		} else {
			synchronized(pendingAsyncRequestsLock) {
				pendingAsyncRequests.add(job);
			}
		}
	}

	public void runTargeted(TargetedRunnable job) {
		switch (job.target) {
		case CURRENT_THREAD:
		{
			job.run();
			break;
		}
		case UI_THREAD:
			// runOnUiThread runs the job immediately when already on the UI thread and posts it
			// otherwise.
			activity.runOnUiThread(job);
			break;
		}
	}
	
	@Override
	public void onAsyncOperationFinished() {
		// when our Async calls is done... execute any pending requests
		if (!iabHelper.isAsyncInProgress()) {
			synchronized(pendingAsyncRequestsLock) {
				TargetedRunnable request = pendingAsyncRequests.poll();
				if (request != null) {
					runTargeted(request);
				}
			}
		}
	}
	
	/**
	 * Example: a signature "abc" gives {signature=abc}; an empty one gives an empty map, not null.
	 */
	Map<String,String> makeExtraParams(String sign) {
		HashMap<String,String> extraParams = new HashMap<String,String>(1);
		if(!sign.isEmpty()) {
			extraParams.put("signature", sign);
		}
		return extraParams;
	}
	
	//****************************
    // IabHelper.OnIabPurchaseFinishedListener
    //****************************   
	@Override
	public void onIabPurchaseFinished(String skuId, IabResult result, Purchase purchase) {
		String message = null;
		String productId = null;
		String productType = null;
		String transactionId = "";
		String originalReceipt = "";
		Map<String,String> extraParams = null;
		
		if (result != null) {
            message = result.getMessage();
		}
        // purchase is null when the flow produced none; productId stays null and the transaction
        // ID and receipt stay empty.
        if (purchase != null) {
        	
        	// IMPORTANT: We save the receipt so that when FinishTransaction is called it can 
        	// specifically verify that signed receipt
        	purchases.add(purchase);
        	
        	productId = purchase.getSku();
        	productType = purchase.getItemType();
        	transactionId =	purchase.getOrderId();
        	originalReceipt = purchase.getOriginalJson();
        	
        	String signature = purchase.getSignature();
        	extraParams = makeExtraParams(signature);
        }
        
        // bNotCanceled is true only for a successful result whose developer payload matches the
        // stored one; bUserCanceled is true only for a failure with IABHELPER_USER_CANCELLED.
        boolean bNotCanceled = false;
        boolean bUserCanceled = false;
        if (result.isFailure()) {
        	if (result.getResponse() == IabHelper.IABHELPER_USER_CANCELLED) {
        		bUserCanceled = true;
        	} else {
                bUserCanceled = false;
        	}
        } else if (verifyDeveloperPayload(purchase)) {
        	bNotCanceled = true;
        }

        String notifyProductId = "";
        if (productId != null) {
        	notifyProductId = productId;
        } else if (skuId != null) {
        	notifyProductId = skuId;
        }
        
        if (delegate != null) {
        	delegate.onPurchaseEnded(bNotCanceled, bUserCanceled, transactionId, skuId, originalReceipt, extraParams);
        }
        
	}

	//****************************
    // OnIabSetupFinishedListener
    //****************************   
	@Override
	public void onIabSetupFinished(IabResult result) {
		// The delegate hears about availability in both the success and failure cases, before any
		// inventory query starts.
		boolean success = result.isSuccess();

		delegate.onIsStoreAvailable(success);
		if (success) {
			// Query the existing inventory on the UI thread
			TargetedRunnable queryJob = new TargetedRunnable(RunTarget.UI_THREAD, "queryInventoryAsync(onIabSetupFinished)") {
				public void run() {
					try {
						// Let Google Play do the heavy work...
						iabHelper.queryInventoryAsync(true, null, IAPManager.this, true);
					} catch (Exception e) {
						//TODO: record error, notification? let caller know there was problem...?
					}
				}
			};
			runOrQueue(queryJob);
			

		}
		
		
	}

	//****************************
    // QueryInventoryFinishedListener
    //****************************   
	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		// A null inventory counts as a failed query; only
		// BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE maps to BillingUnavailable, every other
		// response to Other.
		if (inv == null) {
			if(delegate != null) {
				IAPManagerDelegate.ProductInfoRequestError error = IAPManagerDelegate.ProductInfoRequestError.Other;
				if( result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE) {
					error = IAPManagerDelegate.ProductInfoRequestError.BillingUnavailable;
				}
				delegate.onProductInfoRequestFailed(error);
			}
		} else {

			// Keep the inventory on hand so finishTransaction can look up purchases later
			inventory = inv;

			// Report purchases that are already owned
			if(delegate != null) {
				// Runs for every successful query, including each product info batch, so the same
				// owned purchases are reported again each time.
				List<Purchase> existingPurchases = inv.getAllPurchases();
				for( Purchase p : existingPurchases) {
					delegate.onPurchaseEnded(true, true, p.getOrderId(), p.getSku(), p.getOriginalJson(), makeExtraParams(p.getSignature()));
				}
			}
			
			if(pendingProductInfo != null) {
				boolean isFinalResultBatch = true;
				ArrayList<Map<String,String>> productInfoArray = new ArrayList<Map<String,String>>(pendingProductInfo.size());
				for( String pendingInfoSkuId : pendingProductInfo) {
					// SKUs without details in the inventory are skipped, so a batch can hold fewer
					// maps than SKUs requested, or none.
					SkuDetails sku = inv.getSkuDetails(pendingInfoSkuId);
					if (sku != null) {
						Map<String,String> productInfo = new HashMap<String,String>(4);
						productInfo.put("productId", sku.getSku());
						productInfo.put("title", sku.getTitle());
						productInfo.put("description", sku.getDescription());
						productInfo.put("price", sku.getPrice());
						productInfoArray.add(productInfo);
					}
				}
				
				// The batch is final when the overflow is null or empty.
				isFinalResultBatch = !(pendingProductInfoOverflow != null && pendingProductInfoOverflow.size() > 0);
				if(delegate != null) {
					delegate.onRecieveProductInfo(productInfoArray, isFinalResultBatch);
				}
				// Cleared before the next batch is requested, since getProductInfo sets it again
				// for that batch.
				pendingProductInfo = null;
	
				if (!isFinalResultBatch) {
					// Request the next batch of the remaining skus
					getProductInfo(pendingProductInfoOverflow);
				}
			}
			
		}
	}

	//****************************
    // OnConsumeFinishedListener
    //****************************   
	@Override
	public void onConsumeFinished(Purchase purchase, IabResult result) {
		
		if(delegate != null) {
			// Passes the purchase's order ID and SKU so the caller can match this result to its
			// finishTransaction call.
			delegate.onPurchaseClosed(result.isSuccess(), purchase.getOrderId(), purchase.getSku());
		}
		
	}
	
}
