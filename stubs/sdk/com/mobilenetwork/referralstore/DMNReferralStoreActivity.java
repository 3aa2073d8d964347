package com.mobilenetwork.referralstore;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/** Stand-in for the cross-promotion store: a plain screen for the app_id it is given. */
public class DMNReferralStoreActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TextView text = new TextView(this);
		text.setText("More games for " + getIntent().getStringExtra("app_id"));
		setContentView(text);
	}
}
