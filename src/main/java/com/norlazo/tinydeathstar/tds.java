/*
 * Hosts the game's Android activity on top of the Cocos2d-x activity and exposes static entry
 * points for platform services: push setup, local notifications, ad banners and interstitials,
 * analytics, clipboard, locale and number formatting, proxy lookup, and browser or in-app HTML
 * pages. onCreate stores the activity, application context and alarm manager in static fields,
 * then inflates the layout and finds its views by resource name, so almost every static helper
 * depends on onCreate having run first. UI changes requested from any thread are posted with
 * runOnUiThread. Lifecycle callbacks forward resume, pause and destroy to the ad, measurement and
 * analytics libraries, and interstitial show and hide events move game audio to the background and
 * back.
 */
package com.norlazo.tinydeathstar;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.ClipboardManager;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.burstly.lib.conveniencelayer.Burstly;
import com.burstly.lib.conveniencelayer.BurstlyAnimatedBanner;
import com.burstly.lib.conveniencelayer.BurstlyBaseAd;
import com.burstly.lib.conveniencelayer.BurstlyInterstitial;
import com.burstly.lib.conveniencelayer.IBurstlyListener;
import com.burstly.lib.conveniencelayer.events.AdCacheEvent;
import com.burstly.lib.conveniencelayer.events.AdClickEvent;
import com.burstly.lib.conveniencelayer.events.AdDismissFullscreenEvent;
import com.burstly.lib.conveniencelayer.events.AdFailEvent;
import com.burstly.lib.conveniencelayer.events.AdHideEvent;
import com.burstly.lib.conveniencelayer.events.AdPresentFullscreenEvent;
import com.burstly.lib.conveniencelayer.events.AdShowEvent;
import com.comscore.analytics.comScore;
import com.evtetec.DMO.IAPBridge.IAPBridge;
import com.disneymobile.analytics.DMOAnalytics;
import com.kochava.android.tracker.Feature;
import com.norlazo.tinydeathstar_goo.UrbanAirshipIntentReceiver;
import com.mobilenetwork.referralstore.DMNReferralStoreActivity;
import com.tapjoy.TapjoyConnect;
import com.urbanairship.AirshipConfigOptions;
import com.urbanairship.UAirship;
import com.urbanairship.push.PushManager;

import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxEditText;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxRenderer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for its own interstitials so their show and hide events come back here; the
 * audio focus callback is implemented but does nothing.
 */
public class tds extends Cocos2dxActivity implements IBurstlyListener, AudioManager.OnAudioFocusChangeListener {
    
    /**
     * Created on the first setWakeLock call and shared by all later calls.
     */
    private static PowerManager.WakeLock wakeLock;
    /**
     * Set by enableUrbanAirshipPush after its try block, whether or not setup succeeded; onStop
     * reads it to report the stop once and then clears it.
     */
    static boolean uAirShipInitialized = false;

    // kochava
    public static String KOCHAVA_APP_ID;
    /**
     * While this stays null, onResume and onPause skip the session calls.
     */
    public static Feature kTracker = null;

    // UrbanAirship
    public static String URBANAIRSHIP_KEY_DEV = "YOUR_URBANAIRSHIP_DEV_APP_KEY";
    /**
     * Development pair; copied into the push configuration by enableUrbanAirshipPush along with
     * the production pair below.
     */
    public static String URBANAIRSHIP_SEC_DEV = "YOUR_URBANAIRSHIP_DEV_APP_SECRET";
    //use in production
    public static String URBANAIRSHIP_KEY = "YOUR_URBANAIRSHIP_APP_KEY";
    public static String URBANAIRSHIP_SEC = "YOUR_URBANAIRSHIP_APP_SECRET";

    // tapjoy
    public String TAPJOY_APP_ID;
    /**
     * Instance fields, not static; initTapJoy reads them through the stored instance.
     */
    public String TAPJOY_SEC_ID;

    // burstly
    public static String BURSTLY_PUB_ID;
    /**
     * Zone ids have no value here, while the view names are fixed; onCreate builds the
     * welcome-back banner right after initPlatformSpecific, so that zone id must be set by the
     * time that method returns.
     */
    public static String BURSTLY_ZONE_FSGL;
    public static String BURSTLY_VIEW_FSGL = "FSGL";
    public static String BURSTLY_ZONE_PREGAME;
    public static String BURSTLY_VIEW_PREGAME = "Pre-game Interstitial";
    public static String BURSTLY_ZONE_POSTGAME;
    public static String BURSTLY_VIEW_POSTGAME = "Post-game Interstitial";
    public static String BURSTLY_ZONE_WELCOMEBACK;
    public static String BURSTLY_VIEW_WELCOMEBACK = "Welcome Back Banner";
    
    // analytics
    public static String DMO_ANA_KEY;
    /**
     * Used only when getAnalyticsInstance has to construct a new analytics manager.
     */
    public static String DMO_ANA_SEC;
    
    /**
     * Set in onCreate; the loading screen, HTML page and back handling all toggle its visibility.
     */
    public static Cocos2dxGLSurfaceView glSurfaceView = null;
    public static Cocos2dxEditText editView = null;
    /**
     * Stays empty if the package info lookup in onCreate throws.
     */
    public static String versionNumber = "";

    /**
     * Uses the older text-only clipboard API.
     */
    public static ClipboardManager clipboard;
    
    /**
     * Targeting string applied to the banner and each interstitial just before it is shown; null
     * until SetBurstlyParam is called.
     */
    private static String burstlyParam = null;

    AudioManager am;
    
    /**
     * Implemented in one of the native libraries loaded by the static block.
     */
    public static native void nativeSetAndroidAPID(String key);
    
    /**
     * Created by ShowBurstlyFSGL on its first call and reused afterwards.
     */
    public BurstlyInterstitial m_burstlyFSGL;
    /**
     * Created in onCreate and attached to the game layout; static so the show and hide helpers can
     * reach it.
     */
    public static BurstlyAnimatedBanner banner;
    
    /**
     * Null until InitBurstlyPregameInterstitial has run on the UI thread; the postgame field
     * follows the same rule with its own init helper.
     */
    public BurstlyInterstitial m_burstlyPregame;
    public BurstlyInterstitial m_burstlyPostgame;
    /**
     * Set in onCreate; openHtml shows it over the game and onBackPressed hides it again.
     */
    public static WebView webview;
    
    /**
     * Base version only logs; onCreate calls it after the views are found and before the banner is
     * built, so an override is the place to set values the banner needs.
     */
    public void initPlatformSpecific()
    {
        Log.v("initPlatformSpecific","WARNING-- this is the base function, that should have been overriden");
    }
    
    // urban airship for push notifications
    public static void enableUrbanAirshipPush() {
        // Builds the push config from the defaults, overrides keys, transport and sender, starts
        // the library, enables push and routes push intents to the receiver class; setup
        // exceptions are only logged.
        Log.v("TDS","enable UrbanAirship push notifications");

        try {
            AirshipConfigOptions options = AirshipConfigOptions.loadDefaultOptions(context);
            options.developmentAppKey = URBANAIRSHIP_KEY_DEV;
            options.developmentAppSecret = URBANAIRSHIP_SEC_DEV;

            options.productionAppKey = URBANAIRSHIP_KEY;
            options.productionAppSecret = URBANAIRSHIP_SEC;

            options.transport = "gcm";

            options.gcmSender = "YOUR_GCM_SENDER_ID";
            options.inProduction = true;
            options.analyticsEnabled = true;

            // The cast relies on context being the application context, which onCreate assigns, so
            // this must run after onCreate.
            UAirship.takeOff((Application)context, options);
            PushManager.enablePush();
            PushManager.shared().setIntentReceiver(UrbanAirshipIntentReceiver.class);

            Log.d("tds", "registered push with urban airship");
        }
        catch(Exception e) {
            Log.d("TDS", e.toString());
        }

        uAirShipInitialized = true;
        // Pairs with activityStopped in onStop, which only fires while the flag is set.
        UAirship.shared().getAnalytics().activityStarted(activity);
    }

    /**
     * Both static wrappers delegate to the stored instance, so they need onCreate to have set it.
     */
    public static void showLoadingScreenStatic(){
        instance.showLoadingScreen();
    }
    public static void hideLoadingScreenStatic(){
        instance.hideLoadingScreen();
    }
    /**
     * On the UI thread, finds the loading overlay by resource name, shows it, hides the GL and
     * text views beneath it and moves focus to the overlay; hideLoadingScreen reverses each step.
     */
    public void showLoadingScreen(){
        Log.v("TDS","showing loading screen");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {

                Resources appR = getResources();
                // Resolved by name rather than a generated R constant, so the lookup runs on every
                // call.
                int id_loading_screen = appR.getIdentifier("loadingScreen", "id", getPackageName()); 
                RelativeLayout layout = (RelativeLayout)findViewById(id_loading_screen);

                layout.setVisibility(View.VISIBLE);
                glSurfaceView.setVisibility(View.INVISIBLE);
                editView.setVisibility(View.INVISIBLE);
                layout.requestFocus();
            }
        });
    }
    
    public void hideLoadingScreen(){

        Log.v("TDS", "hiding loading screen");
        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Resources appR = getResources();
                int id_loading_screen = appR.getIdentifier("loadingScreen", "id", instance.getPackageName()); 
                RelativeLayout layout = (RelativeLayout)findViewById(id_loading_screen);

                editView.setVisibility(View.VISIBLE);
                glSurfaceView.setVisibility(View.VISIBLE);
                layout.setVisibility(View.INVISIBLE);
                // Focus returns to the GL view so key input reaches the game again.
                glSurfaceView.requestFocus();
            }
        });
    }

    /**
     * Runs once when the class is initialised, loading the libraries in this order; none of the
     * native methods declared here can be called before it completes.
     */
    static
    {
        System.loadLibrary("fmodex");
        System.loadLibrary("fmodevent");
        System.loadLibrary("MSDKCore");
        System.loadLibrary("DMOIAPManager");
        System.loadLibrary("game");
    }
    
    /**
     * scheduleLocalNotification passes this class to the alarm setup; the base version returns
     * this class with a warning, and an override changes which class the alarm receives.
     */
    public Class getMainActivityClass()
    {
        Log.d("TDS","warning getting base class!");
        return tds.class;
    }
    
    /**
     * Creates one full wake lock on first use and then acquires or releases it by the flag; does
     * nothing before onCreate sets context. The lock is reference counted by default, so each
     * acquire needs its own release, and any exception is logged and swallowed.
     */
    public static void setWakeLock(boolean wakein){
        if(context != null){
            try{
                if(wakeLock == null){
                    PowerManager pm = (PowerManager) context
                            .getSystemService(Context.POWER_SERVICE);
                    wakeLock = pm.newWakeLock(
                            PowerManager.FULL_WAKE_LOCK,
                            "gameWakeLock");
                }
                if(wakeLock != null){
                    if (wakein) {
                        wakeLock.acquire();
                    } else {
                        wakeLock.release();
                    }
                }
            }catch (Exception e) {
                Log.d("TDS", "wakelock failed");
            }
        }
    }
    
    /**
     * Sends the task to the background rather than finishing it; only when no activity has been
     * stored does it exit the process.
     */
    public static void terminateActivity(){
        if(activity != null) {
            Log.d("TDS", "background activity");
            activity.moveTaskToBack(true);
        } else {
            Log.d("TDS", "CLOSE ACTIVITY 2");
            System.exit(0);
        }
    }
    
    /**
     * instance, context, alarmManager and activity are set before super.onCreate, so code run
     * during the parent's setup already sees them; the layout is set after super so it becomes the
     * content view.
     */
    protected void onCreate(android.os.Bundle savedInstanceState)
    {
        Log.d("TDS","java onCreate");
        
        Log.d("onCreate","main activity started");
        
        instance = this;
        context = getApplicationContext();
        alarmManager = (AlarmManager) getApplicationContext()
                .getSystemService(Context.ALARM_SERVICE);
        
        activity = this;

        try {
            // get version
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(),0);
            versionNumber = pInfo.versionName;
        }
        catch (Exception e) {
            Log.d("TDS","Failed to get Version Number: " + e.toString());
        }

        super.onCreate(savedInstanceState);

        Resources appR = getResources();
        // Layout and view ids are resolved by name at run time, so renaming a resource breaks the
        // lookup only when this code runs.
        setContentView(appR.getIdentifier("game", "layout", getPackageName()));
        glSurfaceView = (Cocos2dxGLSurfaceView)findViewById(appR.getIdentifier("game_gl_surfaceview", "id", getPackageName()));
        editView = (Cocos2dxEditText)findViewById(appR.getIdentifier("textField", "id", getPackageName()));
        webview = (WebView)findViewById(appR.getIdentifier("webview", "id", getPackageName()));
        clipboard = (ClipboardManager)getSystemService(Context.CLIPBOARD_SERVICE);

        // Must run before the banner is built, since the banner reads the welcome-back zone id.
        initPlatformSpecific();
        banner = new BurstlyAnimatedBanner(this, findGameLayoutView(), BURSTLY_ZONE_WELCOMEBACK, BURSTLY_VIEW_WELCOMEBACK);

        am = (AudioManager)getContext().getSystemService(Context.AUDIO_SERVICE);
        
        Log.d("tds","init alarm receive");
        // Kept in a static field so scheduleLocalNotification and cancelNotifications share one
        // receiver.
        alarm = new OnAlarmReceive();

        // Starts automatic event reporting on whatever instance getAnalyticsInstance returns,
        // creating one if needed.
        getAnalyticsInstance().startAutoEventService();
    }

    /**
     * Returns the game_layout view, or null when no id of that name exists or the lookup throws;
     * getIdentifier yields 0 for an unknown name, which is checked before findViewById.
     */
    public RelativeLayout findGameLayoutView() {
        Log.d("tds","find game layout view");

        try {
            Resources appR = getResources();
            int id = appR.getIdentifier("game_layout", "id",getPackageName());

            // check that we found something
            if (id != 0) {
                return (RelativeLayout)findViewById(id);
            }
        }
        catch (Exception e) {
            Log.d("TDS",e.toString());
        }

        Log.e("findGameLayoutView","Can't find game layout view.");

        return null;
    }

    /**
     * Gives the purchase bridge first chance at every result and forwards to the parent only when
     * it reports the result unhandled; any exception on either path is logged and the result is
     * dropped.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        Log.d("tds","onActivityResult(" + requestCode + "," + resultCode + "," + data);
        try {
            IAPBridge iap = IAPBridge.getInstance();
            boolean handled = iap.handleActivityResult(requestCode, resultCode, data);
            if (!handled) {
                super.onActivityResult(requestCode, resultCode, data);
            }
            else {
                Log.d("tds","onActivityResult handled by IAPBridge.");
            }
        }
        catch (Exception e) {
            Log.d("TDS",e.toString());
        }
    }
    
    /**
     * True only when an active network is connected or connecting; no network, a missing context
     * or any exception gives false.
     */
    public static boolean isOnline() {
        Log.d("tds","isOnline");
        boolean ret = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                ret = true;
            }
        }
        catch (Exception e) {
            Log.d("TDS",e.toString());
        }
        return ret;
    }

    /**
     * Inverts the flag, so true leads to setRestrictedTracking(false) and false to
     * setRestrictedTracking(true).
     */
    public static void setAnalyticsTracking(boolean isTrackingEnabled) {
        Log.v("tds", "setAnalyticsTracking()");

        try {
            getAnalyticsInstance().setRestrictedTracking(!isTrackingEnabled);
        } catch(Exception e) {
            Log.v("tds", "unable to set value");
        }
    }

    /**
     * Parses the JSON text before logging; malformed text skips the event with a log line. Only
     * JSONException is caught, so other failures from the analytics call reach the caller.
     */
    public static void logAnalyticsEventWithContext(String event, String strJson) {
        Log.v("tds", "logAnalyticsEventWithContext()");
        JSONObject json = null;
        try {
            json = new JSONObject(strJson);
            getAnalyticsInstance().logAnalyticsEventWithContext(event, json);
        } catch(JSONException e) {
            Log.v("tds", "unable to send analytic");
        }
    }

    // get activity
    public static tds getInstance() {return instance;}
    /**
     * Set in onCreate; static so the static entry points can reach the live activity and its
     * application context.
     */
    public static tds instance;
    public static Activity activity;
    public static Context context;
    public static OnAlarmReceive alarm;
    public static AlarmManager alarmManager;
    public static Context getContext() {
        return context;
    }
    public static AlarmManager getAlarmManager() {
        return alarmManager;
    }

    // get device type
    public static boolean isTablet() {
       // Masks out the size bits of screenLayout; size constants run small 1, normal 2, large 3,
       // xlarge 4, so large and xlarge screens count as tablets. Throws if called before onCreate
       // sets context.
       return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static String getVersionNumber() {
        return versionNumber;
    }

    /**
     * Starts the referral store activity with this package name under app_id; any failure, such as
     * a null activity, is logged and ignored.
     */
    public static void openMore()
    {
        try {
            Bundle mBundle = new Bundle();

            mBundle.putString("app_id", activity.getPackageName());

            Intent intent = new Intent(activity, DMNReferralStoreActivity.class);
            intent.putExtras(mBundle);
            activity.startActivity(intent);
        }
        catch(Exception e) {
            Log.d("TDS",e.toString());
        }
    }

    // set tapjoy user
    public static void setTapjoyUser(String userID) {
        // Any failure here is only logged.
        try {
            TapjoyConnect.getTapjoyConnectInstance().setUserID(userID);
        }
        catch(Exception e) {
            Log.d("TDS",e.toString());
        }
    }
    // open a tap joy offer wall
    public static void openTapjoyOfferwall() {
        try {
            TapjoyConnect.getTapjoyConnectInstance().showOffers();
        }
        catch(Exception e) {
            Log.d("TDS",e.toString());
        }
    }

    /**
     * Hands every parameter plus the class from getMainActivityClass to the alarm receiver;
     * exceptions are swallowed without a log, so a call before onCreate, while alarm is still
     * null, schedules nothing and reports nothing.
     */
    public static void scheduleLocalNotification(final int delayInSeconds, final String alertBody, final String alertAction, final String soundFile) {

        try {
            alarm.setup(context, alarmManager, delayInSeconds, alertBody, alertAction, soundFile, getInstance().getMainActivityClass());
        }
        catch(Exception e) {
        }
    }
     
    // returns "host:port" of the first system proxy for http, or "" if none
    public static String getProxyHostAndPort(){
        String hostname = "";
        try {
            // Sets a process-wide property that stays set after this call.
            System.setProperty("java.net.useSystemProxies", "true");

            ProxySelector pr = ProxySelector.getDefault();
            URI url = new URI("http://www.google.com/");
            // Per the ProxySelector contract the list has at least one entry, with a direct entry
            // when no proxy applies.
            List<Proxy> l = pr.select(url);
            Proxy proxy = l.iterator().next();

            System.out.println("proxy hostname : " + proxy.type());

            // A direct entry has a null address, which maps to an empty string; a proxy at host h
            // and port 8080 gives "h:8080".
            InetSocketAddress addr = (InetSocketAddress) proxy.address();

            if(addr == null) {
                hostname = "";
            } else {
                hostname = addr.getHostName() + ":" + addr.getPort();
            }
        }
        catch (Exception e) {
           
        }
        return hostname;
    }
    
    
    /**
     * Both clipboard helpers need onCreate to have set clipboard.
     */
    public static void saveToClipboard(String text) {
        clipboard.setText(text);
    }
    public static String getClipboard() {
        CharSequence text = clipboard.getText();
        // Empty clipboard content comes back as an empty string, not null.
        return text == null ? "" : text.toString();
    }

    public static native  void soundBoardBackground();
    public static native  void soundBoardForeground();
    
    // get country code
    public static String getLocaleLanguageCode() {
        // Both values come from the default locale, for example "en" and "US"; the country is
        // empty when the locale has none.
        return Locale.getDefault().getLanguage();
    }
    public static String getLocaleCountryCode() {
        return Locale.getDefault().getCountry();
    }
    
    /**
     * Uses the default locale's grouping, so 1234567 gives "1,234,567" in an English locale and
     * "1.234.567" in a German one.
     */
    public static String formatNumber( int num ) {
        NumberFormat nf = NumberFormat.getIntegerInstance();
        return nf.format(num);
    }
    
    // get a unique id. Use UUID
    public static String getUUIDv4() {
        
        // A random version 4 UUID, upper-cased: 36 characters including four hyphens.
        UUID uuid = UUID.randomUUID();
        return uuid.toString().toUpperCase();
    }

    //BURSTLY
    public static void ShowBurstlyBannerBottomCenter() {
        // Posted through the stored instance, so it throws at once if onCreate has not run; on the
        // UI thread it logs the cache state, applies the current targeting string and shows the
        // banner, logging any exception.
        getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if(banner.isCachingAd())
                        Log.v("ShowBurstlyBannerBottomCenter","is Caching ad");
                    else if(banner.hasCachedAd())
                        Log.v("ShowBurstlyBannerBottomCenter","has Cached ad");
                    else
                        Log.v("ShowBurstlyBannerBottomCenter","not even trying, wtf");
                     Log.v("ShowBurstlyBannerBottomCenter","showAd  bottom banner");
                    Log.d("TDS","burstlyParam" + burstlyParam);
                    banner.setTargetingParameters(burstlyParam);
                    banner.showAd();
                } catch(Exception e) {
                    Log.v("TDS","Burstly threw the exception: " + e.toString());
                }
            }
        });
    }

    public static void HideBurstlyBannerBottomCenter() {
        getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.v("HideBurstlyBannerBottomCenter","hideAd");
                    // Exceptions, including a banner still null before onCreate, are logged.
                    banner.hideAd();
                } catch(Exception e) {
                    Log.v("TDS","Burstly threw the exception: " + e.toString());
                }
            }
        });
    }
    
    public static void InitBurstlyPregameInterstitial() {
        Log.v("InitBurstlyPregameInterstitial","init");
        // Each call builds a new interstitial that replaces the previous one and registers this
        // activity as its listener, so onShow and onHide receive its events.
        getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                getInstance().m_burstlyPregame = new BurstlyInterstitial(getInstance(), BURSTLY_ZONE_PREGAME,BURSTLY_VIEW_PREGAME,true);
                getInstance().m_burstlyPregame.addBurstlyListener(getInstance());
                } catch(Exception e) {
                    Log.v("TDS","Burstly threw the exception: " + e.toString());
                }
            }
        });
    }

    public static void InitBurstlyPostgameInterstitial() {
        Log.v("InitBurstlyPostgameInterstitial","init");
        // Same as the pregame init but for the postgame zone and field.
        getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                getInstance().m_burstlyPostgame = new BurstlyInterstitial(getInstance(), BURSTLY_ZONE_POSTGAME,BURSTLY_VIEW_POSTGAME,true);
                getInstance().m_burstlyPostgame.addBurstlyListener(getInstance());
                } catch(Exception e) {
                    Log.v("TDS","Burstly threw the exception: " + e.toString());
                }
            }
        });
    }

    public static void ShowBurstlyFSGL() {
        Log.v("ShowBurstlyFSGL","show");
        getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // created lazily on first show
                    if(getInstance().m_burstlyFSGL == null) {
                        getInstance().m_burstlyFSGL = new BurstlyInterstitial(getInstance(), BURSTLY_ZONE_FSGL,BURSTLY_VIEW_FSGL,true);
                        getInstance().m_burstlyFSGL.addBurstlyListener(getInstance());
                    }
                    // Unlike pregame and postgame, this one needs no separate init call, because
                    // the null check above creates it.
                    Log.d("TDS","burstlyParam" + burstlyParam);
                    
                    getInstance().m_burstlyFSGL.setTargetingParameters(burstlyParam);
                    getInstance().m_burstlyFSGL.showAd();
                    
                } catch(Exception e) {
                    Log.v("TDS","Burstly threw the exception: " + e.toString());
                }
            }
        });
    }

    public static void ShowBurstlyPregameInterstitial() {
        Log.v("ShowBurstlyPregameInterstitial","show");
        getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("TDS","burstlyParam" + burstlyParam);
                    // Needs InitBurstlyPregameInterstitial to have run first; until then the field
                    // is null, and the resulting exception is caught and logged.
                    getInstance().m_burstlyPregame.setTargetingParameters(burstlyParam);
                    getInstance().m_burstlyPregame.showAd();
                } catch(Exception e) {
                    Log.v("TDS","Burstly threw the exception: " + e.toString());
                }
            }
        });
    }

    public static void ShowBurstlyPostgameInterstitial() {
        Log.v("ShowBurstlyPostgameInterstitial","show");
        getInstance().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Log.d("TDS","burstlyParam" + burstlyParam);
                    // Needs InitBurstlyPostgameInterstitial to have run first; otherwise the null
                    // field's exception is caught and logged.
                    getInstance().m_burstlyPostgame.setTargetingParameters(burstlyParam);
                    getInstance().m_burstlyPostgame.showAd();
                } catch(Exception e) {
                    Log.v("TDS","Burstly threw the exception: " + e.toString());
                }
            }
        });

    }

    // bring game sound back once an interstitial is hidden
    @Override
    public void onHide(BurstlyBaseAd ad, AdHideEvent event) {
        // Only interstitials change audio; banner events are ignored.
        if (ad instanceof BurstlyInterstitial) {
            soundBoardForeground();
        }
    }

    // silence game sound while an interstitial is shown
    @Override
    public void onShow(BurstlyBaseAd ad, AdShowEvent event) {
        if (ad instanceof BurstlyInterstitial) {
            soundBoardBackground();
        }
    }

    /**
     * The remaining ad events are accepted and ignored.
     */
    @Override
    public void onFail(BurstlyBaseAd ad, AdFailEvent event) {
    }

    @Override
    public void onCache(BurstlyBaseAd ad, AdCacheEvent event) {
        
    }

    @Override
    public void onClick(BurstlyBaseAd ad, AdClickEvent event) {
    }

    @Override
    public void onPresentFullscreen(BurstlyBaseAd ad, AdPresentFullscreenEvent event) {
    }

    @Override
    public void onDismissFullscreen(BurstlyBaseAd ad, AdDismissFullscreenEvent event) {
    }
    
    /**
     * Opens the URL in whichever app handles ACTION_VIEW; NEW_TASK is required because the start
     * goes through the application context, not an activity. When no app handles it, the exception
     * is logged and ignored.
     */
    public static void openUrl(String url) {
        try {
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(browserIntent);
        }
        catch(Exception e) {
            Log.d("TDS",e.toString());
        }
    }

    public static void openHtml(String html_data) {
        // Null or empty markup returns at once, with no view changes.
        if ((html_data == null) || (html_data.length() == 0)) {
            return;
        }

        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits 100 ms on the web view's own queue before swapping it in over the
                    // hidden GL view.
                    webview.postDelayed(new Runnable() {
                        public void run() {
                            webview.getSettings().setDefaultTextEncodingName("utf-8");
                            webview.setBackgroundColor(Color.WHITE);
                            webview.setVisibility(View.VISIBLE);
                            glSurfaceView.setVisibility(View.INVISIBLE);

                            try {
                                String header = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>";
                                // Prepends an XML declaration and passes the charset in the MIME
                                // type; a null encoding argument tells loadData the text is not
                                // base64.
                                webview.loadData(header + html_data, "text/html; charset=UTF-8", null);
                                webview.refreshDrawableState();

                                webview.requestFocus();
                                webview.setEnabled(true);
                            }
                            catch (Exception e) {
                                Log.e("TDS","Failed to open credits: " + e.toString());

                            }
                        }
                    }, 100);
                }
                catch (Exception e) {
                    Log.e("TDS", e.toString());
                }
            }
        });
    }

    @Override
    public void onStart() {
        Log.d("TDS","java onStart");
        super.onStart();
    }

    @Override
    public void onStop() {
        Log.d("TDS","java onStop");
        super.onStop();

        // Reports the stop once per enable call; clearing the flag keeps later stops silent until
        // enableUrbanAirshipPush runs again.
        if (uAirShipInitialized) {
            UAirship.shared().getAnalytics().activityStopped(this);
            uAirShipInitialized = false;
        }
    }
    
    @Override
    public void onBackPressed() {
        // Back only closes a visible HTML page and shows the game again; otherwise it does
        // nothing, since the parent handler is never called.
        if (webview.getVisibility() == View.VISIBLE) {
            webview.setVisibility(View.INVISIBLE);
            glSurfaceView.setVisibility(View.VISIBLE);
        }
    }
    
    public static boolean backgroundApp(){
        // Returns moveTaskToBack's result, true when the task was moved.
        return getInstance().moveTaskToBack(true);
    }

    /**
     * Clears shown notifications and asks the alarm receiver to cancel pending ones; onResume
     * calls it, so returning to the game drops both. Needs context and alarm from onCreate.
     */
    public static void cancelNotifications() {
        Log.d("TDS","java cancelNotifications");

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

        alarm.cancelAll(context, alarmManager);
    }


    // AudioManager
    @Override
    public void onAudioFocusChange(int focusChange) {

    }

    @Override
    public void onResume()
    {
        Log.d("TDS","java onResume");
        // Runs outside the try block, so its exceptions are not caught here.
        cancelNotifications();

        try {
            // Library failures are logged and the parent still resumes.
            Burstly.onResumeActivity(this);
            comScore.onEnterForeground();
            
            if (kTracker != null) {
                kTracker.startSession();
            }
        }
        catch(Exception e) {
            Log.d("TDS",e.toString());
        }
        super.onResume();
    }
    @Override
    public void onPause(){
        Log.d("TDS","java onPause");
        
        try {
            // Mirrors onResume: each library is told the app left the foreground and the session
            // ends before the parent pauses.
            Burstly.onPauseActivity(this);
            comScore.onExitForeground();

            if (kTracker != null) {
                kTracker.endSession();
            }
        }
        catch(Exception e) {
            Log.d("TDS",e.toString());
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.d("TDS", "java onDestroy");

        try {
            // Failures are logged so the parent's onDestroy still runs.
            Burstly.onDestroyActivity(this);
            getAnalyticsInstance().stop();
        }
        catch(Exception e) {
            Log.d("TDS",e.toString());
        }

        super.onDestroy();
    }
    
    /**
     * Uses the shared manager when one exists; if looking it up throws, builds one from the
     * context and key pair.
     */
    public static DMOAnalytics getAnalyticsInstance(){
        DMOAnalytics a;
        try{
            a = DMOAnalytics.sharedAnalyticsManager();
        }catch (Exception e) {
            Log.v("tds", "create new analytics instance");
            a= new DMOAnalytics(getContext(), DMO_ANA_KEY, DMO_ANA_SEC);
        }
        return a;
    }

    /**
     * On the UI thread, shows a non-cancelable dialog whose single button only dismisses it, so
     * back and outside taps cannot close it.
     */
    public static void ShowIAPWarning(final String title, final String message, final String button ) {

        instance.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder alert = new AlertDialog.Builder(instance);
                
                alert.setTitle(title);
                alert.setMessage(message)
                .setCancelable(false)
                .setPositiveButton(button, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog,int id)
                    {
                        dialog.dismiss();
                    }
                })
                ;
    
                alert.create();
                alert.show();    
            }
        });
    }

    public static void initTapJoy() {
        try {
            // Connects with the current instance's id pair; failures are logged.
            TapjoyConnect.requestTapjoyConnect(instance.getApplicationContext(), instance.TAPJOY_APP_ID, instance.TAPJOY_SEC_ID);
        }
        catch(Exception e) {
            Log.d("TDS", "Failed to setup tapjoy " + e.toString());
        }
    }

    /**
     * Only stores the string; it takes effect at the next show call, not on an ad already showing.
     */
    public static void SetBurstlyParam(String param) {
        Log.d("TDS","SetBurstlyParam burstlyParam" + param);
        burstlyParam = param;
    }

}
