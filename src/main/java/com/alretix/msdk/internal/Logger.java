package com.alretix.msdk.internal;

import android.util.Log;

/**
 * Writes the SDK's messages to the Android log under one tag
 *
 */
public final class Logger {
    /**
     * Every SDK message goes out under this one tag, so one log filter shows them all.
     */
    private static final String TAG = "MSDK";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void v(String msg) {
        Log.v(TAG, msg);
    }

    public static void w(String msg) {
        Log.w(TAG, msg);
    }
}
