package com.prideren.android.utils;

import java.io.File;

public final class EncryptUtils {

    private EncryptUtils() {
    }

    /**
     * MD5 of the file as upper-case hex, or "" when it cannot be read.
     */
    public static String encryptMD5File2String(File file) {
        return com.blankj.utilcode.util.EncryptUtils.encryptMD5File2String(file);
    }
}
