package com.tapjoy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

/** Stand-in for Tapjoy's offer wall SDK: no instance before requestTapjoyConnect; showOffers opens a plain offer-wall screen. */
public class TapjoyConnect {
	private static TapjoyConnect instance = null;
	
	private final Context context;
	public final String appId;
	public String userId;
	
	private TapjoyConnect(Context context, String appId) {
		this.context = context;
		this.appId = appId;
	}
	
	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
		// The secret key is ignored and nothing is sent to Tapjoy's servers.
		instance = new TapjoyConnect(context, appId);
	}
	
	public static TapjoyConnect getTapjoyConnectInstance() {
		return instance;
	}
	
	public void setUserID(String userID) {
		userId = userID;
	}
	
	public void showOffers() {
		context.startActivity(new Intent(context, OfferWall.class).putExtra("user_id", userId)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
	
	/** The offer-wall screen, for the user it was opened for. */
	public static class OfferWall extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			TextView text = new TextView(this);
			text.setText("Offers for " + getIntent().getStringExtra("user_id"));
			setContentView(text);
		}
	}
}
