package com.prideren.android.utils;

import android.content.Context;
import android.os.Build;

/**
 * The "yt-user-agent" value sent with every request and given to the page:
 * {@code <package>/<versionName>(<versionCode>) (<manufacturer> <model>; Android <release>; SDK <sdkInt>)}.
 */
public final class YtuserAgentUtils {

    private YtuserAgentUtils() {
    }

    public static String getYtUserAgent(Context context) {
        return context.getPackageName() + "/" + AppUtils.getAppVersionName() + "(" + AppUtils.getAppVersionCode() + ")"
                + " (" + Build.MANUFACTURER + " " + Build.MODEL + "; Android " + Build.VERSION.RELEASE
                + "; SDK " + Build.VERSION.SDK_INT + ")";
    }
}
