/*
 * Copies an asset file to a destination path and reads a raw resource into a string, through the
 * utilcode library.
 */
package com.prideren.android.utils;

public final class ResourceUtils {

    private ResourceUtils() {
    }

    public static boolean copyFileFromAssets(String assetsFilePath, String destFilePath) {
        return com.blankj.utilcode.util.ResourceUtils.copyFileFromAssets(assetsFilePath, destFilePath);
    }

    public static String readRaw2String(int resId) {
        return com.blankj.utilcode.util.ResourceUtils.readRaw2String(resId);
    }
}
