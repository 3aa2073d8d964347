/*
 * Declares the native functions IAPBridge calls to pass store events into native code, plus the
 * two error codes it sends to onProductInfoRequestFailed. None has a Java body, so each fails with
 * UnsatisfiedLinkError unless a native library providing it is loaded.
 */
package com.evtetec.DMO.IAPBridge;

public class IAPManagerAndroidCpp {
	static public final int ERR_ONPRODUCTINFOREQUESTFAILED_OTHER = 0;
	static public final int ERR_ONPRODUCTINFOREQUESTFAILED_BILLING_UNAVAILABLE = 1;
	
	public static native void onIsStoreAvailable(boolean successful);
	public static native void onRecieveProductInfoItem(String productId, String itemName, String freeFormDescription, String price);
	public static native void onRecieveProductInfoEnd();
	public static native void onProductInfoRequestFailed(int error);
	public static native boolean isInitialized();

	public static native void onPurchaseEndedItem(boolean bNotCanceled, boolean bNeedsServerSigVerification, String transactionId, 
													String productId, String originalReceipt);
	public static native void onPurchaseEndedExtraParam(String key, String value);
	public static native void onPurchaseEndedEnd();
	public static native void onPurchaseClosed(boolean bClosed, String transactionId, String productId); 
	
	static public native boolean jniTest();
}
