/*
 * Connects native code to the Facebook Android SDK: login and logout, user and friend lookups,
 * publishing posts, request and share dialogs, and app-event logging. Native callers pass a
 * context and a callback pointer, most methods return a status code right away, and the final
 * result arrives later through the matching CompleteNative method. Dialogs run in the
 * FacebookUIProxy activity; only one can be open at a time, tracked by mFacebookUIProxyState, and
 * facebookUIProxyResult picks its branch from that state and then resets it. Posts made without
 * publish permission wait in mPendingRequests until the permissions dialog answers, and are then
 * sent together in one batch or cancelled. A single shared instance holds all this state, and the
 * current activity always comes from native code.
 */
package com.alretix.msdk.internal;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.AppEventsLogger;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.RequestAsyncTask;
import com.facebook.RequestBatch;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.alretix.msdk.MSDKAppEvent;
import com.alretix.msdk.MSDKAppEventParam;
import com.alretix.msdk.MSDKSessionState;
import com.alretix.msdk.MSDKStatus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public final class FacebookManager {
    /**
     * Created while the class is initialized, before the constructor's guard can see a non-null
     * value, so this first construction passes the check and any later one throws.
     */
    private static final FacebookManager INSTANCE = new FacebookManager();

    // Permission to make POST api requests
    protected static final String PUBLISH_PERMISSION = "publish_actions";

    /**
     * Key whose string value facebookUIProxyResult reads from the result bundle in the
     * SEND_REQUEST case and passes on to native code.
     */
    public static final String REQUEST_RESULT_KEY = "result";
    /**
     * The context and the callback pointer are stored under this key and the next one in the
     * Bundle handed to the UI proxy. facebookUIProxyResult reads them back from the result bundle,
     * so a dialog result reaches the right native caller without a field for each dialog.
     */
    public static final String REQUEST_CONTEXT_KEY = "context";
    public static final String REQUEST_CALLBACK_PTR_KEY = "native_callback_pointer";

    // Keeps track of the currently open Facebook Android Dialog in order to know which result
    // to dispatch when facebookUIProxyResult is called.
    private FacebookUIProxy.Action mFacebookUIProxyState = FacebookUIProxy.Action.NONE;

    // List of POST requests waiting for the user
    // accepting a dialog in order to send them
    private ArrayList<Request> mPendingRequests = new ArrayList<Request>();

    /**
     * User-lookup requests still in flight. Each is added on the UI thread just before it runs and
     * removed in its completion callback, before the caller's callback is called.
     */
    private ArrayList<Request> mPendingGetUsersByIDsRequests = new ArrayList<Request>();

    /**
     * Non-zero while an openSession call waits for its result, so this field is the busy flag
     * checked at the top of openSession. dispatchOpenSessionComplete and the proxy-failure path
     * set it back to zero. A caller that passes context 0 never marks the operation as busy.
     */
    private long mOpenSessionContext = 0;
    /**
     * Callback pointer for the pending openSession. It is kept beside mOpenSessionContext and
     * passed with it to openSessionCompleteNative.
     */
    private long mOpenSessionNativeCallbackPointer = 0;

    // FB user ID cache
    private String mCurrentUserID = null;

    private FacebookManager() {
        // INSTANCE is still null while the static initializer runs this constructor, so only a
        // second construction, such as one made through reflection, reaches the throw.
        if (INSTANCE != null) {
            throw new IllegalStateException("FacebookManager is already instantiated");
        }
    }

    /**
     * Only turns on app-event logging for the given activity. The activity is not stored; the
     * other methods fetch the current one from getCurrentActivityNative.
     */
    public void setCurrentActivity(Activity a) {
        if (a != null) {
            AppEventsLogger.activateApp(a);
        }
    }

    public static FacebookManager getInstance() {
        return INSTANCE;
    }

    /**
     * Set only when the current-user request made during openSession succeeds, and cleared by
     * closeSession. It is null before that and stays unchanged when that request fails.
     */
    public String getCurrentUserID() {
        return mCurrentUserID;
    }

    /**
     * Returns null when there is no active session; getSessionToken forwards here.
     */
    public String getAccessToken() {
        String token = null;
        Session session = Session.getActiveSession();
        if (session != null) {
            token = session.getAccessToken();
        }
        return token;
    }

    /**
     * Returns true when every needed permission is in the session's granted list. Null or empty
     * needed permissions also give true, as long as the session is non-null; a null session or a
     * null granted list gives false. Example: with [email, user_friends] granted, needing [email]
     * gives true and needing [email, publish_actions] gives false.
     */
    public boolean sessionHasPermissions(Session session, List<String> permissions) {
        boolean ok = false;
        if (session != null) {
            if (permissions == null || permissions.size() == 0) {
                ok = true; // no permissions needed
            } else {
                List<String> permissionsOK = session.getPermissions();
                if (permissionsOK != null) {
                    ok = permissionsOK.containsAll(permissions);
                }
            }
        }

        return ok;
    }

    /**
     * Starts or resumes login for native code. The return value only says whether the work was
     * started; the final status arrives later through openSessionCompleteNative, via
     * dispatchOpenSessionComplete. params must be non-null because it is read without a check.
     */
    public int openSession(long context, long nativeCallbackPointer, Bundle params) {
        Logger.d("FacebookManager::openSession");

        // we only handle one session open request at a time.
        // if called again, bail with a IN_PROGRESS return.
        if (mOpenSessionContext != 0) {
            return MSDKStatus.OPERATION_IN_PROGRESS.getNative();
        }

        // The activity check comes before any session work and before the busy flag is set, so a
        // missing activity leaves nothing pending and the caller can try again.
        Activity activity = getCurrentActivityNative();
        if (activity == null) {
            return MSDKStatus.INVALID_ARGUMENT.getNative();
        }

        Session session = Session.getActiveSession();

        // parse optional array parameters
        String permStr = params.getString("permissions");
        String publishPermStr = params.getString("publish_permissions");
        // The lists are split on commas without trimming: "email,user_friends" gives [email,
        // user_friends], but "email, user_friends" keeps the leading space on the second entry.
        // Entries must therefore be given without spaces to match granted permission names in
        // sessionHasPermissions.
        String[] neededReadPermissions = permStr != null ?permStr.split(",") : null;
        String[] requestedPublishPermissions = publishPermStr != null ? publishPermStr.split(",") : null;

        /*
            If session state is CREATED_TOKEN_LOADED that means we have a valid
            cached session so open it for read only and start using it immediately
         */
        if (session != null && session.getState() == SessionState.CREATED_TOKEN_LOADED) {
            // A cached token is reused only if it already has every read permission asked for now.
            // Otherwise its token is cleared, which closes the session, so the next block replaces
            // it with a new Session.
            if (sessionHasPermissions(session, neededReadPermissions != null ? Arrays.asList(neededReadPermissions) : null)) {
                session.openForRead(null);
            }
            else {
                session.closeAndClearTokenInformation();
            }
        }

        /*
            We don't need to re-use the closed session
         */
        if (session == null || session.isClosed()) {
            // The new Session is tied to the current activity and made active, so the login UI and
            // later calls to Session.getActiveSession see it.
            session = new Session(activity);
            Session.setActiveSession(session);
        }

        // Set only after the early returns for a busy call or a missing activity, so those returns
        // leave no operation pending.
        mOpenSessionContext = context;
        mOpenSessionNativeCallbackPointer = nativeCallbackPointer;

        /*
            There is already an opened session, from now on the expected result
            is getCurrentUserCache in order to have the cached user ID in sync with the
            Active session.
         */
        if (session != null && session.isOpened()) {
            // The session is already open, so no dialog is needed. The status returned is that of
            // scheduling the current-user request, whose callback later completes the open with
            // SUCCESS or GENERIC_ERROR.
            Logger.d("FacebookManager::openSession - using already opened session. sessionState = " + session.getState().toString());
            MSDKStatus resultStatus = this.getCurrentUserCacheForOpenSession(MSDKStatus.SUCCESS);
            return resultStatus.getNative();
        }
        else {
            Logger.d("FacebookManager::openSession - starting a new session");

            // store the parsed permissions so that the UI proxy can request them
            params.putStringArray("neededReadPermissions", neededReadPermissions);
            // The split arrays go to the proxy inside params. The LOGIN branch of
            // facebookUIProxyResult reads requestedPublishPermissions back from the result bundle
            // to decide whether a second permissions dialog is needed.
            params.putStringArray("requestedPublishPermissions", requestedPublishPermissions);

            // open the login UI through our UI proxy activity
            MSDKStatus status = startFacebookUIProxy(activity, FacebookUIProxy.Action.LOGIN, params);

            // OPERATION_IN_PROGRESS or INTERNAL_ERROR from startFacebookUIProxy means no dialog
            // was started for this call, so no result would ever be dispatched for it.
            if (status != MSDKStatus.SUCCESS) {
                // the proxy didn't work out, so reset this status so that we're not "stuck"
                // in a IN_PROGRESS state forever
                mOpenSessionContext = 0L;
                mOpenSessionNativeCallbackPointer = 0L;
            }

            return status.getNative();
        }
    }

    /** Called by openSession() when a callback is dispatched so that subsequent calls will be handled properly. */
    private void dispatchOpenSessionComplete(MSDKStatus status) {
        // Reached from the current-user callback in getCurrentUserCacheForOpenSession and from the
        // LOGIN and OPEN_SESSION_PUBLISH_PERMISSIONS branches of facebookUIProxyResult. Native
        // code receives the context and pointer that openSession saved, before they are cleared.
        openSessionCompleteNative(mOpenSessionContext, mOpenSessionNativeCallbackPointer, status.getNative());

        // this operation is complete, reset these IDs so that we can service
        // a subsequent openSession() request if one comes in
        mOpenSessionContext = 0L;
        mOpenSessionNativeCallbackPointer = 0L;
    }

    /**
     * Returns only whether the current-user request was scheduled; the status passed in is held by
     * the callback and sent later. Callers dispatch on their own only when this returns something
     * other than SUCCESS, because then no callback will run. Example: PARTIAL_SUCCESS passed in
     * with a successful request caches the user ID and completes the open with PARTIAL_SUCCESS,
     * while a failed request completes it with GENERIC_ERROR.
     */
    private MSDKStatus getCurrentUserCacheForOpenSession(final MSDKStatus openSessionStatus) {
        return this.getCurrentUserInternal(null, new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser user, Response response) {
                FacebookRequestError error = response.getError();

                /*
                    We override the openSessionStatus if the getCurrentUser request fails
                    and update the current user cached ID if everything went smooth.
                 */
                MSDKStatus status = openSessionStatus;
                if (error != null) {
                    Logger.e("FacebookManager::getCurrentUserCacheForOpenSession: " + error.getErrorMessage());
                    status = MSDKStatus.GENERIC_ERROR;
                }
                else {
                    // Only a successful response changes the cached ID; after a failure the
                    // earlier value stays.
                    mCurrentUserID = user.getId();
                }

                dispatchOpenSessionComplete(status);
            }
        });
    }

    /**
     * Builds a bit mask that, on every path, holds exactly one authorization flag and exactly one
     * login flag.
     */
    public int getSessionState() {
        int result = 0;
        Session session = Session.getActiveSession();
        Activity activity = getCurrentActivityNative();

        if (activity != null) {
            AppEventsLogger.activateApp(activity);
        }

        // if no session exists, we still run this function so that we can build it
        // and test for its state.
        if (session == null && activity != null) {
            // A Session built here is not made active; it is used only to read its starting state.
            Session.Builder builder = new Session.Builder(activity);
            session = builder.build();
        }

        /*
         If there's no session, report the player as not logged in and the app
         as not authorized.
         */
        if (session == null) {
            result = MSDKSessionState.NOT_LOGGED_IN.getNative() | MSDKSessionState.APP_NOT_AUTHORIZED.getNative();
        }
        else {
            SessionState sessionState = session.getState();

            // Traced cases: CREATED or CLOSED_LOGIN_FAILED gives APP_NOT_AUTHORIZED plus
            // NOT_LOGGED_IN. CREATED_TOKEN_LOADED gives APP_AUTHORIZED plus NOT_LOGGED_IN, because
            // it is not opened yet. OPENED gives APP_AUTHORIZED plus LOGGED_IN_LOCAL_CACHED.
            if (sessionState.equals(SessionState.CREATED) || sessionState.equals(SessionState.CLOSED_LOGIN_FAILED)) {
                result |= MSDKSessionState.APP_NOT_AUTHORIZED.getNative();
            }
            else {
                result |= MSDKSessionState.APP_AUTHORIZED.getNative();
            }

            if (sessionState.isOpened()) {
                result |= MSDKSessionState.LOGGED_IN_LOCAL_CACHED.getNative();
            } else {
                result |= MSDKSessionState.NOT_LOGGED_IN.getNative();
            }
        }

        return result;
    }

    public String getSessionToken() {
        return getAccessToken();
    }

    /**
     * Always reports SUCCESS, both through closeSessionCompleteNative, which is called before this
     * method returns, and as the return value. A missing or already closed session is not an
     * error.
     */
    public int closeSession(long context, long nativeCallbackPointer) {
        Session session = Session.getActiveSession();
        if (session != null && !session.isClosed()) {
            session.closeAndClearTokenInformation();
        }
        mCurrentUserID = null;

        closeSessionCompleteNative(context, nativeCallbackPointer, MSDKStatus.SUCCESS.getNative());
        return MSDKStatus.SUCCESS.getNative();
    }

    /**
     * Shared by the user caching in openSession and by getCurrentUser. The request is built on the
     * calling thread but run from the UI thread. SUCCESS here means only that it was posted; the
     * outcome arrives in the callback.
     */
    private MSDKStatus getCurrentUserInternal(Bundle params, Request.GraphUserCallback callback) {
        // get an activity, which is needed to run the request on the UI thread
        Activity activity = getCurrentActivityNative();
        if (activity == null) {
            return MSDKStatus.INVALID_ARGUMENT;
        }

        MSDKStatus retCode = MSDKStatus.SUCCESS;
        Session session = Session.getActiveSession();

        if (session != null && session.isOpened()) {

            // dispatch to the UI thread
            final Request request = Request.newMeRequest(session, callback);
            if (params != null) {
                request.setParameters(params);
            }

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    request.executeAsync();
                }});
        } else {
            Logger.e("FacebookManager::getCurrentUser: Unable to make the request because session is not open:" + ((session == null) ? "<null>" : session.toString()));
            retCode = MSDKStatus.INVALID_STATE;
        }

        return retCode;
    }

    /**
     * Passes the raw JSON of the me response to native code, or an empty string when the request
     * failed, so native code has to treat an empty string as failure. Unlike openSession, this
     * does not cache the returned user ID.
     */
    public int getCurrentUser(final long context, Bundle params, final long nativeCallbackPointer) {
        return getCurrentUserInternal(params, new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser user, Response response) {
                FacebookRequestError error = response.getError();
                String jsonResponse = "";

                if (error == null) {
                    jsonResponse = response.getGraphObject().getInnerJSONObject().toString();
                }
                else {
                    Logger.e("FacebookManager::getCurrentUser: " + error.getErrorMessage());
                }

                getCurrentUserCompleteNative(context, nativeCallbackPointer, jsonResponse);
            }
        }).getNative();
    }

    /**
     * Unlike getCurrentUser, the request and its parameters are set up inside the UI-thread
     * runnable, so params is read when the runnable runs, not when this method returns. The native
     * callback receives the friends response JSON, or an empty string on error.
     */
    public int getFriends(final long context, final Bundle params, final long nativeCallbackPointer)
    {
        Activity activity = getCurrentActivityNative();
        if (activity == null) {
            return MSDKStatus.INVALID_ARGUMENT.getNative();
        }

        MSDKStatus retCode = MSDKStatus.SUCCESS;
        final Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    Request request = Request.newMyFriendsRequest(session, new Request.GraphUserListCallback() {
                        @Override
                        public void onCompleted(List<GraphUser> users, Response response) {
                            FacebookRequestError error = response.getError();
                            String jsonResponse = "";

                            if (error == null) {
                                jsonResponse = response.getGraphObject().getInnerJSONObject().toString();
                            }
                            else {
                                Logger.e("FacebookManager::getFriends: " + error.getErrorMessage());
                            }

                            getFriendsCompleteNative(context, nativeCallbackPointer, jsonResponse);
                        }
                    });

                    if (params != null) {
                        request.setParameters(params);
                    }

                    Logger.d("getFriends: params: " + params);
                    request.executeAsync();
                }});
        }
        else {
            Logger.e("FacebookManager::getFriends: Unable to make the request because session is not open:" + ((session == null) ? "<null>" : session.toString()));
            retCode = MSDKStatus.INVALID_STATE;
        }

        return retCode.getNative();
    }

    /**
     * Uses an empty graph path, so which users are fetched depends entirely on params.
     * dispatchMSDKStatus is left empty because these requests never enter mPendingRequests. The
     * result, or an empty string on error, goes only through getUsersByIDsCompleteNative.
     */
    public int getUsersByIDs(final long context, Bundle params, final long nativeCallbackPointer) {
        Activity activity = getCurrentActivityNative();
        if (activity == null) {
            return MSDKStatus.INVALID_ARGUMENT.getNative();
        }

        final PendingRequestCallback callback = new PendingRequestCallback() {
            @Override
            public void dispatchMSDKStatus(MSDKStatus status) {}

            @Override
            public void onCompleted(Response response) {
                FacebookRequestError error = response.getError();
                String result = "";

                if (error != null) {
                    Logger.e("FacebookManager::getUsersByIDs: " + error.getErrorMessage());
                }
                else {
                    result = response.getGraphObject().getInnerJSONObject().toString();
                    Logger.d("FacebookManager::getUsersByIDs: user search action success: " + result);
                }

                getUsersByIDsCompleteNative(context, nativeCallbackPointer, result);
            }
        };

        return asyncGetUserByIDRequests(activity, "", params, callback).getNative();
    }

    /**
     * Checks only the active session; with no active session the answer is false.
     */
    private boolean isPermissionGranted(final String permission) {
        Session activeSession = Session.getActiveSession();
        if (activeSession == null) {
            return false;
        }

        List<String> perms = activeSession.getPermissions();
        return perms.contains(permission);
    }

    public boolean hasPublishPermission() {
        return isPermissionGranted(PUBLISH_PERMISSION);
    }

    /**
     * Sends a POST on the active session when publish permission is held. Without it, the
     * permissions dialog is started and the request is queued in mPendingRequests.
     * facebookUIProxyResult then either sends the queue in a batch or reports USER_CANCELED
     * through each callback's dispatchMSDKStatus, so customCallback must be a
     * PendingRequestCallback.
     */
    private MSDKStatus asyncPostInfo(Activity activity, final String graphPath, final Bundle postParams,
                                     final PendingRequestCallback customCallback) {
        MSDKStatus result = null;
        final Session session = Session.getActiveSession();
        if (session != null && session.isOpened())
        {
            result = MSDKStatus.SUCCESS; // assume success post request, to avoid forgetting to change it

            if (!hasPublishPermission())
            {
                // request permission for publishing. When the player accepts the
                // dialog, the pending requests are sent to Facebook

                // store pending publish request. will be executed once permissions dialog is filled
                result = startFacebookUIProxy(activity, FacebookUIProxy.Action.REQUEST_PUBLISH_PERMISSION, null);

                // Any result other than INTERNAL_ERROR still queues the request. If the
                // permissions dialog is already showing, the caller gets OPERATION_IN_PROGRESS,
                // but the request joins the queue and is sent with the others if that dialog
                // succeeds.
                if (!result.equals(MSDKStatus.INTERNAL_ERROR)) {
                    Request request = new Request(session, graphPath, postParams, HttpMethod.POST,
                                                  customCallback);
                    mPendingRequests.add(request);
                    Logger.d("FacebookManager::asyncPostInfo: Added request to pending request Queue, current Q size: " + mPendingRequests.size());
                }

            }
	        else {
                // dispatch to the UI thread
                activity.runOnUiThread(new Runnable() {
                    @Override
		            public void run() {
                        // execute the request asynchronously
                        Request request = new Request(session, graphPath, postParams, HttpMethod.POST,
                                                      customCallback);
                        // Built and started inside the runnable, so the task begins on the UI
                        // thread.
                        RequestAsyncTask task = new RequestAsyncTask(request);
                        task.execute();
		            }});
	        }
        }
        else {
            // With no open session nothing is queued or sent, and the callback is never called.
            result = MSDKStatus.INVALID_STATE;
        }

        return result;
    }

    /**
     * SUCCESS means only that the work was posted to the UI thread, where the request is built,
     * tracked and started.
     */
    private MSDKStatus asyncGetUserByIDRequests(Activity activity, final String graphPath,
                                                final Bundle searchParams, final PendingRequestCallback requestCallback) {
        MSDKStatus result = null;
        final Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
            result = MSDKStatus.SUCCESS; // assume success get by user ID request, to avoid forgetting to change it

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    final Request request = Request.newGraphPathRequest(session, graphPath, null);
                    // This wrapper removes the request from the in-flight list before passing the
                    // response on, so the list holds only requests that have not completed.
                    request.setCallback(new Request.Callback() {
                        @Override
                        public void onCompleted(Response response) {
                            mPendingGetUsersByIDsRequests.remove(request);
                            requestCallback.onCompleted(response);
                        }});
                    if (searchParams != null) {
                        request.setParameters(searchParams);
                    }
                    // Requests are added here and removed when they complete.
                    mPendingGetUsersByIDsRequests.add(request);
                    Logger.d("FacebookManager::asyncGetUserByIDRequests: Added request to pending request Queue, current Q size " + mPendingGetUsersByIDsRequests.size());
                    RequestAsyncTask task = new RequestAsyncTask(request);
                    task.execute();
                }});
        }
        else {
            result = MSDKStatus.INVALID_STATE;
        }

        return result;
    }

	/**
	 * Posts the score to me/scores through asyncPostInfo, so without publish permission the post
	 * waits for the permissions dialog. The callback reports SUCCESS or GENERIC_ERROR from the
	 * response, and reports USER_CANCELED through dispatchMSDKStatus if the dialog is denied.
	 */
	public int setLeaderboardScore(int score, final long context, final long nativeCallbackPointer) {
        Activity activity = getCurrentActivityNative();
	    if (activity == null) {
            return MSDKStatus.INVALID_ARGUMENT.getNative();
        }

        PendingRequestCallback callback = new PendingRequestCallback() {
            public void onCompleted(Response response) {
                FacebookRequestError error = response.getError();
                MSDKStatus status = error == null ? MSDKStatus.SUCCESS : MSDKStatus.GENERIC_ERROR;
                if (status.equals(MSDKStatus.SUCCESS)) {
                    Logger.d("FacebookManager::setLeaderboardScore: success");
                }
                else {
                    Logger.e("FacebookManager::setLeaderboardScore: " + error.getErrorMessage());
                }

                dispatchMSDKStatus(status);
            }

            @Override
            public void dispatchMSDKStatus(MSDKStatus status) {
                setLeaderboardScoreCompleteNative(context, nativeCallbackPointer, status.getNative());
            }
        };

        Bundle postParams = new Bundle();
        postParams.putInt("score", score);

        return asyncPostInfo(activity, "me/scores", postParams, callback).getNative();
	}

    /**
     * The dialog runs in the UI proxy, and the return value only says whether it was started. The
     * result comes back through the SEND_REQUEST case of facebookUIProxyResult. requestParams must
     * be non-null and is changed in place.
     */
    public int sendRequest(Bundle requestParams, long context, long nativeCallbackPointer) {
        Activity activity = getCurrentActivityNative();
        if (activity == null) {
	        return MSDKStatus.INVALID_ARGUMENT.getNative();
        }

	    MSDKStatus status = MSDKStatus.SUCCESS;
	    Session session = Session.getActiveSession();
	    if (session != null && session.isOpened()) {
            // add the context and nativeCallbackPointer to the requestParams so that
            // the result can be dispatched back to the caller when the request completes.
            requestParams.putLong(REQUEST_CONTEXT_KEY, context);
            requestParams.putLong(REQUEST_CALLBACK_PTR_KEY, nativeCallbackPointer);

            status = startFacebookUIProxy(activity, FacebookUIProxy.Action.SEND_REQUEST, requestParams);

            if (status != MSDKStatus.SUCCESS) {
                Logger.e("FacebookManager::sendRequest: error");
            }
	    }
        else {
            Logger.e("FacebookManager::sendRequest: Unable to make the request because session is not open:" + ((session == null) ? "<null>" : session.toString()));
            status = MSDKStatus.INVALID_STATE;
	    }

        return status.getNative();
    }

    /**
     * Posts to me/feed through asyncPostInfo. The callback maps the response as follows: an error
     * caused by an IOException gives NETWORK_ERROR, any other error gives GENERIC_ERROR, a
     * response with an id gives SUCCESS, and a response without an id gives GENERIC_ERROR, because
     * getString throws and postId stays null.
     */
    public int publishActivity(Bundle postParams, final long context, final long nativeCallbackPointer) {
	    Activity activity = getCurrentActivityNative();
	    if (activity == null) {
            return MSDKStatus.INVALID_ARGUMENT.getNative();
	    }

	    PendingRequestCallback callback = new PendingRequestCallback() {
            public void onCompleted(Response response) {
                FacebookRequestError error = response.getError();
                // GENERIC_ERROR is the default, so every path not shown to succeed reports
                // failure.
                MSDKStatus status = MSDKStatus.GENERIC_ERROR;
                if (error != null) {
                    FacebookException fbException = error.getException();
                    Logger.e("FacebookManager::publishActivity: " + error.getErrorMessage() + " shouldNotifyUser: " + error.shouldNotifyUser());
                    if (fbException != null) {
                        fbException.printStackTrace();
                        if (fbException.getCause() instanceof IOException) {
                            status = MSDKStatus.NETWORK_ERROR;
                        }
                    }
                }
                else {
                    // Error is null, this might be an actual successful call
                    JSONObject graphResponse = response.getGraphObject().getInnerJSONObject();
                    String postId = null;
                    try {
                        postId = graphResponse.getString("id");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    if (postId != null) {
                        Logger.d("FacebookManager::publishActivity: publish action success: " + postId);
                        status = MSDKStatus.SUCCESS;
                    }
                }

                dispatchMSDKStatus(status);
            }

            @Override
            public void dispatchMSDKStatus(MSDKStatus status) {
                publishActivityCompleteNative(context, nativeCallbackPointer, status.getNative());
            }
	    };

	    return asyncPostInfo(activity, "me/feed", postParams, callback).getNative();
    }

    /**
     * No graph request is made here; the work happens in the UI proxy. postParams carries the
     * context and pointer so the PUBLISH_ACTIVITY_WITH_DIALOG case of facebookUIProxyResult can
     * find the native caller. postParams must be non-null.
     */
    public int publishActivityWithDialog(Bundle postParams, final long context, final long nativeCallbackPointer) {
        Activity activity = getCurrentActivityNative();
        if (activity == null) {
            return MSDKStatus.INVALID_ARGUMENT.getNative();
        }

        postParams.putLong(REQUEST_CONTEXT_KEY, context);
        postParams.putLong(REQUEST_CALLBACK_PTR_KEY, nativeCallbackPointer);

        return startFacebookUIProxy(activity, FacebookUIProxy.Action.PUBLISH_ACTIVITY_WITH_DIALOG, postParams).getNative();
    }

    /**
     * Turns app-event parameters from JSON into a Bundle. Known parameter keys are renamed to
     * their Facebook names and other keys are kept as given. An empty object gives null rather
     * than an empty Bundle, and logAppEvent accepts that.
     */
    Bundle appEventJSONToBundle(JSONObject jo) {
        Bundle params = null;
        if (jo.length() != 0) {
            params = new Bundle();

            Iterator<String> iter = jo.keys();
            while(iter.hasNext()) {
                String key = iter.next();

                // The "type" key is left out of the Facebook parameters; logAppEvent takes the
                // custom-event name out once it has read it.
                if (key.equals("type")) {
                    // skip it, we don't want to pass it through to Facebook
                    continue;
                }

                String fbKey = null;
                if (key.equals(MSDKAppEventParam.LEVEL.toNativeString())) {
                    fbKey = "fb_level";
                }

                if (key.equals(MSDKAppEventParam.SUCCESS.toNativeString())) {
                    fbKey = "fb_success";
                }

                if (key.equals(MSDKAppEventParam.CONTENT_ID.toNativeString())) {
                    fbKey = "fb_content_id";
                }

                if (key.equals(MSDKAppEventParam.NUM_ITEMS.toNativeString())) {
                    fbKey = "fb_num_items";
                }

                if (key.equals(MSDKAppEventParam.CONTENT_TYPE.toNativeString())) {
                    fbKey = "fb_content_type";
                }

                if (key.equals(MSDKAppEventParam.CURRENCY.toNativeString())) {
                    fbKey = "fb_currency";
                }

                if (key.equals(MSDKAppEventParam.DESCRIPTION.toNativeString())) {
                    fbKey = "fb_description";
                }

                // Example: a key equal to the native string of LEVEL is stored as fb_level, while
                // an unknown key such as score keeps its own name.
                String theKey = fbKey != null ? fbKey : key; // see if we need to turn the key into a fb key
                // A value that reads as an int is stored as an int, a decimal such as a price as a
                // double, otherwise as a string; a real -1, or a value like "5" that parses to an
                // int, cannot be stored unchanged.
                int val = jo.optInt(key, -1);
                if (val == -1) {
                    params.putString(theKey, jo.optString(key));
                }
                else if (val != jo.optDouble(key)) {
                    params.putDouble(theKey, jo.optDouble(key));
                }
                else {
                    params.putInt(theKey, val);
                }
            }
        }

        return params;
    }

    /**
     * Maps four predefined events to Facebook event names; any other value gives null.
     */
    String msdkAppEventToFacebookKey(MSDKAppEvent appEvent) {
        String eventKey = appEvent == MSDKAppEvent.ACHIEVED_LEVEL ? "fb_mobile_level_achieved" :
        (appEvent == MSDKAppEvent.COMPLETED_TUTORIAL ? "fb_mobile_tutorial_completion" :
        (appEvent == MSDKAppEvent.PURCHASED ? "fb_mobile_purchase" :
        (appEvent == MSDKAppEvent.UNLOCKED_ACHIEVEMENT ? "fb_mobile_achievement_unlocked" : null)));

        return eventKey;
    }

    /**
     * Logs one app event. Unlike the other entry points, a missing activity returns INVALID_STATE.
     * Returns SUCCESS once the event is handed to AppEventsLogger, INVALID_ARGUMENT for a custom
     * event without parameters, and GENERIC_ERROR when no event name can be found.
     */
    public int logAppEvent(int nativeAppEventValue, String appEventParamsJSONStr, long context) {
        Activity activity = getCurrentActivityNative();
        if (activity == null) {
            return MSDKStatus.INVALID_STATE.getNative();
        }

        MSDKAppEvent appEvent = MSDKAppEvent.getProxy(nativeAppEventValue).getSingle();
        String eventName = null;

        /*
            Null is ok here, Facebook events might be logged explicitly
            without any additional param
         */
        Bundle params = null;
        if (appEventParamsJSONStr != null) {
            JSONObject jo = null;
            try {
                // A parse failure is logged and handled like absent parameters: a predefined event
                // is still logged without parameters, and a custom event then fails with
                // INVALID_ARGUMENT.
                jo = new JSONObject(appEventParamsJSONStr);
            } catch (JSONException e) {
                Logger.e("Could not initialize a JSONObject from appEventParamsJSON");
                e.printStackTrace();
            }

            if (jo != null) {
                params = appEventJSONToBundle(jo);
            }
        }

        // we treat APP_EVENT_CUSTOM specially: the client calling this function
        // simply dumps all information about the event into the event parameters (appEventParamsStr)
        if (appEvent == MSDKAppEvent.CUSTOM) {
            if (params == null || params.size() == 0) {
                return MSDKStatus.INVALID_ARGUMENT.getNative();
            }

            // we treat the custom event in a very special way: if there is a parameter
            // named MSDKAppEventParam.CUSTOM_EVENT, then we use it for the event name. if not present,
            // we don't know what the event name should be, and we need to signal an error.
            String customEventName = params.getString(MSDKAppEventParam.CUSTOM_EVENT.toNativeString());
            if (customEventName != null) {
                eventName = customEventName;
                // Removed so the name is not also sent as a parameter. If it was the only key, the
                // Bundle is now empty, so the size check below logs the event without parameters.
                params.remove(MSDKAppEventParam.CUSTOM_EVENT.toNativeString());
            }
            else {
                // Nothing else happens here: eventName stays null, so the method ends with
                // GENERIC_ERROR.
                Logger.e("Error: expected APP_EVENT_PARAM_CUSTOM_EVENT to be present in app event parameters when using APP_EVENT_CUSTOM");
            }
        }
        else {
            // map MSDKAppEvent to a Facebook-specific event string
            eventName = msdkAppEventToFacebookKey(appEvent);
        }

        if (eventName != null) {
            // A new logger is created for each call, tied to the current activity.
            AppEventsLogger logger = AppEventsLogger.newLogger(activity);
            if (params != null && params.size() > 0) {
                logger.logEvent(eventName, params);
            }
            else {
                logger.logEvent(eventName);
            }

            return MSDKStatus.SUCCESS.getNative();
        }

        return MSDKStatus.GENERIC_ERROR.getNative();
    }

    // --- FACEBOOK SDK UI PROXY HELPER METHODS ---

    private MSDKStatus startFacebookUIProxy(Activity activity, FacebookUIProxy.Action action, Bundle extraParams) {
        // Allows one proxy dialog at a time, tracked by mFacebookUIProxyState. From NONE it starts
        // the proxy and records the action; asking again for the action already showing gives
        // OPERATION_IN_PROGRESS, and asking for a different one gives INTERNAL_ERROR. The state
        // goes back to NONE only in facebookUIProxyResult, so each started proxy must report back
        // there, or every later dialog stays blocked.
        MSDKStatus status;

        if (mFacebookUIProxyState.equals(FacebookUIProxy.Action.NONE)) {
            Intent intent = new Intent(activity, FacebookUIProxy.class);
            intent.putExtra("REQUEST_CODE", action);

            if (extraParams != null) {
                intent.putExtra("extraParams", extraParams);
            }

            // Recorded before startActivity so that facebookUIProxyResult knows which branch to
            // run.
            mFacebookUIProxyState = action;

            activity.startActivity(intent);
            status = MSDKStatus.SUCCESS;
        }
        else if (mFacebookUIProxyState.equals(action)) {
            Logger.d("startFacebookUIProxy: Facebook UI " + mFacebookUIProxyState + "is already on screen, no-opt");
            status = MSDKStatus.OPERATION_IN_PROGRESS;
        }
        else {
            Logger.e("startFacebookUIProxy: Facebook UI " + mFacebookUIProxyState + "is already on screen, something bad happened");
            status = MSDKStatus.INTERNAL_ERROR;
        }

        return status;
    }

	/**
	 * Receives the outcome of the proxy activity. The branch is chosen from the recorded
	 * mFacebookUIProxyState, not from anything in the result, and the state is reset to NONE at
	 * the end.
	 */
	public void facebookUIProxyResult(MSDKStatus statusResult, Bundle bundleResult) {
        Logger.d("FacebookManager::facebookUIProxyResult: status:" + statusResult + ", bundleResult: " + bundleResult + ", showingUI:" + mFacebookUIProxyState + ", pendingRequests: " + mPendingRequests.size());
        MSDKStatus st;

	    switch(mFacebookUIProxyState) {
            // Second step of login, reached only through the chain in the LOGIN branch. A
            // successful or partly successful result schedules the current-user request, whose
            // callback completes the open with that status. Any other result, or a failure to
            // schedule, completes it here.
            case OPEN_SESSION_PUBLISH_PERMISSIONS:
                st = statusResult;
                if (st == MSDKStatus.SUCCESS || st == MSDKStatus.PARTIAL_SUCCESS) {
                    st = getCurrentUserCacheForOpenSession(st);
                }

                if (st != MSDKStatus.SUCCESS) {
                    dispatchOpenSessionComplete(st);
                }
                break;

            case LOGIN:
                // A zero context means no openSession is waiting, so a login result that arrives
                // then only logs a warning.
                if (mOpenSessionContext != 0) {
                    st = statusResult;

                    // If the LOGIN dialog didn't return us errors,
                    // let's see if we have granted all the permissions we were asking for
                    if (st == MSDKStatus.SUCCESS) {
                        String[] requestedPublishPermissions = bundleResult.getStringArray("requestedPublishPermissions");
                        // Publish permissions asked for at openSession but not yet granted need a
                        // second dialog. Example: with publish_actions requested and only email
                        // granted, the check fails and the publish-permissions dialog is chained.
                        if (requestedPublishPermissions != null && !sessionHasPermissions(Session.getActiveSession(), Arrays.asList(requestedPublishPermissions))) {
                            Logger.d("FacebookManager::facebookUIProxyStatusResult: Requesting publish permissions");

                            Activity activity = getCurrentActivityNative();
                            if (activity != null) {
                                // Cleared first because startFacebookUIProxy would otherwise still
                                // see LOGIN showing and return INTERNAL_ERROR.
                                mFacebookUIProxyState = FacebookUIProxy.Action.NONE;
                                st = this.startFacebookUIProxy(activity, FacebookUIProxy.Action.OPEN_SESSION_PUBLISH_PERMISSIONS, bundleResult);
                                if (st == MSDKStatus.SUCCESS) {
                                    // Returning here skips the reset at the end, which would
                                    // otherwise wipe the OPEN_SESSION_PUBLISH_PERMISSIONS state
                                    // just recorded; that dialog's result would then fall into the
                                    // default branch and never complete the open.
                                    return;
                                }
                                else {
                                    this.dispatchOpenSessionComplete(st);
                                }
                            }
                            else {
                                this.dispatchOpenSessionComplete(MSDKStatus.INTERNAL_ERROR);
                            }
                        }
                        else {
                            // No further permissions are needed, so the user ID is cached and the
                            // callback completes the open.
                            st = getCurrentUserCacheForOpenSession(st);
                        }
                    }

                    if (st != MSDKStatus.SUCCESS) {
                        this.dispatchOpenSessionComplete(st);
                    }
                }
                else {
                    Logger.w("FacebookManager::facebookUIProxyStatusResult: Invalid open session context");
                }
                break;

	        case REQUEST_PUBLISH_PERMISSION:
	            if (statusResult.equals(MSDKStatus.SUCCESS)) {
		            // permissions accepted. Send pending batch request.
		            if (!mPendingRequests.isEmpty()) {
			            Activity activity = getCurrentActivityNative();
			            // Without an activity the queued requests are neither sent nor cleared;
			            // they stay in mPendingRequests.
			            if (activity != null) {
                            // The batch is built from the queued requests before the list is
                            // cleared, so requests queued after this point wait for a later
                            // permission result. Each request's own callback still reports its
                            // result; the batch callback only logs.
                            final RequestBatch batchRequest = new RequestBatch(mPendingRequests);

                            mPendingRequests.clear();
                            // The batch as a whole gets a timeout of 3000 milliseconds.
                            batchRequest.setTimeout(3000);
                            batchRequest.addCallback(new RequestBatch.Callback(){
                                @Override
                                public void onBatchCompleted(RequestBatch batch) {
                                    Logger.i("FacebookManager::facebookUIProxyStatusResult: sent batch request complete. size:" + batch.size());
                                }
                            });

                            Logger.i("FacebookManager::facebookUIProxyStatusResult: sending batch request with size:" + batchRequest.size());

                            // dispatch to the UI thread
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    batchRequest.executeAsync();
                                }});

			            }
		            }
	            }
	            else {
		            // permissions denied. Map status result to UserCanceled
                    for (int i=0; i<mPendingRequests.size(); i++) {
                        // Requests in this queue are added only by asyncPostInfo with a
                        // PendingRequestCallback, so each caller is told USER_CANCELED. The list
                        // is cleared afterwards so none of them is sent later.
                        Request.Callback callback = mPendingRequests.get(i).getCallback();
                        if (callback instanceof PendingRequestCallback) {
                            PendingRequestCallback originalCallback = (PendingRequestCallback)callback;
                            originalCallback.dispatchMSDKStatus(MSDKStatus.USER_CANCELED);
                        } else {
                            Logger.e("PendingRequest queue contains a invalid request callback");
                        }
                    }

		            mPendingRequests.clear();
	            }
		        break;

	        case SEND_REQUEST:
                // Without a result bundle the context and pointer are unknown, so no native
                // callback is made.
                if (bundleResult != null) {
                    long context = bundleResult.getLong(REQUEST_CONTEXT_KEY);
                    long nativeCallbackPointer = bundleResult.getLong(REQUEST_CALLBACK_PTR_KEY);
                    sendRequestCompleteNative(context, nativeCallbackPointer, statusResult.getNative(), bundleResult.getString(REQUEST_RESULT_KEY));
                }
		        break;

            case PUBLISH_ACTIVITY_WITH_DIALOG:
                if (bundleResult != null) {
                    long context = bundleResult.getLong(REQUEST_CONTEXT_KEY);
                    long nativeCallbackPointer = bundleResult.getLong(REQUEST_CALLBACK_PTR_KEY);
                    publishActivityWithDialogCompleteNative(context, nativeCallbackPointer, statusResult.getNative());
                }
                break;

            default:
                break ;
        }

        // Reached by every branch except the chained publish-permissions step in LOGIN, so the
        // next startFacebookUIProxy call can start a dialog.
        mFacebookUIProxyState = FacebookUIProxy.Action.NONE;
	}


    /** Subclasses must overwrite dispatchMSDKStatus as a utility to easily propagate statuses. */
    private abstract class PendingRequestCallback implements Request.Callback {
        /** @param status Status to propagate to the native call back. */
        public abstract void dispatchMSDKStatus(MSDKStatus status);
    }

    // --------------- NATIVE METHODS --------------

    private native void getCurrentUserCompleteNative(long context, long nativeCallbackPointer, String jsonResponse);
    private native void getFriendsCompleteNative(long context, long nativeCallbackPointer, String friendsResponse);
	private native void setLeaderboardScoreCompleteNative(long context, long nativeCallbackPointer, int javaMSDKStatus);
    private native void getUsersByIDsCompleteNative(long context, long nativeCallbackPointer, String javaUserResult);
    private native void sendRequestCompleteNative(long context, long nativeCallbackPointer, int javaMSDKStatus, String requestResult);
    private native void publishActivityCompleteNative(long context, long nativeCallbackPointer, int javaMSDKStatus);
    private native void publishActivityWithDialogCompleteNative(long context, long nativeCallbackPointer, int javaMSDKStatus);
    /**
     * Receives the final open-session status, together with the context and pointer saved by
     * openSession.
     */
    private native void openSessionCompleteNative(long context, long nativeCallbackPointer, int javaMSDKStatus);
    private native void closeSessionCompleteNative(long context, long nativeCallbackPointer, int javaMSDKStatus);
    /**
     * Supplies the activity that the entry points need to start dialogs or post work to the UI
     * thread. A null result makes them return early, with INVALID_ARGUMENT in most cases.
     */
    private native Activity getCurrentActivityNative();
}
