package com.norlazo.tinydeathstar_goo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingService;

import java.util.function.BooleanSupplier;

import nativeside.NativeSide;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Each test starts with the game launched as the start launches it, and no native calls yet. */
@RunWith(RobolectricTestRunner.class)
public abstract class Harness {
    protected PlayStoreBillingService store;
    protected ActivityController<tds> controller;
    protected tds game;

    @Before
    public void launchGame() throws Exception {
        store = Launch.installPlayStore();
        controller = Launch.launch();
        game = controller.get();
        // Launching itself may record native calls. Clearing them lets each test compare only its
        // own.
        NativeSide.calls.clear();
    }

    /** Runs the main looper, where background threads post their results, until the condition holds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 tries 10 ms apart, about five seconds plus looper time. After that the
        // assertion fails and lists the calls recorded so far.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            // Background threads post their results to the main looper, which Robolectric runs
            // only when asked.
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not met; native calls: " + NativeSide.calls, condition.getAsBoolean());
    }

    public static boolean called(String call) {
        return NativeSide.calls.contains(call);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
