package com.prideren.android.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;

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

    /**
     * Whether the file lies in the app's private data (databases, preferences, modules) and not in
     * a folder whose files the pages are handed: the cache, the downloads and the cached files.
     */
    public static boolean isPrivateAppFile(Context context, File file) {
        try {
            String path = file.getCanonicalPath();
            File files = context.getFilesDir();
            for (File handed : new File[]{context.getCacheDir(), new File(files, "download"), new File(files, "tmpFiles")}) {
                if (path.startsWith(handed.getCanonicalPath() + File.separator)) {
                    return false;
                }
            }
            return path.startsWith(files.getParentFile().getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return true;
        }
    }
}
