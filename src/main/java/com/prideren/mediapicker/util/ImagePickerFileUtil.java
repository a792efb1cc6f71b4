/*
 * Copies images from content URIs into an ImagePicker folder under the app's external cache
 * directory, so callers get plain file paths, and deletes those copies later.
 * saveImageToCacheFolder walks the picker singleton's selected list on an IO thread. It writes
 * each copy's path back into the matching item and signals once on the main thread. uriToFile does
 * a one-off copy on the calling thread, and clearCachedImage empties the folder.
 */
package com.prideren.mediapicker.util;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.prideren.mediapicker.MediaPicker;
import com.prideren.mediapicker.bean.ImageItem;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.List;

/**
 * 图片缓存处理
 */
public class ImagePickerFileUtil {
    /**
     * 将用户已选择的图片临时保存进缓存文件夹里
     */
    public static Observable<Object> saveImageToCacheFolder(final Context context) {
        // Nothing runs until subscription; the copying then runs on an IO thread and results
        // arrive on the main thread.
        return Observable.create((ObservableEmitter<Object> e) -> {
            String cachePath = context.getExternalCacheDir().getAbsolutePath() + "/ImagePicker/";
            File cacheFolder = new File(cachePath);
            if (!cacheFolder.exists()) {
                cacheFolder.mkdirs();
            }
            List<ImageItem> selectedImages = MediaPicker.getInstance().getSelectedImages();
            for (ImageItem selectedImage : selectedImages) {
                // Only the last segment of the name is used, so every copy lands directly in the
                // cache folder; the media id in front keeps same-named images apart.
                String newPath = cachePath + selectedImage.uri.getLastPathSegment() + "_" + fileNameOf(selectedImage.name);
                File cacheFile = new File(newPath);
                // A cached copy whose length matches the recorded size is reused without copying
                // again. A partial copy left by an earlier failure differs in length, so it is
                // rewritten.
                if (cacheFile.exists() && cacheFile.length() == selectedImage.size) {
                    selectedImage.path = cacheFile.getAbsolutePath();
                    continue;
                }
                try {
                    ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver()
                            .openFileDescriptor(selectedImage.uri, "r");
                    FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
                    BufferedInputStream in = null;
                    BufferedOutputStream out = null;
                    try {
                        in = new BufferedInputStream(new FileInputStream(fileDescriptor));
                        out = new BufferedOutputStream(new FileOutputStream(cacheFile));
                        // Copies in 5120-byte chunks. A 12000-byte image reads as 5120, 5120 and
                        // then 1760; only the bytes read are written, and read returns -1 at the
                        // end.
                        byte[] buffer = new byte[1024 * 5];
                        int length = 0;
                        while ((length = in.read(buffer)) != -1) {
                            out.write(buffer, 0, length);
                        }
                        out.flush();
                        selectedImage.path = cacheFile.getAbsolutePath();
                    } finally {
                        if (in != null) {
                            in.close();
                        }
                        if (out != null) {
                            out.close();
                        }
                        parcelFileDescriptor.close();
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                    // The first failure stops the loop and skips onNext. Items copied before it
                    // keep their new paths.
                    e.onError(throwable);
                    return;
                }
            }
            // A single placeholder value marks that every selected item now has a cache path.
            e.onNext(new Object());
            e.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    /**
     * 取显示名称中的文件名部分，不含目录
     */
    private static String fileNameOf(String name) {
        // Keeps only the last path segment, so "a/b.jpg" becomes "b.jpg". A null name stays null
        // and appears as "null" in the joined path.
        return name == null ? null : new File(name).getName();
    }

    /**
     * 通过Uri获取文件，失败时返回空字符串
     */
    public static String uriToFile(Context context, Uri uri) {
        String path = "";
        String cachePath = context.getExternalCacheDir().getAbsolutePath() + "/ImagePicker/";
        File cacheFolder = new File(cachePath);
        if (!cacheFolder.exists()) {
            cacheFolder.mkdirs();
        }
        // The name comes from the current time in milliseconds. cachePath already ends in "/", so
        // the path contains a double slash, which File accepts.
        String newPath = cachePath + "/" + System.currentTimeMillis() + ".jpg";
        File cacheFile = new File(newPath);
        try {
            ParcelFileDescriptor parcelFileDescriptor = context.getContentResolver()
                    .openFileDescriptor(uri, "r");
            FileDescriptor fileDescriptor = parcelFileDescriptor.getFileDescriptor();
            BufferedInputStream in = null;
            BufferedOutputStream out = null;
            try {
                in = new BufferedInputStream(new FileInputStream(fileDescriptor));
                out = new BufferedOutputStream(new FileOutputStream(cacheFile));
                byte[] buffer = new byte[1024 * 5];
                int length = 0;
                while ((length = in.read(buffer)) != -1) {
                    out.write(buffer, 0, length);
                }
                out.flush();
                path = cacheFile.getAbsolutePath();
            } finally {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
                parcelFileDescriptor.close();
            }
        } catch (Throwable throwable) {
            // Any failure gives the empty string rather than a partial path.
            return "";
        }

        return path;

    }

    /**
     * 清除处理过的缓存图片
     *
     * @param context 上下文
     */
    public static void clearCachedImage(Context context) {
        String cachePath = context.getExternalCacheDir().getAbsolutePath() + "/ImagePicker/";
        File cacheFolder = new File(cachePath);
        // Creating the folder first means listFiles lists an existing directory.
        if (!cacheFolder.exists()) {
            cacheFolder.mkdirs();
        }
        File[] files = cacheFolder.listFiles();
        for (File file : files) {
            // Only plain files are deleted; subdirectories and their contents are left in place.
            if (!file.isDirectory()) {
                file.delete();
            }
        }
    }
}
