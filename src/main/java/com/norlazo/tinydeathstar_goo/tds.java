/*
 * Points the base activity at this subclass and, during platform setup, assigns service keys to
 * inherited fields, then starts the ad SDK, logs the signing key hash, starts the in-app purchase
 * bridge and creates the tracker. Each step has its own try/catch that logs to "TDS", so one
 * failing step doesn't stop the later ones.
 */
package com.norlazo.tinydeathstar_goo;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;

import com.burstly.lib.conveniencelayer.Burstly;
import com.evtetec.DMO.IAPBridge.IAPBridge;
import com.kochava.android.tracker.Feature;

import java.security.MessageDigest;

/**
 * Build-specific subclass of com.norlazo.tinydeathstar.tds that fills in the service keys and
 * starts the SDKs for this package.
 */
public class tds extends com.norlazo.tinydeathstar.tds {
	
	/**
	 * Reports this subclass as the main activity class.
	 */
	@Override
	public Class getMainActivityClass() {
		return tds.class;
	}
	
	@Override
	public void initPlatformSpecific() {
		Log.v("initPlatformSpecific","init tinydeathstar_goo");
		
		// burstly
		BURSTLY_PUB_ID = "BURSTLY_PUB_ID_PLACEHOLDER";
		// The keys must be assigned before the init calls below, which read these inherited
		// fields.
		BURSTLY_ZONE_FSGL = "BURSTLY_ZONE_FSGL_PLACEHOLDER";
		BURSTLY_ZONE_PREGAME = "BURSTLY_ZONE_PREGAME_PLACEHOLDER";
		BURSTLY_ZONE_POSTGAME = "BURSTLY_ZONE_POSTGAME_PLACEHOLDER";
		BURSTLY_ZONE_WELCOMEBACK = "BURSTLY_ZONE_WELCOMEBACK_PLACEHOLDER";
		
		// disney analytics
		DMO_ANA_KEY = "DMO_ANA_KEY_PLACEHOLDER";
		DMO_ANA_SEC = "DMO_ANA_SECRET_PLACEHOLDER";
		
		// kochava
		KOCHAVA_APP_ID = "KOCHAVA_APP_ID_PLACEHOLDER";
		
		// tapjoy
		TAPJOY_APP_ID = "TAPJOY_APP_ID_PLACEHOLDER";
		TAPJOY_SEC_ID = "TAPJOY_SECRET_PLACEHOLDER";
		
		// init burstly
		try {
			Burstly.init(this, BURSTLY_PUB_ID);
			Burstly.setLoggingEnabled(false);
		} catch (Exception e) { Log.d("TDS",e.toString()); }
		
		// debug log key hash
	    try {
	        // The package name is fixed here, so this only finds this build's package.
	        PackageInfo info = getPackageManager().getPackageInfo("com.norlazo.tinydeathstar_goo", PackageManager.GET_SIGNATURES);
	        for (Signature signature : info.signatures) {
	            // Logs one SHA digest per signing certificate, Base64 encoded; Base64.DEFAULT adds
	            // a trailing newline.
	            MessageDigest md = MessageDigest.getInstance("SHA");
	            md.update(signature.toByteArray());
	            Log.d("KeyHash_goo:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
	        }
    	} catch (Exception e) { Log.d("TDS",e.toString());	}
	        
        // init disney in app purchase
        try { IAPBridge.initInstance(this); } catch (Exception e) { Log.d("TDS",e.toString()); }
    	
        // init kochava
        try {
        	// Stored in the inherited kTracker field.
        	kTracker = new Feature(this, KOCHAVA_APP_ID);
        } catch (Exception e) { Log.d("TDS",e.toString()); }
	}
	
}
