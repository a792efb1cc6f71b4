/*
 * Builds the FileProvider authority string by adding ".provider" after the app's package name.
 */
package com.prideren.mediapicker.util;

import android.content.Context;

/**
 * FileProvider工具类
 */
public class ProviderUtil {
    /**
     * 获取FileProvider名称
     */
    public static String getFileProviderName(Context context) {
        return context.getPackageName() + ".provider";
    }
}
