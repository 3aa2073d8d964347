package com.burstly.lib.conveniencelayer;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/** Stand-in for the Burstly ads SDK's entry point: keeps the publisher id and the activity that is in front. */
public final class Burstly {
	public static String publisherId;
	public static Activity resumedActivity;
	
	public static void init(Context context, String pubId) {
		publisherId = pubId;
		Log.i("Burstly", "ads SDK started for publisher " + pubId);
	}
	
	public static void setLoggingEnabled(boolean enabled) {
		// the stand-in's few lines go to the Android log either way
	}
	
	public static void onResumeActivity(Activity activity) {
		resumedActivity = activity;
	}
	
	public static void onPauseActivity(Activity activity) {
		resumedActivity = null;
	}
	
	public static void onDestroyActivity(Activity activity) {
		Log.i("Burstly", "ads stopped for " + activity);
	}
}
