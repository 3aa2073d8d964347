package com.burstly.lib.conveniencelayer;

import android.app.Activity;
import android.view.Gravity;
import android.widget.TextView;

import com.burstly.lib.conveniencelayer.events.AdHideEvent;
import com.burstly.lib.conveniencelayer.events.AdShowEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for an ad of the Burstly ads SDK: no ad network is reached, an ad shown is a plain
 * placeholder that names its view and targeting parameters, and the listeners are told.
 */
public abstract class BurstlyBaseAd {
	protected final Activity activity;
	protected final String zoneId;
	protected final String viewName;
	protected String targetingParameters;
	private final List<IBurstlyListener> listeners = new ArrayList<IBurstlyListener>();
	
	BurstlyBaseAd(Activity activity, String zoneId, String viewName) {
		this.activity = activity;
		this.zoneId = zoneId;
		this.viewName = viewName;
	}
	
	public void addBurstlyListener(IBurstlyListener listener) {
		listeners.add(listener);
	}
	
	public void setTargetingParameters(String parameters) {
		targetingParameters = parameters;
	}
	
	public abstract void showAd();
	
	TextView placeholder(int background, int textColor) {
		TextView view = new TextView(activity);
		view.setText("Ad: " + viewName + " (" + zoneId + ") " + targetingParameters);
		view.setBackgroundColor(background);
		view.setTextColor(textColor);
		view.setGravity(Gravity.CENTER);
		return view;
	}
	
	void shown() {
		for (IBurstlyListener l : new ArrayList<IBurstlyListener>(listeners)) {
			l.onShow(this, new AdShowEvent());
		}
	}
	
	void hidden() {
		for (IBurstlyListener l : new ArrayList<IBurstlyListener>(listeners)) {
			l.onHide(this, new AdHideEvent());
		}
	}
}
