/*
 * Unlike Kochava's tracker, this class sends nothing: it only logs and counts.
 */
package com.kochava.android.tracker;

import android.content.Context;
import android.util.Log;

/** Stand-in for Kochava's install tracker: records its sessions. */
public class Feature {
	public boolean inSession = false;
	public int sessions = 0;
	
	public Feature(Context context, String appId) {
		Log.i("Kochava", "install tracker made for " + appId);
	}
	
	public void startSession() {
		inSession = true;
		sessions++;
	}
	
	public void endSession() {
		inSession = false;
	}
}
