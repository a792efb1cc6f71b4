/*
 * Unzips an archive into a folder by delegating to the utilcode library, returning the list of
 * extracted files.
 */
package com.prideren.android.utils;

import java.io.File;
import java.io.IOException;
import java.util.List;

public final class ZipUtils {

    private ZipUtils() {
    }

    public static List<File> unzipFile(File zipFile, File destDir) throws IOException {
        return com.blankj.utilcode.util.ZipUtils.unzipFile(zipFile, destDir);
    }
}
