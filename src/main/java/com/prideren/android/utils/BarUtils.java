/*
 * Passes an activity's status bar visibility through to the utilcode library.
 */
package com.prideren.android.utils;

import android.app.Activity;

public final class BarUtils {

    private BarUtils() {
    }

    public static void setStatusBarVisibility(Activity activity, boolean isVisible) {
        com.blankj.utilcode.util.BarUtils.setStatusBarVisibility(activity, isVisible);
    }
}
