/*
 * Defines the image-loading backend the picker delegates to. It draws thumbnails and previews of
 * images and videos into ImageView targets at a given size, produces a file path for a video's
 * first frame, and clears the memory cache.
 */
package com.prideren.mediapicker.loader;

import android.app.Activity;
import android.net.Uri;
import android.widget.ImageView;

import java.io.Serializable;

public interface ImageLoader extends Serializable {

    /**
     * 自定义显示图片
     */
    void displayImage(Activity activity, Uri uri, ImageView imageView, int width, int height);

    /**
     * 自定义显示图片(用在图片选择预览界面)
     */
    void displayImagePreview(Activity activity, Uri uri, ImageView imageView, int width, int height);

    /**
     * 自定义显示视频
     */
    void displayVideo(Activity activity, Uri uri, ImageView imageView, int width, int height);

    /**
     * 自定义显示视频（用在视频选择预览界面）
     */
    void displayVideoPreview(Activity activity, Uri uri, ImageView imageView, int width, int height);

    /**
     * 获取视频第一帧图片
     */
    String getVideoFirstFrameImagePath(Activity activity, Uri uri);

    /**
     * 清除图片缓存
     */
    void clearMemoryCache();
}
