/*
 * Passes Base64 decoding of a string and encoding of bytes to a string through to the utilcode
 * library.
 */
package com.prideren.android.utils;

public final class EncodeUtils {

    private EncodeUtils() {
    }

    public static byte[] base64Decode(String input) {
        return com.blankj.utilcode.util.EncodeUtils.base64Decode(input);
    }

    public static String base64Encode2String(byte[] input) {
        return com.blankj.utilcode.util.EncodeUtils.base64Encode2String(input);
    }
}
