/*
 * Plain stand-in for the Umeng push SDK, which cannot be had here (a push service): it lets the
 * app's code run, with only the members the app calls.
 */
package com.umeng.commonsdk;

import android.content.Context;

public class UMConfigure {

    public static final int DEVICE_TYPE_PHONE = 1;

    public static void setLogEnabled(boolean enabled) {
    }

    public static void init(Context context, String appKey, String channel, int deviceType, String pushSecret) {
    }
}
