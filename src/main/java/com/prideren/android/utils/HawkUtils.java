/*
 * Stores and reads string values through Hawk, building Hawk on first use.
 */
package com.prideren.android.utils;

import com.orhanobut.hawk.Hawk;
import com.orhanobut.hawk.NoEncryption;

/**
 * String values kept across restarts, in Hawk.
 */
public final class HawkUtils {

    private HawkUtils() {
    }

    /**
     * Synchronized so two threads cannot both build Hawk; every get and put calls this first, and
     * NoEncryption stores values unencrypted.
     */
    private static synchronized void ensureInit() {
        if (!Hawk.isBuilt()) {
            Hawk.init(Utils.getApp()).setEncryption(new NoEncryption()).build();
        }
    }

    public static String getString(String key) {
        return getString(key, null);
    }

    public static String getString(String key, String defaultValue) {
        ensureInit();
        return Hawk.get(key, defaultValue);
    }

    public static void setString(String key, String value) {
        ensureInit();
        Hawk.put(key, value);
    }
}
