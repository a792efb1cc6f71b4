/*
 * Plain stand-in for the camera library (a device, which cannot be had here): it lets the app's
 * camera screens run. A picture is the image file named by the system property
 * "cameraview.frame" when set, else a plain grey placeholder; a video is a small placeholder file.
 */
package com.prideren.cameraview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class CameraView extends FrameLayout {

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<CameraListener> listeners = new ArrayList<>();
    private Mode mode = Mode.PICTURE;
    private Facing facing = Facing.BACK;
    private boolean opened;
    private boolean takingPicture;
    private File videoFile;
    private long videoMaxSize = -1;
    private final Runnable stop = this::stopVideo;

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.DKGRAY);
    }

    public void setMode(Mode mode) {
        if (mode == null) throw new CameraException(2);
        this.mode = mode;
    }

    public void setVideoCodec(VideoCodec codec) {
    }

    public void setVideoBitRate(int bitRate) {
    }

    /**
     * Ignored in this stub, unlike CameraView, which stops a recording on its own once this
     * duration has passed.
     */
    public void setVideoMaxDuration(int durationMillis) {
    }

    public void setVideoMaxSize(long size) {
        videoMaxSize = size;
    }

    /**
     * Opens when the owner resumes and closes when it pauses.
     */
    public void setLifecycleOwner(LifecycleOwner owner) {
        owner.getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
            if (event == Lifecycle.Event.ON_RESUME) open();
            if (event == Lifecycle.Event.ON_PAUSE) opened = false;
        });
    }

    public void addCameraListener(CameraListener listener) {
        listeners.add(listener);
    }

    public boolean isOpened() {
        return opened;
    }

    /**
     * Here listeners hear onCameraOpened at once on the calling thread and no camera permission is
     * checked; CameraView checks permissions and opens the camera asynchronously.
     */
    public void open() {
        opened = true;
        for (CameraListener listener : listeners) listener.onCameraOpened(new CameraOptions());
    }

    public Facing toggleFacing() {
        facing = facing == Facing.BACK ? Facing.FRONT : Facing.BACK;
        return facing;
    }

    public boolean isTakingPicture() {
        return takingPicture;
    }

    public boolean isTakingVideo() {
        return videoFile != null;
    }

    public void takePicture() {
        if (mode != Mode.PICTURE) throw new CameraException(3);
        takingPicture = true;
        main.post(() -> {
            takingPicture = false;
            PictureResult result = new PictureResult(frame());
            for (CameraListener listener : listeners) listener.onPictureTaken(result);
        });
    }

    /**
     * Records into the file until stopVideo(), or until durationMillis have passed.
     */
    public void takeVideo(File file, int durationMillis) {
        if (mode != Mode.VIDEO) throw new CameraException(3);
        videoFile = file;
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[(int) (videoMaxSize > 0 ? Math.min(videoMaxSize, 4096) : 4096)]);
        } catch (IOException e) {
            throw new CameraException(1);
        }
        main.postDelayed(stop, Math.max(durationMillis, 0));
    }

    public void stopVideo() {
        if (videoFile == null) return;
        main.removeCallbacks(stop);
        // The size is always 640 by 480 in this stub, whereas CameraView reports the size that was
        // actually recorded.
        VideoResult result = new VideoResult(videoFile, new Size(640, 480));
        videoFile = null;
        for (CameraListener listener : listeners) listener.onVideoTaken(result);
    }

    private static Bitmap frame() {
        String path = System.getProperty("cameraview.frame");
        Bitmap bitmap = path == null ? null : BitmapFactory.decodeFile(path);
        if (bitmap != null) return bitmap;
        bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GRAY);
        return bitmap;
    }
}
