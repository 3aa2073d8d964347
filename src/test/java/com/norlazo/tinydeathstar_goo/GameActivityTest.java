/*
 * Tests the Java side of the launched game activity with Robolectric: the views in its layout, the
 * lifecycle hooks into the bundled SDK classes, and the static methods the game calls on tds for
 * the loading screen, ads, analytics, notifications, push, outside screens, the web view, the
 * clipboard, device queries and dialogs. Many of these methods post their work to the main thread,
 * so tests call idle() (or idleFor) before asserting. Sound and push-id effects are checked
 * through NativeSide.calls, which Harness clears after launch. SDK effects are read from public
 * fields and static state of the SDK classes.
 */
package com.norlazo.tinydeathstar_goo;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.burstly.lib.conveniencelayer.Burstly;
import com.comscore.analytics.comScore;
import com.disneymobile.analytics.DMOAnalytics;
import com.evtetec.DMO.IAPBridge.IAPBridge;
import com.mobilenetwork.referralstore.DMNReferralStoreActivity;
import com.tapjoy.TapjoyConnect;
import com.urbanairship.UAirship;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Locale;

import nativeside.NativeSide;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

public class GameActivityTest extends Harness {

    /**
     * Looks views up by resource name through getIdentifier, so the test needs no generated id
     * constants.
     */
    private View view(String name) {
        return game.findViewById(game.getResources().getIdentifier(name, "id", game.getPackageName()));
    }

    @Test
    public void startsWithItsLayoutAndSdksAndFollowsTheLifecycle() {
        assertEquals("1.0", tds.getVersionNumber());
        assertSame(view("game_gl_surfaceview"), tds.glSurfaceView);
        assertSame(view("textField"), tds.editView);
        assertSame(view("webview"), tds.webview);
        // After launch the loading screen is hidden, and the game surface is in front.
        assertEquals(View.INVISIBLE, view("loadingScreen").getVisibility());
        assertEquals("BURSTLY_PUB_ID_PLACEHOLDER", Burstly.publisherId);
        // Only checks that launch wrote at least one line under this log tag, not what the line
        // says.
        assertFalse(ShadowLog.getLogsForTag("KeyHash_goo:").isEmpty());
        assertNotNull(IAPBridge.getInstance());
        assertTrue(DMOAnalytics.sharedAnalyticsManager().autoEventsRunning);
        assertTrue(tds.kTracker.inSession);
        assertTrue(comScore.inForeground);
        // Burstly.resumedActivity is set by the resume step of launch and cleared again by pause,
        // as checked below.
        assertSame(game, Burstly.resumedActivity);

        // Pausing reverses the session, foreground and resumed-activity state, but auto events
        // keep running until destroy.
        controller.pause();
        assertFalse(tds.kTracker.inSession);
        assertFalse(comScore.inForeground);
        assertNull(Burstly.resumedActivity);
        controller.stop().destroy();
        assertFalse(DMOAnalytics.sharedAnalyticsManager().autoEventsRunning);
    }

    @Test
    public void loadingScreenCoversTheGameUntilHidden() {
        // Showing the loading screen swaps visibility both ways: the screen becomes visible while
        // the GL surface and the text field become invisible. Hiding it restores all three.
        tds.showLoadingScreenStatic();
        idle();
        assertEquals(View.VISIBLE, view("loadingScreen").getVisibility());
        assertEquals(View.INVISIBLE, tds.glSurfaceView.getVisibility());
        assertEquals(View.INVISIBLE, tds.editView.getVisibility());

        tds.hideLoadingScreenStatic();
        idle();
        assertEquals(View.INVISIBLE, view("loadingScreen").getVisibility());
        assertEquals(View.VISIBLE, tds.glSurfaceView.getVisibility());
        assertEquals(View.VISIBLE, tds.editView.getVisibility());
    }

    @Test
    public void bannerShowsInTheGameLayoutWithTheTargetingParameterAndHides() {
        // A parameter set before the banner is shown ends up in the banner's text, after the zone
        // name.
        tds.SetBurstlyParam("age=12");
        tds.ShowBurstlyBannerBottomCenter();
        idle();
        TextView ad = tds.banner.view;
        // The banner is added straight into game_layout rather than a window of its own.
        assertSame(view("game_layout"), ad.getParent());
        assertEquals(View.VISIBLE, ad.getVisibility());
        assertTrue(ad.getText().toString().contains("Welcome Back Banner (BURSTLY_ZONE_WELCOMEBACK_PLACEHOLDER) age=12"));

        tds.HideBurstlyBannerBottomCenter();
        idle();
        // Hiding sets GONE, not INVISIBLE, so the banner also stops taking layout space.
        assertEquals(View.GONE, ad.getVisibility());
        assertTrue("a banner leaves the game sound alone", NativeSide.calls.isEmpty());
    }

    @Test
    public void interstitialsSendGameSoundToTheBackgroundWhileTheyShow() {
        // The full-screen interstitial sends the sound to the background when it shows; clicking
        // its dialog's close button brings the sound back.
        tds.ShowBurstlyFSGL();
        idle();
        assertEquals(asList("soundBoardBackground()"), NativeSide.calls);
        game.m_burstlyFSGL.dialog.findViewById(android.R.id.closeButton).performClick();
        idle();
        assertEquals(asList("soundBoardBackground()", "soundBoardForeground()"), NativeSide.calls);

        NativeSide.calls.clear();
        // The pregame interstitial is initialised before it is shown; it stays open here, so only
        // the background call is expected.
        tds.InitBurstlyPregameInterstitial();
        tds.ShowBurstlyPregameInterstitial();
        idle();
        assertTrue(game.m_burstlyPregame.dialog.isShowing());
        assertEquals(asList("soundBoardBackground()"), NativeSide.calls);
    }

    @Test
    public void analyticsEventsAreLoggedUnlessTrackingIsOffAndBadJsonIsDropped() {
        DMOAnalytics analytics = DMOAnalytics.sharedAnalyticsManager();
        // Events recorded during launch are cleared so that only this test's events are compared.
        analytics.events.clear();
        tds.setAnalyticsTracking(true);
        tds.logAnalyticsEventWithContext("level_up", "{\"level\":3}");
        // Malformed JSON is dropped without throwing, and after tracking is turned off even valid
        // events are dropped, leaving one entry.
        tds.logAnalyticsEventWithContext("broken", "{not json");
        tds.setAnalyticsTracking(false);
        tds.logAnalyticsEventWithContext("untracked", "{}");
        // Each logged event is stored as its name, a space, then its JSON context.
        assertEquals(asList("level_up {\"level\":3}"), analytics.events);
    }

    @Test
    public void localNotificationFiresLaterOpensTheGameAndResumeCancelsIt() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) game.getSystemService(Context.ALARM_SERVICE));
        NotificationManager notifications = (NotificationManager) game.getSystemService(Context.NOTIFICATION_SERVICE);
        // now is read before scheduling. A delay of 5 seconds should trigger about now + 5000 ms,
        // and the assertion allows 1000 ms of slack.
        long now = System.currentTimeMillis();
        tds.scheduleLocalNotification(5, "Your tower misses you", "Play", "ding.caf");
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(now + 5000, alarm.getTriggerAtMs(), 1000);

        // Sending the alarm's PendingIntent delivers it as the system would; idle() then runs the
        // work that posts the notification.
        alarm.operation.send();
        idle();
        Notification shown = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Your tower misses you", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        // Tapping the notification opens the tds activity.
        assertEquals(tds.class.getName(), open.getComponent().getClassName());

        tds.scheduleLocalNotification(60, "Later", "Play", "");
        // A pause and resume cancels both the notification already shown and the 60-second alarm
        // still pending.
        controller.pause().resume();
        assertEquals(0, shadowOf(notifications).size());
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void pushRegistrationHandsItsIdToTheGame() {
        tds.enableUrbanAirshipPush();
        idle();
        assertEquals(1, NativeSide.calls.size());
        // The id reaches the game through nativeSetAndroidAPID as 36 characters of lowercase hex
        // and hyphens.
        assertTrue(NativeSide.calls.get(0).matches("nativeSetAndroidAPID\\([0-9a-f-]{36}\\)"));
        assertEquals("gcm", UAirship.shared().options.transport);

        // Stopping the activity after pausing it adds "stopped tds" after the "started tds"
        // recorded at launch.
        controller.pause().stop();
        assertEquals(asList("started tds", "stopped tds"), UAirship.shared().getAnalytics().events);
    }

    @Test
    public void offerWallMoreGamesAndUrlsOpenTheirScreens() {
        tds.initTapJoy();
        // The user id set before opening the offer wall travels to it as the user_id extra.
        tds.setTapjoyUser("player-7");
        tds.openTapjoyOfferwall();
        Intent offers = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TapjoyConnect.OfferWall.class.getName(), offers.getComponent().getClassName());
        assertEquals("player-7", offers.getStringExtra("user_id"));

        tds.openMore();
        Intent more = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(DMNReferralStoreActivity.class.getName(), more.getComponent().getClassName());
        // The more-games screen receives the app's package name as app_id.
        assertEquals("com.norlazo.tinydeathstar_goo", more.getStringExtra("app_id"));

        tds.openUrl("https://example.com/news");
        Intent browser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/news", browser.getDataString());
    }

    @Test
    public void htmlShowsInTheWebViewAndBackHidesItButEmptyHtmlIsIgnored() {
        tds.openHtml("");
        // The looper clock is advanced by 200 ms so that work openHtml posts with a delay gets to
        // run; with an empty string the web view stays hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.INVISIBLE, tds.webview.getVisibility());

        tds.openHtml("<p>Credits</p>");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals(View.VISIBLE, tds.webview.getVisibility());
        assertEquals(View.INVISIBLE, tds.glSurfaceView.getVisibility());
        // Only the end of the loaded data is checked, so anything put before the HTML does not
        // affect the test.
        assertTrue(shadowOf(tds.webview).getLastLoadData().data.endsWith("<p>Credits</p>"));

        // No idle follows: the back press hides the web view and restores the GL surface before it
        // returns.
        game.onBackPressed();
        assertEquals(View.INVISIBLE, tds.webview.getVisibility());
        assertEquals(View.VISIBLE, tds.glSurfaceView.getVisibility());
    }

    @Test
    public void clipboardGivesBackTheSavedText() {
        // An empty clipboard gives "", not null.
        assertEquals("", tds.getClipboard());
        tds.saveToClipboard("TDS-1234");
        assertEquals("TDS-1234", tds.getClipboard());
    }

    @Test
    public void deviceFacts() {
        tds.setWakeLock(true);
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        tds.setWakeLock(false);
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        assertTrue(tds.isOnline());
        // With no active network, isOnline reports false.
        shadowOf((ConnectivityManager) game.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(tds.isOnline());

        assertFalse(tds.isTablet());
        // The xlarge qualifier stays in effect for the rest of this test, which is why the tablet
        // check comes after the online check.
        RuntimeEnvironment.setQualifiers("xlarge");
        assertTrue(tds.isTablet());

        Locale locale = Locale.getDefault();
        ProxySelector proxies = ProxySelector.getDefault();
        // The default locale and proxy selector are JVM-wide, so finally restores them for the
        // tests that run after this one.
        try {
            Locale.setDefault(Locale.GERMANY);
            assertEquals("de", tds.getLocaleLanguageCode());
            assertEquals("DE", tds.getLocaleCountryCode());
            // German grouping uses dots, so 1234567 formats as 1.234.567.
            assertEquals("1.234.567", tds.formatNumber(1234567));

            ProxySelector.setDefault(new ProxySelector() {
                public List<Proxy> select(URI uri) {
                    // An unresolved address keeps the proxy lookup free of DNS, and the result is
                    // joined as host:port.
                    return asList(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("proxy.lan", 3128)));
                }

                public void connectFailed(URI uri, SocketAddress address, IOException e) {
                }
            });
            assertEquals("proxy.lan:3128", tds.getProxyHostAndPort());
        } finally {
            Locale.setDefault(locale);
            ProxySelector.setDefault(proxies);
        }

        // Uppercase hex, with the version digit fixed at 4 and the variant digit one of 8, 9, A or
        // B.
        assertTrue(tds.getUUIDv4().matches("[0-9A-F]{8}-[0-9A-F]{4}-4[0-9A-F]{3}-[89AB][0-9A-F]{3}-[0-9A-F]{12}"));
        assertTrue(tds.backgroundApp());
    }

    @Test
    public void iapWarningShowsADialogThatItsButtonCloses() {
        tds.ShowIAPWarning("Store", "Purchases are off", "OK");
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Store", shadowOf(dialog).getTitle().toString());
        assertEquals("Purchases are off", shadowOf(dialog).getMessage().toString());
        // The positive button closes the dialog, which is checked after the click has been
        // processed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
    }
}
