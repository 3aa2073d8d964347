package com.urbanairship.push;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.urbanairship.UAirship;

import java.util.UUID;

/**
 * Stand-in for Urban Airship's push manager: enablePush registers this install, which gets an id
 * (APID), and when registration finishes the intent receiver set on it gets the broadcast with it.
 */
public class PushManager {
	public static final String ACTION_REGISTRATION_FINISHED = "com.urbanairship.push.REGISTRATION_FINISHED";
	public static final String EXTRA_APID = "com.urbanairship.push.APID";
	
	private static final PushManager shared = new PushManager();
	
	/**
	 * A new id on every process start; Urban Airship keeps an install's APID across launches.
	 */
	private final String apid = UUID.randomUUID().toString();
	private Class<? extends BroadcastReceiver> intentReceiver = null;
	
	public static PushManager shared() {
		return shared;
	}
	
	public static void enablePush() {
		// registration finishes later, on the main thread, as an answer from the push service would
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				shared.registrationFinished();
			}
		});
	}
	
	public void setIntentReceiver(Class<? extends BroadcastReceiver> receiver) {
		intentReceiver = receiver;
	}
	
	private void registrationFinished() {
		if (intentReceiver != null) {
			Application app = UAirship.shared().application;
			app.sendBroadcast(new Intent(ACTION_REGISTRATION_FINISHED).setClass(app, intentReceiver).putExtra(EXTRA_APID, apid));
		}
	}
}
