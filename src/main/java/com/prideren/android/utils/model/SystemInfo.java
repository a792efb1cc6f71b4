/*
 * Holds device and app facts in public fields; initBasicInfo fills the device and app fields from
 * the context and Build, while appId, widgetVersion and identifier are left for callers to set.
 */
package com.prideren.android.utils.model;

import android.content.Context;
import android.os.Build;
import android.util.DisplayMetrics;

import com.prideren.android.utils.AppUtils;

import java.util.Locale;

/**
 * Device and app information given to the page; subclasses add their own fields.
 */
public class SystemInfo {

    public String appId;
    public String widgetVersion;
    public String identifier;

    public String packageName;
    public String appVersion;
    public int appVersionCode;
    public String systemName;
    public String systemVersion;
    public int sdkVersion;
    public String brand;
    public String model;
    public int screenWidth;
    public int screenHeight;
    public String language;

    public void initBasicInfo(Context context) {
        packageName = context.getPackageName();
        appVersion = AppUtils.getAppVersionName();
        appVersionCode = AppUtils.getAppVersionCode();
        systemName = "Android";
        systemVersion = Build.VERSION.RELEASE;
        sdkVersion = Build.VERSION.SDK_INT;
        brand = Build.BRAND;
        model = Build.MODEL;
        // Pixel sizes come from the current display metrics, so width and height swap when called
        // in landscape.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        // Locale.toString joins language and country with an underscore, such as zh_CN, rather
        // than giving a language tag.
        language = Locale.getDefault().toString();
    }
}
