/*
 * Loads picker images and videos into ImageViews through Glide, and extracts a video's first frame
 * as a JPEG file. Thumbnails get a default drawable while loading and on failure, but previews do
 * not, and the video methods reuse the image requests. For first-frame extraction, the URI is
 * resolved to a file path and a screen-sized thumbnail is made. bitmap2File then writes the
 * thumbnail into the cache directory, and the file at the resolved path is deleted.
 */
package com.prideren.mediapicker;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Size;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.prideren.android.utils.LogUtils;
import com.prideren.android.utils.ScreenUtils;
import com.prideren.mediapicker.loader.ImageLoader;
import com.prideren.mediapicker.util.ImagePickerFileUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 功能：使用Glide实现ImageLoader，用于加载图片。
 * 说明：可通过继承该类，重写对应方法调整实现，如通过Glide的Transformations対图片进行处理等。
 */
public class GlideImageLoader implements ImageLoader {

    @Override
    public void displayImage(Activity activity, Uri uri, ImageView imageView, int width, int height) {
        // DiskCacheStrategy.ALL makes Glide cache both the source data and the decoded result on
        // disk.
        RequestOptions options = RequestOptions.placeholderOf(R.drawable.ic_default_image)
                .error(R.drawable.ic_default_image)
                .diskCacheStrategy(DiskCacheStrategy.ALL);
        Glide.with(activity).load(uri).apply(options).into(imageView);
    }

    @Override
    public void displayImagePreview(Activity activity, Uri uri, ImageView imageView, int width, int height) {
        // Previews set no placeholder or error drawable, only the same disk caching.
        RequestOptions options = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL);
        Glide.with(activity).load(uri).apply(options).into(imageView);
    }

    @Override
    public void displayVideo(Activity activity, Uri uri, ImageView imageView, int width, int height) {
        // Videos go through the same Glide request as images.
        displayImage(activity, uri, imageView, width, height);
    }

    @Override
    public void displayVideoPreview(Activity activity, Uri uri, ImageView imageView, int width, int height) {
        displayImagePreview(activity, uri, imageView, width, height);
    }

    @Override
    public void clearMemoryCache() {

    }

    @Override
    public String getVideoFirstFrameImagePath(Activity activity, Uri videoUri) {
        LogUtils.d("GlideImageLoader", "getVideoFirstFrameImagePath start: "+System.currentTimeMillis());
        String originPath = ImagePickerFileUtil.uriToFile(activity, videoUri);
        try {
            Bitmap bitmap;
            // From Android Q the File-and-Size overload is used, asking for a frame bounded by the
            // screen's width and height.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Size size = new Size(ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight());
                bitmap = ThumbnailUtils.createVideoThumbnail(new File(originPath), size, null);
            } else {
                bitmap = ThumbnailUtils.createVideoThumbnail(originPath, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
            }

            // The current millisecond time names the JPEG, and bitmap2File replaces an existing
            // file of that name.
            String path = bitmap2File(activity, bitmap, "" + System.currentTimeMillis());
            LogUtils.d("GlideImageLoader", "getVideoFirstFrameImagePath end: "+System.currentTimeMillis());
            new File(originPath).delete();
            return path;
        } catch (Throwable e) {
            // A failed extraction still deletes the resolved file and returns an empty string
            // instead of throwing.
            new File(originPath).delete();
            return "";
        }

    }

    /**
     * Writes the bitmap as a quality-100 JPEG named name.jpg in the cache directory and returns
     * its absolute path, or an empty string on IOException. A null bitmap throws
     * NullPointerException, which the caller's catch turns into an empty result.
     */
    public static String bitmap2File(Context context, Bitmap bitmap, String name) {
        File file = new File(context.getCacheDir() + "/" + name + ".jpg");
        if (file.exists()) {
            file.delete();
        }
        try (FileOutputStream fos = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
        } catch (IOException e) {
            return "";
        }
        return file.getAbsolutePath();
    }
}
