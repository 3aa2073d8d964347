/*
 * Login never leaves the app here: openForRead and requestNewPublishPermissions both go through
 * authorize, and onActivityResult grants every permission that was asked for whenever the result
 * carries a token, where the SDK keeps only the permissions that the login answer returns.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the Facebook SDK's session. It signs in through the stand-in login screen
 * (FacebookScreen), started for result with the open request's request code, and keeps the token
 * and permissions it got on the device, so that a new Session finds them (CREATED_TOKEN_LOADED)
 * until closeAndClearTokenInformation. One session is the active one.
 */
public class Session {
    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    private static final String TOKEN_CACHE = "com.facebook.stand_in.TokenCache";
    private static final int DEFAULT_REQUEST_CODE = 0xface;
    private static Session activeSession = null;

    private final SharedPreferences cache;
    private final List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
    private SessionState state;
    private String token;
    private List<String> permissions = new ArrayList<String>();
    private AuthorizationRequest pending = null;

    public Session(Context context) {
        cache = context.getApplicationContext().getSharedPreferences(TOKEN_CACHE, Context.MODE_PRIVATE);
        token = cache.getString("token", null);
        if (token != null) {
            permissions.addAll(Arrays.asList(TextUtils.split(cache.getString("permissions", ""), ",")));
        }
        state = token != null ? SessionState.CREATED_TOKEN_LOADED : SessionState.CREATED;
    }

    public static Session getActiveSession() {
        return activeSession;
    }

    /**
     * This only swaps the reference, while the SDK's setActiveSession also closes the session it
     * replaces and broadcasts the change.
     */
    public static void setActiveSession(Session session) {
        activeSession = session;
    }

    public SessionState getState() {
        return state;
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public String getAccessToken() {
        return token;
    }

    public List<String> getPermissions() {
        return new ArrayList<String>(permissions);
    }

    public void addCallback(StatusCallback callback) {
        callbacks.add(callback);
    }

    public void removeCallback(StatusCallback callback) {
        callbacks.remove(callback);
    }

    /**
     * The permission kinds are not checked here, while the SDK's openForRead rejects publish
     * permissions in a read request with a FacebookException.
     */
    public void openForRead(OpenRequest request) {
        if (request != null && request.callback != null) {
            addCallback(request.callback);
        }
        if (state == SessionState.CREATED_TOKEN_LOADED) {
            setState(SessionState.OPENED, null);
        } else if (state == SessionState.CREATED && request != null) {
            setState(SessionState.OPENING, null);
            authorize(request);
        } else {
            throw new UnsupportedOperationException("Cannot open a session that is " + state);
        }
    }

    public void requestNewPublishPermissions(NewPermissionsRequest request) {
        if (!isOpened() || pending != null) {
            throw new UnsupportedOperationException("Cannot ask for permissions on a session that is " + state);
        }
        authorize(request);
    }

    private void authorize(AuthorizationRequest request) {
        pending = request;
        Intent login = new Intent(request.activity, FacebookScreen.class)
                .putExtra(FacebookScreen.PERMISSIONS, TextUtils.join(",", request.permissions));
        request.activity.startActivityForResult(login, request.requestCode);
    }

    /** Takes the login screen's result; false when it is for another request. */
    public boolean onActivityResult(Activity currentActivity, int requestCode, int resultCode, Intent data) {
        if (pending == null || requestCode != pending.requestCode) {
            return false;
        }
        AuthorizationRequest request = pending;
        pending = null;
        if (resultCode == Activity.RESULT_OK && data != null && data.hasExtra(FacebookScreen.TOKEN)) {
            token = data.getStringExtra(FacebookScreen.TOKEN);
            for (String permission : request.permissions) {
                if (!permissions.contains(permission)) {
                    permissions.add(permission);
                }
            }
            cache.edit().putString("token", token).putString("permissions", TextUtils.join(",", permissions)).commit();
            setState(state == SessionState.OPENING ? SessionState.OPENED : SessionState.OPENED_TOKEN_UPDATED, null);
        } else if (state == SessionState.OPENING) {
            setState(SessionState.CLOSED_LOGIN_FAILED, new FacebookOperationCanceledException("Log in attempt aborted"));
        } else {
            setState(state, new FacebookOperationCanceledException("User canceled operation"));
        }
        return true;
    }

    public void closeAndClearTokenInformation() {
        cache.edit().clear().commit();
        token = null;
        permissions.clear();
        pending = null;
        setState(SessionState.CLOSED, null);
    }

    /**
     * Each callback runs at once, inside the state change, where the SDK posts each status
     * callback through a Handler.
     */
    private void setState(SessionState newState, Exception exception) {
        state = newState;
        for (StatusCallback callback : new ArrayList<StatusCallback>(callbacks)) {
            callback.call(this, newState, exception);
        }
    }

    @Override
    public String toString() {
        return "{Session state:" + state + ", token:" + (token == null ? "null" : "ACCESS_TOKEN_REMOVED") + ", permissions:" + permissions + "}";
    }

    public static class Builder {
        private final Context context;

        public Builder(Context context) {
            this.context = context;
        }

        public Session build() {
            return new Session(context);
        }
    }

    static class AuthorizationRequest {
        final Activity activity;
        List<String> permissions = new ArrayList<String>();
        int requestCode = DEFAULT_REQUEST_CODE;
        StatusCallback callback = null;

        AuthorizationRequest(Activity activity) {
            this.activity = activity;
        }
    }

    public static final class OpenRequest extends AuthorizationRequest {
        public OpenRequest(Activity activity) {
            super(activity);
        }

        public OpenRequest setDefaultAudience(SessionDefaultAudience audience) {
            // the stand-in screens post for every audience alike
            return this;
        }

        public OpenRequest setPermissions(String... permissions) {
            this.permissions = Arrays.asList(permissions);
            return this;
        }

        public OpenRequest setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }

        public OpenRequest setLoginBehavior(SessionLoginBehavior loginBehavior) {
            // the stand-in login screen serves single sign-on and its fallback alike
            return this;
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    public static final class NewPermissionsRequest extends AuthorizationRequest {
        public NewPermissionsRequest(Activity activity, List<String> permissions) {
            super(activity);
            this.permissions = permissions;
        }

        public NewPermissionsRequest setDefaultAudience(SessionDefaultAudience audience) {
            // the stand-in screens post for every audience alike
            return this;
        }

        public NewPermissionsRequest setRequestCode(int requestCode) {
            this.requestCode = requestCode;
            return this;
        }
    }
}
