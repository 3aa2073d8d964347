package com.disneymobile.analytics;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Stand-in for the analytics SDK: the constructor makes the shared manager, which
 * sharedAnalyticsManager() throws for until then; events are recorded unless tracking is restricted.
 */
public class DMOAnalytics {
	private static DMOAnalytics shared = null;
	
	public final String appKey;
	public boolean autoEventsRunning = false;
	public boolean restrictedTracking = false;
	public final List<String> events = new ArrayList<String>();
	
	public DMOAnalytics(Context context, String appKey, String appSecret) {
		this.appKey = appKey;
		shared = this;
	}
	
	public static DMOAnalytics sharedAnalyticsManager() {
		if (shared == null) {
			throw new IllegalStateException("DMOAnalytics has not been created");
		}
		return shared;
	}
	
	public void startAutoEventService() {
		autoEventsRunning = true;
		Log.i("DMOAnalytics", "auto event service started for " + appKey);
	}
	
	public void stop() {
		autoEventsRunning = false;
	}
	
	public void setRestrictedTracking(boolean restricted) {
		restrictedTracking = restricted;
	}
	
	public void logAnalyticsEventWithContext(String event, JSONObject context) {
		if (!restrictedTracking) {
			events.add(event + " " + context);
		}
	}
}
