/*
 * Robolectric shadows replace the native methods of tds, IAPManagerAndroidCpp, FacebookManager,
 * MSDKAppEvent and MSDKAppEventParam. Each void callback passes its name and arguments to record.
 * isInitialized and jniTest return true, getCurrentActivityNative returns tds.getInstance(), and
 * toNativeStringNative returns the enum name from getProxy(value).getSingle().
 */
package nativeside;

import android.app.Activity;

import com.alretix.msdk.MSDKAppEvent;
import com.alretix.msdk.MSDKAppEventParam;
import com.alretix.msdk.internal.FacebookManager;
import com.evtetec.DMO.IAPBridge.IAPManagerAndroidCpp;
import com.norlazo.tinydeathstar.tds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

/**
 * Stand-in for the native side (the game engine, the game, its audio and the social SDK's C++
 * core), which is not in this repo: Robolectric shadows for the native methods that the Java files
 * declare, registered in robolectric.properties. Every call from Java into native code is recorded
 * in order in calls and printed as one line. getCurrentActivityNative gives the game activity, and
 * toNativeStringNative the constant's name.
 */
public final class NativeSide {
    public static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Builds each entry as name(arg, arg) from each argument's string form, so null prints as null
     * and an empty string leaves nothing between the commas. The line is printed, then appended to
     * calls.
     */
    static void record(String method, Object... args) {
        StringBuilder call = new StringBuilder(method).append('(');
        for (int i = 0; i < args.length; i++) {
            call.append(i > 0 ? ", " : "").append(args[i]);
        }
        String line = call.append(')').toString();
        System.out.println("native <- " + line);
        calls.add(line);
    }

    @Implements(tds.class)
    public static class Game extends ShadowActivity {
        @Implementation
        protected static void nativeSetAndroidAPID(String key) {
            record("nativeSetAndroidAPID", key);
        }

        @Implementation
        protected static void soundBoardBackground() {
            record("soundBoardBackground");
        }

        @Implementation
        protected static void soundBoardForeground() {
            record("soundBoardForeground");
        }
    }

    @Implements(IAPManagerAndroidCpp.class)
    public static class Purchases {
        @Implementation
        protected static void onIsStoreAvailable(boolean successful) {
            record("onIsStoreAvailable", successful);
        }

        @Implementation
        protected static void onRecieveProductInfoItem(String productId, String itemName, String freeFormDescription, String price) {
            record("onRecieveProductInfoItem", productId, itemName, freeFormDescription, price);
        }

        @Implementation
        protected static void onRecieveProductInfoEnd() {
            record("onRecieveProductInfoEnd");
        }

        @Implementation
        protected static void onProductInfoRequestFailed(int error) {
            record("onProductInfoRequestFailed", error);
        }

        @Implementation
        protected static boolean isInitialized() {
            return true;
        }

        @Implementation
        protected static void onPurchaseEndedItem(boolean bNotCanceled, boolean bNeedsServerSigVerification, String transactionId,
                                                  String productId, String originalReceipt) {
            record("onPurchaseEndedItem", bNotCanceled, bNeedsServerSigVerification, transactionId, productId, originalReceipt);
        }

        @Implementation
        protected static void onPurchaseEndedExtraParam(String key, String value) {
            record("onPurchaseEndedExtraParam", key, value);
        }

        @Implementation
        protected static void onPurchaseEndedEnd() {
            record("onPurchaseEndedEnd");
        }

        @Implementation
        protected static void onPurchaseClosed(boolean bClosed, String transactionId, String productId) {
            record("onPurchaseClosed", bClosed, transactionId, productId);
        }

        @Implementation
        protected static boolean jniTest() {
            return true;
        }
    }

    @Implements(FacebookManager.class)
    public static class Facebook {
        @Implementation
        protected void getCurrentUserCompleteNative(long context, long nativeCallbackPointer, String jsonResponse) {
            record("getCurrentUserCompleteNative", context, nativeCallbackPointer, jsonResponse);
        }

        @Implementation
        protected void getFriendsCompleteNative(long context, long nativeCallbackPointer, String friendsResponse) {
            record("getFriendsCompleteNative", context, nativeCallbackPointer, friendsResponse);
        }

        @Implementation
        protected void setLeaderboardScoreCompleteNative(long context, long nativeCallbackPointer, int javaMSDKStatus) {
            record("setLeaderboardScoreCompleteNative", context, nativeCallbackPointer, javaMSDKStatus);
        }

        @Implementation
        protected void getUsersByIDsCompleteNative(long context, long nativeCallbackPointer, String javaUserResult) {
            record("getUsersByIDsCompleteNative", context, nativeCallbackPointer, javaUserResult);
        }

        @Implementation
        protected void sendRequestCompleteNative(long context, long nativeCallbackPointer, int javaMSDKStatus, String requestResult) {
            record("sendRequestCompleteNative", context, nativeCallbackPointer, javaMSDKStatus, requestResult);
        }

        @Implementation
        protected void publishActivityCompleteNative(long context, long nativeCallbackPointer, int javaMSDKStatus) {
            record("publishActivityCompleteNative", context, nativeCallbackPointer, javaMSDKStatus);
        }

        @Implementation
        protected void publishActivityWithDialogCompleteNative(long context, long nativeCallbackPointer, int javaMSDKStatus) {
            record("publishActivityWithDialogCompleteNative", context, nativeCallbackPointer, javaMSDKStatus);
        }

        @Implementation
        protected void openSessionCompleteNative(long context, long nativeCallbackPointer, int javaMSDKStatus) {
            record("openSessionCompleteNative", context, nativeCallbackPointer, javaMSDKStatus);
        }

        @Implementation
        protected void closeSessionCompleteNative(long context, long nativeCallbackPointer, int javaMSDKStatus) {
            record("closeSessionCompleteNative", context, nativeCallbackPointer, javaMSDKStatus);
        }

        @Implementation
        protected Activity getCurrentActivityNative() {
            return tds.getInstance();
        }
    }

    @Implements(MSDKAppEvent.class)
    public static class AppEvent {
        @Implementation
        protected String toNativeStringNative(int value) {
            return MSDKAppEvent.getProxy(value).getSingle().name();
        }
    }

    @Implements(MSDKAppEventParam.class)
    public static class AppEventParam {
        @Implementation
        protected String toNativeStringNative(int value) {
            return MSDKAppEventParam.getProxy(value).getSingle().name();
        }
    }
}
