/*
 * present opens FacebookScreen inside this app instead of handing the share to the Facebook app's
 * native share dialog, as the SDK does.
 */
package com.facebook.widget;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.FacebookScreen;

/** Stand-in for the Facebook SDK's share dialog: present starts the stand-in share screen for result. */
public class FacebookDialog {
    private final Activity activity;
    private final Bundle share;
    private final int requestCode;

    private FacebookDialog(Activity activity, Bundle share, int requestCode) {
        this.activity = activity;
        this.share = share;
        this.requestCode = requestCode;
    }

    public void present() {
        activity.startActivityForResult(new Intent(activity, FacebookScreen.class).putExtra(FacebookScreen.SHARE, share), requestCode);
    }

    public static class ShareDialogBuilder {
        private final Activity activity;
        private final Bundle share = new Bundle();
        private int requestCode = 0xface;

        public ShareDialogBuilder(Activity activity) {
            this.activity = activity;
        }

        private ShareDialogBuilder set(String key, String value) {
            share.putString(key, value);
            return this;
        }

        public ShareDialogBuilder setLink(String link) {
            return set("link", link);
        }

        public ShareDialogBuilder setCaption(String caption) {
            return set("caption", caption);
        }

        public ShareDialogBuilder setDescription(String description) {
            return set("description", description);
        }

        public ShareDialogBuilder setName(String name) {
            return set("name", name);
        }

        public ShareDialogBuilder setPicture(String picture) {
            return set("picture", picture);
        }

        public ShareDialogBuilder setRef(String ref) {
            return set("ref", ref);
        }

        public ShareDialogBuilder setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        /**
         * This is always true here, while the SDK's canPresent is true only when an installed
         * Facebook app supports the dialog.
         */
        public boolean canPresent() {
            return true;
        }

        public FacebookDialog build() {
            return new FacebookDialog(activity, share, requestCode);
        }
    }
}
