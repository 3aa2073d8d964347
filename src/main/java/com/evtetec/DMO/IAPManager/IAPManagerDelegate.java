/*
 * Declares the callbacks through which IAPManager reports store availability, product details,
 * purchases and consume results; IAPBridge implements them. Product details can arrive in several
 * batches.
 */
package com.evtetec.DMO.IAPManager;

import java.util.List;
import java.util.Map;

public interface IAPManagerDelegate 
{
	/**
	 * Why a product info query failed; IAPManager uses BillingUnavailable only for the store's
	 * billing-unavailable response.
	 */
	public enum ProductInfoRequestError {
		Other,
		BillingUnavailable
	}
	
	public abstract void onIsStoreAvailable(boolean storeAvailable);
	public abstract void onRecieveProductInfo(List<Map<String, String>> productInfoList, boolean isLastBatch);
	public abstract void onProductInfoRequestFailed(ProductInfoRequestError error);
	public abstract void onPurchaseEnded(boolean didPurchase, boolean needsServerSigVerification,
										String transactionId, String productId, String originalReceipt,
										Map<String,String> extraParams);
	public abstract void onPurchaseClosed(boolean bFinished, String transactionId, String productId);


}
