/*
 * Wraps the default MMKV store for strings: cachedValue skips the write and returns false on an
 * empty key or value, and getValue returns "" for an empty key or a missing entry.
 */
package com.prideren.hybrid.utils;

import android.text.TextUtils;

import com.tencent.mmkv.MMKV;

public class ShareCacheUtils {
    public static boolean cachedValue(String key, String value){
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)){
            MMKV.defaultMMKV().putString(key,value);
            return true;
        }
        return false;
    }

    public static String getValue(String key){
        String value = "";
        if (!TextUtils.isEmpty(key)){
            value = MMKV.defaultMMKV().getString(key,"");
        }
        return value;
    }
}
