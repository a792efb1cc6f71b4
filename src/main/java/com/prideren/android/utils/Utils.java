/*
 * Hands the application to the utilcode library once, so later getApp calls in these utilities can
 * return it.
 */
package com.prideren.android.utils;

import android.app.Application;

/**
 * Holds the application for the other utilities.
 */
public final class Utils {

    private Utils() {
    }

    public static void init(Application application) {
        com.blankj.utilcode.util.Utils.init(application);
    }

    public static Application getApp() {
        return com.blankj.utilcode.util.Utils.getApp();
    }
}
