/*
 * Wraps the utilcode library for version info and closing activities, and hands an APK file to the
 * system installer.
 */
package com.prideren.android.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Process;

import androidx.core.content.FileProvider;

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
        // Ends this process after the activities are finished; code after this call does not run.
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
        Context app = Utils.getApp();
        Uri uri = Build.VERSION.SDK_INT < Build.VERSION_CODES.N ? Uri.fromFile(file)
                : FileProvider.getUriForFile(app, app.getPackageName() + ".utilcode.provider", file);
        // NEW_TASK is required when starting from the application context; the read grant lets the
        // installer open the content URI.
        app.startActivity(new Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
    }
}
