package com.prideren.android.utils;

public final class FileUtils {

    private FileUtils() {
    }

    public static boolean isFileExists(String filePath) {
        return com.blankj.utilcode.util.FileUtils.isFileExists(filePath);
    }

    /**
     * Renames the file or folder inside its own folder.
     */
    public static boolean rename(String filePath, String newName) {
        return com.blankj.utilcode.util.FileUtils.rename(filePath, newName);
    }
}
