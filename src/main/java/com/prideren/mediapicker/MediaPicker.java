/*
 * Gathers the entry points the app calls for media. Picker launchers build intents for
 * MediaPickerActivity or EmptyTakeVideoActivity and start them for a result, and viewers start the
 * preview and video screens. A one-at-a-time audio player is held in a static field. Gallery
 * saving copies a file or URL into MediaStore on a background thread. The singleton owns the image
 * loader and the selection list that MediaPickerActivity edits directly, and saveInstanceState and
 * restoreInstanceState let a host keep that list across recreation.
 */
package com.prideren.mediapicker;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.prideren.mediapicker.bean.ImageItem;
import com.prideren.mediapicker.loader.ImageLoader;
import com.prideren.mediapicker.ui.EmptyTakeVideoActivity;
import com.prideren.mediapicker.ui.ImagePreviewActivity;
import com.prideren.mediapicker.ui.MediaPickerActivity;
import com.prideren.mediapicker.ui.VideoPlayActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks pictures and videos from the device or the camera, previews and plays them, and saves
 * them to the gallery. Each picker screen is started for a result on the activity it is given and
 * answers {@link #RESULT_CODE_ITEMS} with {@link #EXTRA_RESULT_ITEMS} or
 * {@link #EXTRA_RESULT_VIDEO_ITEMS}, or RESULT_CANCELED.
 */
public class MediaPicker {

    public static final int RESULT_CODE_ITEMS = 1004;
    public static final String EXTRA_RESULT_ITEMS = "extra_result_media_items";
    public static final String EXTRA_RESULT_VIDEO_ITEMS = "extra_result_video_items";
    private static final String STATE_SELECTED = "media_picker_selected";

    private static MediaPicker instance;
    /**
     * Set by playAudio and cleared by release. While it is non-null, playAudio rejects every new
     * request with PLAY_ERROR_IS_PLAYING.
     */
    private static MediaPlayer audioPlayer;

    private final ImageLoader imageLoader = new GlideImageLoader();
    private ArrayList<ImageItem> selectedImages = new ArrayList<>();

    public static synchronized MediaPicker getInstance() {
        if (instance == null) instance = new MediaPicker();
        return instance;
    }

    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * Returns the live list rather than a copy, so MediaPickerActivity's changes land here.
     */
    public List<ImageItem> getSelectedImages() {
        return selectedImages;
    }

    public void saveInstanceState(Bundle outState) {
        outState.putParcelableArrayList(STATE_SELECTED, selectedImages);
    }

    public void restoreInstanceState(Bundle savedInstanceState) {
        ArrayList<ImageItem> saved = savedInstanceState.getParcelableArrayList(STATE_SELECTED);
        // A missing key keeps the current list instead of replacing it with null.
        if (saved != null) selectedImages = saved;
    }

    /**
     * The album, with a camera button.
     *
     * @param multiMode kept for the callers' form; count decides
     */
    public static void getPictureFromCameraAndGallery(Activity activity, int requestCode, int count, boolean multiMode,
                                                      boolean compressed, long maxSize) {
        // Passing true shows the camera button; getPictureFromGallery passes false and shows the
        // album alone.
        start(activity, requestCode, MediaPickerActivity.pictures(activity, count, true, compressed, maxSize));
    }

    /**
     * @param multiMode kept for the callers' form; count decides
     */
    public static void getPictureFromGallery(Activity activity, int requestCode, int count, boolean multiMode,
                                             boolean compressed, long maxSize) {
        start(activity, requestCode, MediaPickerActivity.pictures(activity, count, false, compressed, maxSize));
    }

    public static void getPictureFromCamera(Activity activity, int requestCode, boolean compressed) {
        start(activity, requestCode, MediaPickerActivity.camera(activity, compressed));
    }

    public static void getVideosFromCamera(Activity activity, int requestCode, int maxDurationMillis) {
        Intent intent = new Intent(activity, EmptyTakeVideoActivity.class);
        // The limit, in milliseconds, travels under the standard MediaStore.EXTRA_DURATION_LIMIT
        // key.
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, maxDurationMillis);
        start(activity, requestCode, intent);
    }

    /**
     * @param maxDurationMillis -1 for no limit
     * @param maxSize           bytes, -1 for no limit
     */
    public static void getVideosFromGallery(Activity activity, int requestCode, long maxDurationMillis, long maxSize) {
        start(activity, requestCode, MediaPickerActivity.videos(activity, maxDurationMillis, maxSize));
    }

    public static void getVideosFromGallery(Activity activity, int requestCode, long maxDurationMillis) {
        // A size of -1 leaves the duration as the only filter on the list.
        getVideosFromGallery(activity, requestCode, maxDurationMillis, -1L);
    }

    private static void start(Activity activity, int requestCode, Intent intent) {
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * @param showIndex kept for the callers' form; the screen always shows "n / N"
     */
    public static void previewImages(Activity activity, int index, List<String> urls, boolean showIndex) {
        // The urls are copied into an ArrayList, the type putStringArrayListExtra accepts.
        activity.startActivity(new Intent(activity, ImagePreviewActivity.class)
                .putExtra(ImagePreviewActivity.EXTRA_INDEX, index)
                .putStringArrayListExtra(ImagePreviewActivity.EXTRA_URLS, new ArrayList<>(urls)));
    }

    public static void playVideo(Activity activity, String url, String title, VideoPlayListener listener) {
        // The listener travels in a static field rather than the intent, and each call overwrites
        // the one before.
        VideoPlayActivity.listener = listener;
        activity.startActivity(new Intent(activity, VideoPlayActivity.class)
                .putExtra(VideoPlayActivity.EXTRA_URL, url)
                .putExtra(VideoPlayActivity.EXTRA_TITLE, title));
    }

    /**
     * Plays a local file or an http url; one sound at a time.
     */
    public static synchronized void playAudio(Activity activity, String url, AudioPlayListener listener) {
        // Both early exits report through the listener and never touch audioPlayer.
        if (TextUtils.isEmpty(url)) {
            listener.onError(url, AudioPlayListener.PLAY_ERROR_EMPTY_URL);
            return;
        }
        if (audioPlayer != null) {
            listener.onError(url, AudioPlayListener.PLAY_ERROR_IS_PLAYING);
            return;
        }
        MediaPlayer player = new MediaPlayer();
        // The slot is claimed before preparing, so every other call is refused from here until
        // release.
        audioPlayer = player;
        // prepareAsync returns at once; playback starts and onStart is called here, once the
        // source is ready.
        player.setOnPreparedListener(mp -> {
            mp.start();
            listener.onStart(url);
        });
        player.setOnCompletionListener(mp -> {
            release(mp);
            listener.onComplete(url);
        });
        player.setOnErrorListener((mp, what, extra) -> {
            release(mp);
            // Errors on http URLs are reported as download failures and all others as play
            // failures. Returning true marks the error handled, so MediaPlayer does not also call
            // the completion listener.
            listener.onError(url, url.startsWith("http") ? AudioPlayListener.PLAY_ERROR_DOWNLOAD_FAILED : AudioPlayListener.PLAY_ERROR_PLAY);
            return true;
        });
        try {
            player.setDataSource(activity, Uri.parse(url.startsWith("http") || url.contains("://") ? url : Uri.fromFile(new File(url)).toString()));
            player.prepareAsync();
        } catch (Exception e) {
            // setDataSource or prepareAsync threw, so the player is released and the slot freed
            // before PLAY_ERROR_NOT_AUDIO is reported.
            release(player);
            listener.onError(url, AudioPlayListener.PLAY_ERROR_NOT_AUDIO);
        }
    }

    public static synchronized void stopAudioPlay() {
        // The listener given to playAudio is not called on this path.
        if (audioPlayer != null) {
            audioPlayer.stop();
            release(audioPlayer);
        }
    }

    private static synchronized void release(MediaPlayer player) {
        player.release();
        // The slot is cleared only if it still holds this player, so a late callback from an old
        // player cannot free a newer one.
        if (audioPlayer == player) audioPlayer = null;
    }

    /**
     * Copies a local or http picture into the gallery (Pictures/&lt;packageName&gt;).
     */
    public static void SavePictureToGallery(Activity activity, String url, String packageName, SaveMediaToGalleryListener listener) {
        save(activity, url, packageName, false, listener);
    }

    public static void saveVideoToPhotoGallery(Context context, String path, SaveMediaToGalleryListener listener) {
        save(context, path, context.getPackageName(), true, listener);
    }

    /**
     * On a worker thread; the listener is answered on the main thread with the gallery entry's uri.
     */
    private static void save(Context context, String url, String folder, boolean video, SaveMediaToGalleryListener listener) {
        // onStart and the empty-url error run synchronously on the caller's thread; only the
        // background results are posted through this main-looper handler.
        Handler main = new Handler(Looper.getMainLooper());
        if (TextUtils.isEmpty(url)) {
            listener.onError(url, SaveMediaToGalleryListener.SAVE_MEDIA_ERROR_CDOE_URL_EMPTY);
            return;
        }
        listener.onStart(url);
        new Thread(() -> {
            boolean remote = url.startsWith("http");
            // The display name is the last path segment, so /storage/x/photo.png gives photo.png.
            // With no segment, it is a millisecond timestamp plus .mp4 or .jpg.
            String name = Uri.parse(url).getLastPathSegment();
            if (TextUtils.isEmpty(name)) name = System.currentTimeMillis() + (video ? ".mp4" : ".jpg");
            // code records how far the work got, so the catch reports the stage that failed. It
            // starts as OTHER_ERROR, becomes NO_LOCAL_FILE for a missing file, and becomes
            // REMOTE_FILE_CAN_NOT_DOWNLOAD for any later failure of an http source.
            int code = SaveMediaToGalleryListener.SAVE_MEDIA_ERROR_CDOE_OTHER_ERROR;
            try {
                if (!remote && !new File(url).isFile()) {
                    code = SaveMediaToGalleryListener.SAVE_MEDIA_ERROR_CDOE_NO_LOCAL_FILE;
                    throw new IllegalArgumentException(url);
                }
                code = remote ? SaveMediaToGalleryListener.SAVE_MEDIA_ERROR_CDOE_REMOTE_FILE_CAN_NOT_DOWNLOAD : code;
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // The MIME type follows only the extension: .png gives image/png, every other
                // picture image/jpeg, and every video video/mp4.
                values.put(MediaStore.MediaColumns.MIME_TYPE, video ? "video/mp4" : name.toLowerCase().endsWith(".png") ? "image/png" : "image/jpeg");
                // MediaStore files the entry under Movies/<folder> for videos or Pictures/<folder>
                // for pictures.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, (video ? "Movies/" : "Pictures/") + folder);
                Uri collection = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                Uri saved = context.getContentResolver().insert(collection, values);
                try (InputStream in = remote ? new URL(url).openStream() : new FileInputStream(url);
                     OutputStream out = context.getContentResolver().openOutputStream(saved)) {
                    // The copy streams in 8 KB chunks, so the media never has to fit in memory,
                    // and try-with-resources closes both streams.
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) != -1) out.write(buffer, 0, read);
                }
                main.post(() -> listener.onComplete(url, saved.toString()));
            } catch (Exception e) {
                // code is reassigned above, so the lambda cannot capture it; this effectively
                // final copy carries the value into the posted call.
                int failure = code;
                main.post(() -> listener.onError(url, failure));
            }
        }).start();
    }
}
