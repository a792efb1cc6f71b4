/*
 * Reports which maker's system the device runs by looking for maker names in the build's
 * manufacturer and brand.
 */
package com.prideren.android.push.util;

import android.os.Build;

import java.util.Locale;

/**
 * The phone maker's system, from the build's properties.
 */
public class Rom {

    /**
     * Matches if any name is a substring of either property; Locale.ROOT keeps lower-casing
     * independent of the device language.
     */
    private static boolean is(String... names) {
        String maker = (Build.MANUFACTURER + " " + Build.BRAND).toLowerCase(Locale.ROOT);
        for (String name : names) {
            if (maker.contains(name)) return true;
        }
        return false;
    }

    public static boolean isMiui() {
        return is("xiaomi", "redmi");
    }

    public static boolean isEmui() {
        return is("huawei", "honor");
    }

    public static boolean isFlyme() {
        return is("meizu");
    }

    public static boolean isOppo() {
        return is("oppo", "realme", "oneplus");
    }

    public static boolean isVivo() {
        return is("vivo", "iqoo");
    }
}
