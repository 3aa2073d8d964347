/*
 * Tests FacebookManager under Robolectric against an in-memory graph, checking the native
 * callbacks that NativeSide records as strings. Facebook screens are played by building the
 * started activities and clicking their buttons. Each test starts signed out, logs in through a
 * helper when it needs a session, and calls idle() before checking callbacks that arrive later.
 * Session state numbers are checked as OR-ed MSDKSessionState bits.
 */
package com.alretix.msdk.internal;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.alretix.msdk.MSDKAppEvent;
import com.alretix.msdk.MSDKSessionState;
import com.alretix.msdk.MSDKStatus;
import com.facebook.AppEventsLogger;
import com.facebook.FacebookScreen;
import com.facebook.InMemoryGraph;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.norlazo.tinydeathstar_goo.Harness;

import java.util.ArrayList;
import java.util.List;

import nativeside.NativeSide;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class FacebookTest extends Harness {
    /**
     * SUCCESS is 0, which is why expected callback strings end in ", 0)".
     */
    private static final int SUCCESS = MSDKStatus.SUCCESS.getNative();
    private static final int USER_CANCELED = MSDKStatus.USER_CANCELED.getNative();
    /**
     * NOT_LOGGED_IN is 1 and APP_AUTHORIZED is 8; a state such as 1 | 8 = 9 combines one login bit
     * with one authorization bit.
     */
    private static final int NOT_LOGGED_IN = MSDKSessionState.NOT_LOGGED_IN.getNative();
    private static final int APP_AUTHORIZED = MSDKSessionState.APP_AUTHORIZED.getNative();

    /**
     * The same manager instance serves every test, so the setup below resets the session and the
     * graph rather than the manager.
     */
    private final FacebookManager facebook = FacebookManager.getInstance();

    /**
     * Leaves no active session and builds a graph where user 100 (Ann) has friends 200 and 300;
     * the graph signs in as 100, so every login in these tests becomes Ann.
     */
    @Before
    public void signedOutUserWithTwoFriends() throws Exception {
        Session.setActiveSession(null);
        InMemoryGraph.clear();
        InMemoryGraph.put(new JSONObject("{\"id\":\"100\",\"name\":\"Ann\"}"));
        InMemoryGraph.put(new JSONObject("{\"id\":\"200\",\"name\":\"Ben\"}"));
        InMemoryGraph.put(new JSONObject("{\"id\":\"300\",\"name\":\"Cy\"}"));
        InMemoryGraph.link("100/friends", "200");
        InMemoryGraph.link("100/friends", "300");
        InMemoryGraph.signIn("100");
        AppEventsLogger.logged.clear();
    }

    /** The proxy activity that FacebookManager started, brought up as Android does. */
    private static FacebookUIProxy proxy() {
        // Checks that the next started activity is the proxy, then builds it from that same intent
        // so its onCreate sees the extras FacebookManager put in.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(FacebookUIProxy.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(FacebookUIProxy.class, started).setup().get();
    }

    /** Answers the Facebook screen that the host started for result, with OK or Cancel. */
    private static void answer(Activity host, boolean ok) {
        // Builds the Facebook screen the host asked for, clicks button1 for OK or button2 for
        // Cancel, and feeds the screen's result back to the host as onActivityResult would.
        ShadowActivity.IntentForResult request = shadowOf(host).getNextStartedActivityForResult();
        FacebookScreen screen = Robolectric.buildActivity(FacebookScreen.class, request.intent).setup().get();
        screen.findViewById(ok ? android.R.id.button1 : android.R.id.button2).performClick();
        shadowOf(host).receiveResult(request.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        idle();
    }

    /**
     * Answers one screen for the login and, when publish permissions are asked for, a second
     * screen for them. It expects exactly one open callback with status 0, then clears the list so
     * each test's own checks start at index 0.
     */
    private void login(String publishPermissions) {
        Bundle params = new Bundle();
        params.putString("publish_permissions", publishPermissions);
        assertEquals(SUCCESS, facebook.openSession(11, 12, params));
        answer(proxy(), true);
        if (publishPermissions != null) {
            answer(proxy(), true);
        }
        assertEquals(asList("openSessionCompleteNative(11, 12, 0)"), NativeSide.calls);
        NativeSide.calls.clear();
    }

    @Test
    public void openSessionLogsInThroughTheProxyOnceAndCachesTheUser() {
        Bundle params = new Bundle();
        params.putString("permissions", "email");
        assertEquals(SUCCESS, facebook.openSession(11, 12, params));
        assertEquals(MSDKStatus.OPERATION_IN_PROGRESS.getNative(), facebook.openSession(13, 14, new Bundle()));
        answer(proxy(), true);
        assertEquals(asList("openSessionCompleteNative(11, 12, 0)"), NativeSide.calls);
        assertEquals("100", facebook.getCurrentUserID());
        assertNotNull(facebook.getSessionToken());
        assertEquals(asList("email"), Session.getActiveSession().getPermissions());
        // Logged in from the device cache and authorized: 8 | 2 = 10.
        assertEquals(APP_AUTHORIZED | MSDKSessionState.LOGGED_IN_LOCAL_CACHED.getNative(), facebook.getSessionState());
    }

    @Test
    public void openSessionAsksForPublishPermissionsAfterTheLogin() {
        login("publish_actions");
        assertTrue(facebook.hasPublishPermission());
    }

    @Test
    public void cancelledLoginFailsTheOpenSession() {
        facebook.openSession(11, 12, new Bundle());
        answer(proxy(), false);
        // A cancelled login reports GENERIC_ERROR (2), not USER_CANCELED, and the state goes back
        // to 1 | 4 = 5.
        assertEquals(asList("openSessionCompleteNative(11, 12, " + MSDKStatus.GENERIC_ERROR.getNative() + ")"), NativeSide.calls);
        assertEquals(NOT_LOGGED_IN | MSDKSessionState.APP_NOT_AUTHORIZED.getNative(), facebook.getSessionState());
    }

    @Test
    public void cachedTokenOpensWithoutLoginUntilTheSessionIsClosed() {
        assertEquals(NOT_LOGGED_IN | MSDKSessionState.APP_NOT_AUTHORIZED.getNative(), facebook.getSessionState());
        login(null);

        // the app starts again and finds the token that the login left on the device
        Session.setActiveSession(null);
        // With the active session gone but the token still stored, the login bit says not logged
        // in while the authorization bit stays set: 1 | 8 = 9.
        assertEquals(NOT_LOGGED_IN | APP_AUTHORIZED, facebook.getSessionState());
        // A session built over the stored token opens with no proxy screen, so only idle() is
        // needed before the callback arrives.
        Session.setActiveSession(new Session(game));
        assertEquals(SUCCESS, facebook.openSession(21, 22, new Bundle()));
        idle();
        assertEquals(asList("openSessionCompleteNative(21, 22, 0)"), NativeSide.calls);

        assertEquals(SUCCESS, facebook.closeSession(23, 24));
        assertEquals("closeSessionCompleteNative(23, 24, 0)", NativeSide.calls.get(1));
        assertNull(facebook.getAccessToken());
        // A new session starts in CREATED, which shows that closing also removed the stored token.
        assertEquals(SessionState.CREATED, new Session(game).getState());
    }

    @Test
    public void userFriendsAndUsersByIdsComeFromTheGraphOnceLoggedIn() {
        // Without a session the call fails at once with INVALID_STATE (4); login's check for a
        // single callback shows that it never calls back either.
        assertEquals(MSDKStatus.INVALID_STATE.getNative(), facebook.getCurrentUser(1, null, 2));
        login(null);
        assertEquals(SUCCESS, facebook.getCurrentUser(1, null, 2));
        assertEquals(SUCCESS, facebook.getFriends(3, null, 4));
        Bundle ids = new Bundle();
        ids.putString("ids", "200,300");
        assertEquals(SUCCESS, facebook.getUsersByIDs(5, ids, 6));
        idle();
        // Callbacks arrive in the order the requests were made. The users-by-ids result is keyed
        // by id, while friends come as a data array.
        assertEquals(asList("getCurrentUserCompleteNative(1, 2, {\"id\":\"100\",\"name\":\"Ann\"})",
                "getFriendsCompleteNative(3, 4, {\"data\":[{\"id\":\"200\",\"name\":\"Ben\"},{\"id\":\"300\",\"name\":\"Cy\"}]})",
                "getUsersByIDsCompleteNative(5, 6, {\"200\":{\"id\":\"200\",\"name\":\"Ben\"},\"300\":{\"id\":\"300\",\"name\":\"Cy\"}})"),
                NativeSide.calls);
    }

    /**
     * Reads the active session's feed through a graph Request and returns each response's JSON
     * text.
     */
    private static List<String> feed() {
        final List<String> posts = new ArrayList<String>();
        new Request(Session.getActiveSession(), "me/feed", null, null, new Request.Callback() {
            public void onCompleted(Response response) {
                posts.add(response.getGraphObject().getInnerJSONObject().toString());
            }
        }).executeAsync();
        idle();
        return posts;
    }

    @Test
    public void postsGoOutAtOnceWithPublishPermission() {
        login("publish_actions");
        assertEquals(SUCCESS, facebook.setLeaderboardScore(4200, 1, 2));
        Bundle post = new Bundle();
        post.putString("message", "Built floor 12");
        assertEquals(SUCCESS, facebook.publishActivity(post, 3, 4));
        idle();
        // With publish permission, both posts complete at once with status 0, in request order.
        assertEquals(asList("setLeaderboardScoreCompleteNative(1, 2, 0)", "publishActivityCompleteNative(3, 4, 0)"), NativeSide.calls);
        assertTrue(feed().get(0).contains("Built floor 12"));
    }

    @Test
    public void postsWaitForPublishPermissionThenGoOutTogether() {
        login(null);
        assertEquals(SUCCESS, facebook.setLeaderboardScore(4200, 1, 2));
        Bundle post = new Bundle();
        post.putString("message", "Built floor 12");
        // Without publish permission, the post returns OPERATION_IN_PROGRESS. The score call
        // returned SUCCESS, yet it also waits, as the empty list shows, until the permission
        // screen is answered.
        assertEquals(MSDKStatus.OPERATION_IN_PROGRESS.getNative(), facebook.publishActivity(post, 3, 4));
        assertTrue(NativeSide.calls.isEmpty());
        answer(proxy(), true);
        assertEquals(asList("setLeaderboardScoreCompleteNative(1, 2, 0)", "publishActivityCompleteNative(3, 4, 0)"), NativeSide.calls);
    }

    @Test
    public void deniedPublishPermissionCancelsTheWaitingPost() {
        login(null);
        facebook.publishActivity(new Bundle(), 3, 4);
        answer(proxy(), false);
        // A denied permission fails the waiting post with USER_CANCELED (9), and the empty feed
        // shows that nothing was posted.
        assertEquals(asList("publishActivityCompleteNative(3, 4, " + USER_CANCELED + ")"), NativeSide.calls);
        assertTrue(feed().get(0).equals("{\"data\":[]}"));
    }

    @Test
    public void sendRequestGivesTheRequestWithItsRecipientsOrUserCanceled() {
        login(null);
        Bundle request = new Bundle();
        request.putString("message", "Help me build");
        request.putString("to", "200,300");
        assertEquals(SUCCESS, facebook.sendRequest(request, 5, 6));
        // Requests use a dialog that the proxy shows, not a started screen, so the click goes to
        // the latest dialog.
        proxy();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        idle();
        String sent = NativeSide.calls.get(0);
        // The callback JSON carries a numeric request id and echoes the recipients as "200, 300",
        // with a space that the input lacked.
        assertTrue(sent, sent.matches("sendRequestCompleteNative\\(5, 6, 0, \\{.*\"request\":\"(\\d+)\".*\\}\\)"));
        assertTrue(sent, sent.contains("\"to\":\"200, 300\""));
        String requestId = sent.replaceAll(".*\"request\":\"(\\d+)\".*", "$1");
        // The graph holds one object per recipient, named after the request id and the recipient,
        // here ..._300.
        assertNotNull(InMemoryGraph.get(requestId + "_300"));

        facebook.sendRequest(new Bundle(), 7, 8);
        proxy();
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button2).performClick();
        idle();
        // A cancelled dialog reports USER_CANCELED with a null payload.
        assertEquals("sendRequestCompleteNative(7, 8, " + USER_CANCELED + ", null)", NativeSide.calls.get(1));
    }

    @Test
    public void shareDialogPostsTheLinkOrIsCancelled() {
        login(null);
        Bundle share = new Bundle();
        share.putString("link", "https://example.com/tower");
        assertEquals(SUCCESS, facebook.publishActivityWithDialog(share, 7, 8));
        answer(proxy(), true);
        assertEquals(asList("publishActivityWithDialogCompleteNative(7, 8, 0)"), NativeSide.calls);
        // The feed JSON escapes slashes, so the link appears with \/ inside it.
        assertTrue(feed().get(0).contains("https:\\/\\/example.com\\/tower"));

        facebook.publishActivityWithDialog(share, 9, 10);
        answer(proxy(), false);
        assertEquals("publishActivityWithDialogCompleteNative(9, 10, " + USER_CANCELED + ")", NativeSide.calls.get(1));
    }

    @Test
    public void appEventsAreLoggedUnderFacebookNames() {
        // Setting the activity is logged as activateApp, which is why that entry comes first.
        facebook.setCurrentActivity(game);
        assertEquals(SUCCESS, facebook.logAppEvent(MSDKAppEvent.ACHIEVED_LEVEL.getNative(), "{\"LEVEL\":5,\"type\":\"game\"}", 0));
        assertEquals(SUCCESS, facebook.logAppEvent(MSDKAppEvent.COMPLETED_TUTORIAL.getNative(), null, 0));
        assertEquals(SUCCESS, facebook.logAppEvent(MSDKAppEvent.CUSTOM.getNative(), "{\"CUSTOM_EVENT\":\"boss_beaten\",\"DESCRIPTION\":\"dragon\"}", 0));
        assertEquals(SUCCESS, facebook.logAppEvent(MSDKAppEvent.PURCHASED.getNative(), "{\"CURRENCY\":1.99,\"NUM_ITEMS\":2}", 0));
        assertEquals(MSDKStatus.INVALID_ARGUMENT.getNative(), facebook.logAppEvent(MSDKAppEvent.CUSTOM.getNative(), null, 0));
        assertEquals(MSDKStatus.GENERIC_ERROR.getNative(), facebook.logAppEvent(99, null, 0));
        // Keys are mapped to lowercase Facebook parameter names with an fb_ prefix (LEVEL becomes
        // fb_level), and the "type" key is dropped. CUSTOM_EVENT becomes the event name. The
        // failed calls, CUSTOM with no JSON (3) and unknown event 99 (2), log nothing.
        assertEquals(asList("activateApp", "fb_mobile_level_achieved {fb_level=5}", "fb_mobile_tutorial_completion",
                "boss_beaten {fb_description=dragon}", "fb_mobile_purchase {fb_currency=1.99, fb_num_items=2}"), AppEventsLogger.logged);
    }

    @Test
    public void proxyOpenedFromARequestLinkDeletesThatRequest() throws Exception {
        login(null);
        // Request 555 has a recipient object for the signed-in user 100; id 556 from the link has
        // no object in the graph.
        InMemoryGraph.put(new JSONObject().put("id", "555").put("data", "{\"gift\":1}"));
        InMemoryGraph.put(new JSONObject().put("id", "555_100").put("to", "100"));
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("https://apps.example.com/tower?request_ids=555,556"));
        // The proxy is started straight from the link intent, as if the user had opened the link.
        Robolectric.buildActivity(FacebookUIProxy.class, link.setClass(game, FacebookUIProxy.class)).setup();
        idle();
        // Only the signed-in user's recipient object is deleted; the request object itself stays.
        assertNull(InMemoryGraph.get("555_100"));
        assertNotNull(InMemoryGraph.get("555"));
    }
}
