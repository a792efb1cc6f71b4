/*
 * Keeps one random 32-character hex id per app id in private preferences, creating and saving it
 * on the first request; the method is synchronized so concurrent first calls get the same id.
 */
package com.prideren.shakesdk.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class DeviceIdUtil {

    /**
     * An id made once per install and app id, then kept.
     */
    public static synchronized String getDeviceId(Context context, String appId) {
        SharedPreferences preferences = context.getSharedPreferences("shake_device_id", Context.MODE_PRIVATE);
        String deviceId = preferences.getString(appId, null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString().replace("-", "");
            preferences.edit().putString(appId, deviceId).apply();
        }
        return deviceId;
    }
}
