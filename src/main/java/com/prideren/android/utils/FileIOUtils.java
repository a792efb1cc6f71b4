/*
 * Writes a byte array to a file and reads a file by path into bytes, both through the utilcode
 * library's stream helpers.
 */
package com.prideren.android.utils;

import java.io.File;

public final class FileIOUtils {

    private FileIOUtils() {
    }

    public static boolean writeFileFromBytesByStream(File file, byte[] bytes) {
        return com.blankj.utilcode.util.FileIOUtils.writeFileFromBytesByStream(file, bytes);
    }

    public static byte[] readFile2BytesByStream(String filePath) {
        return com.blankj.utilcode.util.FileIOUtils.readFile2BytesByStream(filePath);
    }
}
