/*
 * Wraps android.util.Log so every SDK message carries the same tag, with error lines written
 * unconditionally.
 */
package com.prideren.shakesdk.util;

import android.util.Log;

/**
 * The SDK's log; d only when debug is on.
 */
public class LogUtil {

    private static final String TAG = "ShakeSdk";

    /**
     * Public and mutable, so any caller can switch d output on or off at run time.
     */
    public static boolean debug = false;

    public static void d(String message) {
        if (debug) Log.d(TAG, message);
    }

    public static void e(String message) {
        Log.e(TAG, message);
    }

    public static void e(String message, Throwable throwable) {
        Log.e(TAG, message, throwable);
    }
}
