package com.burstly.lib.conveniencelayer;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/** Stand-in for a Burstly full-screen ad: a placeholder dialog over the game, closed by its button or back. */
public class BurstlyInterstitial extends BurstlyBaseAd {
	public Dialog dialog;
	
	public BurstlyInterstitial(Activity activity, String zoneId, String viewName, boolean cacheAd) {
		super(activity, zoneId, viewName);
	}
	
	@Override
	public void showAd() {
		LinearLayout content = new LinearLayout(activity);
		content.setOrientation(LinearLayout.VERTICAL);
		content.addView(placeholder(0xFF311B92, 0xFFFFFFFF), new LinearLayout.LayoutParams(-1, 0, 1));
		Button close = new Button(activity);
		close.setId(android.R.id.closeButton);
		close.setText("Close");
		content.addView(close);
		
		dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		dialog.setContentView(content);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface d) {
				hidden();
			}
		});
		close.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
		shown();
	}
}
