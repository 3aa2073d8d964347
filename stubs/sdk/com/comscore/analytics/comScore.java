package com.comscore.analytics;

/** Stand-in for comScore's analytics: records whether the app is in the foreground and how often it came there. */
public class comScore {
	public static boolean inForeground = false;
	public static int foregroundCount = 0;
	
	public static void onEnterForeground() {
		inForeground = true;
		foregroundCount++;
	}
	
	public static void onExitForeground() {
		inForeground = false;
	}
}
