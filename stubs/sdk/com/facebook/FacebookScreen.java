package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.UUID;

/**
 * Stand-in for Facebook's login, permission and share screens (Facebook's app or web pages): shows
 * what is asked, with OK and Cancel. OK at login hands back a new access token for the asked
 * permissions; OK at share posts the link to the signed-in user's feed.
 */
public class FacebookScreen extends Activity implements View.OnClickListener {
    static final String PERMISSIONS = "permissions";
    public static final String SHARE = "share";
    static final String TOKEN = "access_token";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle share = getIntent().getBundleExtra(SHARE);
        TextView text = new TextView(this);
        text.setText(share != null ? "Share " + share.getString("link") : "Log in with Facebook: " + getIntent().getStringExtra(PERMISSIONS));
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(text);
        layout.addView(button(android.R.id.button1, "OK"));
        layout.addView(button(android.R.id.button2, "Cancel"));
        setContentView(layout);
    }

    private Button button(int id, String label) {
        Button button = new Button(this);
        button.setId(id);
        button.setText(label);
        button.setOnClickListener(this);
        return button;
    }

    public void onClick(View v) {
        if (v.getId() == android.R.id.button1) {
            Bundle share = getIntent().getBundleExtra(SHARE);
            Intent result = new Intent();
            if (share == null) {
                result.putExtra(TOKEN, UUID.randomUUID().toString());
            } else if (InMemoryGraph.answer(Session.getActiveSession(), "me/feed", share, HttpMethod.POST).getError() != null) {
                setResult(RESULT_CANCELED);
                finish();
                return;
            }
            setResult(RESULT_OK, result);
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
