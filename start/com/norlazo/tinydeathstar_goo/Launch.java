package com.norlazo.tinydeathstar_goo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.vending.billing.PlayStoreBillingService;
import com.evtetec.DMO.IAPBridge.IAPBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: launches the game activity under Robolectric as Android's launcher does (create,
 * start, resume), on a device where the Play Store is installed and the app's package is signed,
 * with the native stand-in in place. Prints the app's log and the views on screen, then ends.
 * Run through JUnitCore (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    /**
     * The action that the billing code binds with. A test removes the resolve info for this exact
     * intent to make the store unavailable.
     */
    public static final String BILLING_BIND = "com.android.vending.billing.InAppBillingService.BIND";

    /** The device's part: the Play Store's billing service installed and bindable; the app's package signed. */
    public static PlayStoreBillingService installPlayStore() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Tied to the Play Store package, so only a service in that package resolves.
        Intent bind = new Intent(BILLING_BIND).setPackage("com.android.vending");
        ResolveInfo service = new ResolveInfo();
        service.serviceInfo = new ServiceInfo();
        service.serviceInfo.packageName = "com.android.vending";
        service.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, service);
        PlayStoreBillingService store = new PlayStoreBillingService(app);
        // Binding with this intent connects to the returned store object, which the tests then
        // drive.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(service.serviceInfo.packageName, service.serviceInfo.name), store);

        // The app's own package info is read back, given one signature and reinstalled. Code that
        // reads the app's signatures then finds one.
        PackageInfo info = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
        info.signatures = new Signature[] { new Signature("30820122300d06092a864886f70d01010105000382010f00") };
        shadowOf(app.getPackageManager()).installPackage(info);
        return store;
    }

    /** Launches the app as Android's launcher does. */
    public static ActivityController<tds> launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), tds.class.getName());
        // Create, start and resume as the launcher does. visible() attaches the decor view to the
        // window, as on a shown activity.
        ActivityController<tds> game = Robolectric.buildActivity(tds.class, launcher).create().start().resume().visible();
        // Runs what the startup posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        return game;
    }

    @Test
    public void start() throws Exception {
        // Sends the app's log to standard output.
        ShadowLog.stream = System.out;
        // Installed before the launch, in the same order as in Harness, so the store is in place
        // when the activity starts.
        installPlayStore();
        tds game = launch().get();
        System.out.println("== purchases bridge made: " + (IAPBridge.getInstance() != null) + " ==");
        System.out.println("== views on screen ==");
        print(game.getWindow().getDecorView(), "");
    }

    private static void print(View view, String indent) {
        // Views that are invisible or gone are skipped, together with their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without a positive id print with no name, and no resource lookup is made for them.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
