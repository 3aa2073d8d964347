/*
 * Tests that drive IAPBridge's static entry points on a launched game and check the exact order of
 * calls it makes into the recorded native callbacks in NativeSide.calls. The
 * PlayStoreBillingService that Harness installs supplies the products, billing availability and
 * paid state each test sets. setUpStore waits for setup to finish. purchase replays Android's
 * purchase round trip by hand, since nothing in the test runs the screen on its own. Most tests
 * clear NativeSide.calls after setup, so their assertions see only the calls of the step under
 * test.
 */
package com.evtetec.DMO.IAPBridge;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.PlayStoreBillingService;
import com.evtetec.DMO.IAPManager.IAPManager;
import com.evtetec.DMO.IAPManager.googleplayutil.IabHelper;
import com.norlazo.tinydeathstar_goo.Harness;
import com.norlazo.tinydeathstar_goo.Launch;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import nativeside.NativeSide;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

public class PurchasesTest extends Harness {

    /**
     * Reads the private iabHelper field of the bridge's manager by reflection and reports whether
     * it still has an async operation running; a missing or inaccessible field becomes an
     * AssertionError, so the test fails at once.
     */
    private static boolean storeBusy() {
        try {
            Field helper = IAPManager.class.getDeclaredField("iabHelper");
            helper.setAccessible(true);
            return ((IabHelper) helper.get(IAPBridge.getInstance().manager)).isAsyncInProgress();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** StartStoreSetup, up to the end of its query of owned purchases. */
    private static void setUpStore() throws Exception {
        IAPBridge.StartStoreSetup();
        // The availability call alone is not enough to wait for, because setup goes on to query
        // owned purchases afterwards; the test also waits until the helper is idle so the next
        // billing call does not overlap that query.
        await(() -> called("onIsStoreAvailable(true)") && !storeBusy());
    }

    /** StartPurchase, then the purchase screen runs and its result comes back to the game, as on Android. */
    private void purchase(String sku) throws Exception {
        IAPBridge.StartPurchase(sku);
        // StartPurchase leaves an IntentSender request on the game activity, and
        // getLastIntentSenderRequest picks up the one just made.
        ShadowActivity.IntentSenderRequest request = shadowOf(game).getLastIntentSenderRequest();
        request.send();
        // Sending the request starts the purchase screen; its intent is read back here so the same
        // screen can be built below.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(PlayStoreBillingService.PurchaseScreen.class, started).create().get();
        // The request code is passed back unchanged so the game's onActivityResult can match this
        // result to the purchase it started.
        shadowOf(game).callOnActivityResult(request.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        await(() -> called("onPurchaseEndedEnd()"));
    }

    @Test
    public void storeSetupReportsAvailabilityAndGooglePlay() throws Exception {
        setUpStore();
        // Exactly one call: with nothing owned, setup reports availability and no purchases.
        assertEquals(asList("onIsStoreAvailable(true)"), NativeSide.calls);
        assertEquals(IAPBridge.StoreType.kStoreType_GooglePlay.ordinal(), IAPBridge.GetStoreType());
    }

    @Test
    public void storeIsUnavailableWithoutThePlayStore() throws Exception {
        // Once its resolve info is removed, the billing bind intent no longer resolves to the Play
        // Store package, so setup reports false.
        shadowOf(game.getPackageManager()).removeResolveInfosForIntent(
                new Intent(Launch.BILLING_BIND).setPackage("com.android.vending"), "com.android.vending");
        IAPBridge.StartStoreSetup();
        await(() -> called("onIsStoreAvailable(false)"));
    }

    @Test
    public void productInfoGivesEachKnownProductThenTheEndMark() throws Exception {
        store.addProduct("gems_10", "10 Gems", "A pouch of gems", "$0.99");
        store.addProduct("gems_50", "50 Gems", "A chest of gems", "$3.99");
        store.addProduct("bux_5", "5 Bux", "Tower money", "$1.99");
        setUpStore();
        NativeSide.calls.clear();
        // retired_sku was never added to the store, so it gets no item call and does not stop the
        // others: three items come back, in request order.
        for (String sku : asList("gems_10", "gems_50", "retired_sku", "bux_5")) {
            IAPBridge.GetProductInfoItem(sku);
        }
        // GetProductInfoEnd returns at once, but the results arrive on the main looper, so the
        // test waits for the end mark before comparing.
        assertTrue(IAPBridge.GetProductInfoEnd());
        await(() -> called("onRecieveProductInfoEnd()"));
        assertEquals(asList("onRecieveProductInfoItem(gems_10, 10 Gems, A pouch of gems, $0.99)",
                "onRecieveProductInfoItem(gems_50, 50 Gems, A chest of gems, $3.99)",
                "onRecieveProductInfoItem(bux_5, 5 Bux, Tower money, $1.99)",
                "onRecieveProductInfoEnd()"), NativeSide.calls);
    }

    @Test
    public void moreThanTwentyProductsComeInBatchesWithOneEndMark() throws Exception {
        List<String> expected = new ArrayList<String>();
        setUpStore();
        NativeSide.calls.clear();
        // With 25 SKUs, all 25 items must still come back in request order, followed by a single
        // end mark.
        for (int i = 0; i < 25; i++) {
            store.addProduct("sku" + i, "Item " + i, "Item number " + i, "$" + i);
            IAPBridge.GetProductInfoItem("sku" + i);
            expected.add("onRecieveProductInfoItem(sku" + i + ", Item " + i + ", Item number " + i + ", $" + i + ")");
        }
        expected.add("onRecieveProductInfoEnd()");
        IAPBridge.GetProductInfoEnd();
        await(() -> called("onRecieveProductInfoEnd()"));
        assertEquals(expected, NativeSide.calls);
    }

    @Test
    public void failedProductQueryGivesItsErrorCode() throws Exception {
        setUpStore();
        // Turning billing off after a good setup makes the product query itself fail, and the
        // bridge reports its billing-unavailable code.
        store.setBillingAvailable(false);
        IAPBridge.GetProductInfoItem("gems_10");
        IAPBridge.GetProductInfoEnd();
        await(() -> called("onProductInfoRequestFailed(" + IAPManagerAndroidCpp.ERR_ONPRODUCTINFOREQUESTFAILED_BILLING_UNAVAILABLE + ")"));
    }

    @Test
    public void unpaidPurchaseEndsCancelled() throws Exception {
        store.addProduct("gems_10", "10 Gems", "A pouch of gems", "$0.99");
        setUpStore();
        NativeSide.calls.clear();
        purchase("gems_10");
        // The arguments are (bNotCanceled=false, bNeedsServerSigVerification=true, transactionId,
        // productId, receipt); the empty id and receipt leave nothing between the commas.
        assertEquals(asList("onPurchaseEndedItem(false, true, , gems_10, )", "onPurchaseEndedEnd()"), NativeSide.calls);
    }

    @Test
    public void paidPurchaseEndsWithItsReceiptIsOwnedUntilFinishedThenConsumed() throws Exception {
        store.addProduct("gems_10", "10 Gems", "A pouch of gems", "$0.99");
        setUpStore();
        NativeSide.calls.clear();
        store.setPaid(true);
        purchase("gems_10");
        // Three calls: the item, the signature extra parameter and the end mark.
        assertEquals(3, NativeSide.calls.size());
        String receipt = NativeSide.calls.get(0);
        assertTrue(receipt, receipt.matches("onPurchaseEndedItem\\(true, false, GPA\\.1, gems_10, \\{.*\"productId\":\"gems_10\".*\\}\\)"));
        assertTrue(NativeSide.calls.get(1).matches("onPurchaseEndedExtraParam\\(signature, \\S+\\)"));

        // owned, so a new store setup reports it again
        NativeSide.calls.clear();
        setUpStore();
        await(() -> called("onPurchaseEndedEnd()"));
        // Index 1 because index 0 is onIsStoreAvailable(true); the owned purchase comes back with
        // the same id and receipt, but now with the second flag true.
        assertEquals(receipt.replace("(true, false,", "(true, true,"), NativeSide.calls.get(1));

        NativeSide.calls.clear();
        // FinishTransaction consumes the purchase, so the setup that follows reports availability
        // and nothing owned.
        IAPBridge.FinishTransaction("GPA.1", "gems_10");
        await(() -> called("onPurchaseClosed(true, GPA.1, gems_10)"));

        NativeSide.calls.clear();
        setUpStore();
        assertEquals(asList("onIsStoreAvailable(true)"), NativeSide.calls);
    }
}
