/*
 * Nothing goes through a WebView or the network: Send answers from InMemoryGraph on the main
 * thread, where the SDK's requests dialog loads Facebook's web dialog page.
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.InMemoryGraph;
import com.facebook.Session;

/**
 * Stand-in for the Facebook SDK's requests dialog: a plain dialog. Send makes the app request for
 * the recipients in the graph and completes with its id and the "to[i]" values; Cancel, or closing
 * it, completes with FacebookOperationCanceledException.
 */
public class WebDialog extends Dialog {
    public interface OnCompleteListener {
        void onComplete(Bundle values, FacebookException error);
    }

    private OnCompleteListener listener;

    private WebDialog(Context context, final Session session, final Bundle params, OnCompleteListener onComplete) {
        super(context);
        listener = onComplete;
        TextView text = new TextView(context);
        text.setText("Send request: " + params.getString("message"));
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(text);
        layout.addView(button(context, android.R.id.button1, "Send", new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    complete(InMemoryGraph.sendAppRequest(session, params), null);
                } catch (Exception e) {
                    // Any failure reaches the listener as a plain FacebookException that carries
                    // only the message.
                    complete(null, new FacebookException(e.getMessage()));
                }
            }
        }));
        layout.addView(button(context, android.R.id.button2, "Cancel", new View.OnClickListener() {
            public void onClick(View v) {
                cancel();
            }
        }));
        setContentView(layout);
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                complete(null, new FacebookOperationCanceledException("User canceled request"));
            }
        });
    }

    private static Button button(Context context, int id, String label, View.OnClickListener onClick) {
        Button button = new Button(context);
        button.setId(id);
        button.setText(label);
        button.setOnClickListener(onClick);
        return button;
    }

    private void complete(Bundle values, FacebookException error) {
        if (listener != null) {
            OnCompleteListener l = listener;
            listener = null;
            dismiss();
            l.onComplete(values, error);
        }
    }

    public static class RequestsDialogBuilder {
        private final Context context;
        private final Session session;
        private final Bundle params;
        private OnCompleteListener listener;

        public RequestsDialogBuilder(Context context, Session session, Bundle params) {
            this.context = context;
            this.session = session;
            this.params = params;
        }

        public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener listener) {
            this.listener = listener;
            return this;
        }

        public WebDialog build() {
            return new WebDialog(context, session, params, listener);
        }
    }
}
