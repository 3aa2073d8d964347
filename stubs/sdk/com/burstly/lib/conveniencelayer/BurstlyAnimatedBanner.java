package com.burstly.lib.conveniencelayer;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

/** Stand-in for a Burstly banner: a placeholder strip at the bottom centre of the layout it was given. */
public class BurstlyAnimatedBanner extends BurstlyBaseAd {
	private final ViewGroup layout;
	public TextView view;
	
	public BurstlyAnimatedBanner(Activity activity, ViewGroup layout, String zoneId, String viewName) {
		super(activity, zoneId, viewName);
		this.layout = layout;
	}
	
	public boolean isCachingAd() {
		return false;
	}
	
	public boolean hasCachedAd() {
		return true;
	}
	
	@Override
	public void showAd() {
		if (view != null) {
			layout.removeView(view);
		}
		view = placeholder(0xFFFFC107, 0xFF000000);
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(-2, -2);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		params.addRule(RelativeLayout.CENTER_HORIZONTAL);
		layout.addView(view, params);
		shown();
	}
	
	public void hideAd() {
		if (view != null) {
			view.setVisibility(View.GONE);
			hidden();
		}
	}
}
