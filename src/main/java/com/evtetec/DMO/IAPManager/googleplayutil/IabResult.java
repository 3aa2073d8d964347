package com.evtetec.DMO.IAPManager.googleplayutil;

/**
 * The outcome of an in-app billing operation: Google Play's response code (0 is success, negative
 * codes are the helper's own) and a message.
 */
public class IabResult {
	private int response;
	private String message;
	
	public IabResult(int response, String message) {
		this.response = response;
		// The code is appended, so getMessage and toString carry it: (0, "Success") gives "Success
		// (response: 0)".
		this.message = message + " (response: " + response + ")";
	}
	
	public int getResponse() { return response; }
	public String getMessage() { return message; }
	public boolean isSuccess() { return response == IabHelper.BILLING_RESPONSE_RESULT_OK; }
	public boolean isFailure() { return !isSuccess(); }
	
	public String toString() { return "IabResult: " + message; }
}
