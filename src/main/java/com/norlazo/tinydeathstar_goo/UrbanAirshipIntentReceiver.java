package com.norlazo.tinydeathstar_goo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.urbanairship.push.PushManager;

/**
 * The push intent receiver that tds sets on PushManager: hands the registration id (APID) to the
 * native game once push registration finishes.
 */
public class UrbanAirshipIntentReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		// Any other action is ignored.
		if (PushManager.ACTION_REGISTRATION_FINISHED.equals(intent.getAction())) {
			String apid = intent.getStringExtra(PushManager.EXTRA_APID);
			Log.d("UrbanAirshipIntentReceiver", "registration finished, APID: " + apid);
			// The APID goes on as read, without a null check, once per finished registration.
			tds.nativeSetAndroidAPID(apid);
		}
	}
}
