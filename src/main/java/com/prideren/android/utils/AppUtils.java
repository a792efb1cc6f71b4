package com.prideren.android.utils;

import android.os.Process;

import com.blankj.utilcode.util.ActivityUtils;

import java.io.File;

/**
 * App version, installing and leaving the app.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /**
     * Finishes every activity and ends the process.
     */
    public static void exitApp() {
        ActivityUtils.finishAllActivities();
        Process.killProcess(Process.myPid());
    }

    public static int getAppVersionCode() {
        return com.blankj.utilcode.util.AppUtils.getAppVersionCode();
    }

    public static String getAppVersionName() {
        return com.blankj.utilcode.util.AppUtils.getAppVersionName();
    }

    /**
     * Starts the installer through the FileProvider "&lt;package&gt;.utilcode.provider".
     */
    public static void installApp(File file) {
        com.blankj.utilcode.util.AppUtils.installApp(file);
    }
}
