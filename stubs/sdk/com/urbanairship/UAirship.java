package com.urbanairship;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for Urban Airship's push SDK: takeOff keeps the app and its options; analytics records activity starts and stops. */
public class UAirship {
	private static UAirship shared = null;
	
	public final Application application;
	public final AirshipConfigOptions options;
	private final Analytics analytics = new Analytics();
	
	private UAirship(Application application, AirshipConfigOptions options) {
		this.application = application;
		this.options = options;
	}
	
	public static void takeOff(Application application, AirshipConfigOptions options) {
		shared = new UAirship(application, options);
	}
	
	public static UAirship shared() {
		return shared;
	}
	
	public Analytics getAnalytics() {
		return analytics;
	}
	
	/**
	 * Events are only kept as text in this list and are never sent to Urban Airship, as the SDK's
	 * analytics would send them.
	 */
	public static class Analytics {
		public final List<String> events = new ArrayList<String>();
		
		public void activityStarted(Activity activity) {
			events.add("started " + activity.getLocalClassName());
		}
		
		public void activityStopped(Activity activity) {
			events.add("stopped " + activity.getLocalClassName());
		}
	}
}
