package com.urbanairship;

import android.content.Context;

/** Stand-in for Urban Airship's settings: the fields that the app sets. */
public class AirshipConfigOptions {
	public String developmentAppKey;
	public String developmentAppSecret;
	public String productionAppKey;
	public String productionAppSecret;
	public String transport;
	public String gcmSender;
	public boolean inProduction;
	public boolean analyticsEnabled;
	
	public static AirshipConfigOptions loadDefaultOptions(Context context) {
		// Gives blank options; Urban Airship reads them from airshipconfig.properties in the
		// assets.
		return new AirshipConfigOptions();
	}
}
