/*
 * Runs a full-screen camera screen that either takes one JPEG picture or records one MP4 video,
 * shows it for review, and returns its details to the caller. onCreate reads the mode and video
 * limits from the launching intent and picks the output folder and a timestamped file name. The
 * camera listener moves the screen into a review state. From there, the OK handler writes or
 * measures the file and finishes with a result, and the cancel handler discards the capture and
 * restores the capture controls. The fields currentPlayPosition and the lifecycle callbacks keep
 * the video preview's playback position across pause and resume.
 */
package com.prideren.cameraview.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.prideren.cameraview.BitmapCallback;
import com.prideren.cameraview.CameraException;
import com.prideren.cameraview.CameraListener;
import com.prideren.cameraview.CameraLogger;
import com.prideren.cameraview.CameraOptions;
import com.prideren.cameraview.CameraView;
import com.prideren.cameraview.FileCallback;
import com.prideren.cameraview.Mode;
import com.prideren.cameraview.PictureResult;
import com.prideren.cameraview.R;
import com.prideren.cameraview.VideoCodec;
import com.prideren.cameraview.VideoResult;
import com.prideren.cameraview.model.PictureInfo;
import com.prideren.cameraview.model.VideoInfo;

import java.io.File;
import java.io.IOException;

/**
 * 自定义拍照、拍摄界面
 */

public class CustomCameraActivity extends AppCompatActivity {

    private CameraView camera;
    private ImageView changeCameraImageView;
    private ImageView cancelImageView;
    private ImageView okImageView;
    private TextView recordDurationTextView;
    private ImageView cameraActionButton;
    private FrameLayout previewContainer;
    private ImageView previewImageView;
    private VideoView previewVideoView;

    private Mode currentMode;
    private String folderPath;
    private String fileName;
    /**
     * Defaults of 10 seconds and 10 MiB; they reach the camera only in video mode, where onCreate
     * first overwrites them from the intent.
     */
    private int maxDuration = 10 * 1000;
    private long maxSize = 10 * 1024 * 1024;
    /**
     * Playback offset in milliseconds saved by onPause; a non-zero value makes the next onPrepared
     * seek there instead of starting playback, and the value is then cleared.
     */
    private int currentPlayPosition = 0;
    /**
     * Wall-clock bounds of the latest recording: the start is set when recording begins, the end
     * is zeroed then and set in onVideoTaken.
     */
    private long takeVideoStartTimestamp;
    private long takeVideoEndTimestamp;
    private PictureResult pictureResult;
    private VideoResult videoResult;

    /**
     * Intent extra keys and values shared with the launching screen; the two *_INFO_RESULT keys
     * carry the serialized PictureInfo or VideoInfo back in the result intent.
     */
    public static final String CAMERA_MODE_EXTRA = "CAMERA_MODE_EXTRA";
    public static final String VIDEO_MAX_DURATION = "VIDEO_MAX_DURATION";
    public static final String VIDEO_MAX_SIZE = "VIDEO_MAX_SIZE";
    public static final int CAMERA_MODE_PICTURE = 0;
    public static final int CAMERA_MODE_VIDEO = 1;
    public static final String PICTURE_INFO_RESULT = "PICTURE_INFO_RESULT";
    public static final String VIDEO_INFO_RESULT = "VIDEO_INFO_RESULT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_custom_camera);

        CameraLogger.setLogLevel(0);
        changeCameraImageView = findViewById(R.id.changeCameraImageView);
        cancelImageView = findViewById(R.id.cancelImageView);
        okImageView = findViewById(R.id.okImageView);
        recordDurationTextView = findViewById(R.id.recordDurationTextView);
        cameraActionButton = findViewById(R.id.cameraActionButton);
        previewContainer = findViewById(R.id.previewContainer);
        previewImageView = findViewById(R.id.previewImageView);
        previewVideoView = findViewById(R.id.previewVideoView);

        previewContainer.setVisibility(View.GONE);
        camera = findViewById(R.id.cameraView);

        // H.264 at 2,000,000 bits per second is set before any mode-specific setup.
        camera.setVideoCodec(VideoCodec.H_264);
        camera.setVideoBitRate(2000000);

        // Media is stored under "videos/" in the app's external files directory when external
        // storage is mounted, otherwise under the cache directory; pictures use the same folder.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            folderPath = getApplication().getExternalFilesDir(null) + "/videos/";
        } else {
            folderPath = getCacheDir().getAbsolutePath() + "/videos/";
        }
        File dir = new File(folderPath);
        if (!dir.exists()) {
            dir.mkdirs();
        }

        // Without extras the screen defaults to picture mode. Any mode value other than
        // CAMERA_MODE_PICTURE selects video.
        if (getIntent() == null || getIntent().getExtras() == null) {
            currentMode = Mode.PICTURE;
        } else {
            Bundle bundle = getIntent().getExtras();
            int cameraMode = bundle.getInt(CAMERA_MODE_EXTRA, CAMERA_MODE_PICTURE);
            if (cameraMode == CAMERA_MODE_PICTURE) {
                currentMode = Mode.PICTURE;
            } else {
                currentMode = Mode.VIDEO;
                // A missing limit reads as -1. When both limits are positive, the duration is
                // lifted to Integer.MAX_VALUE so only the size limit applies: for example, 15000
                // ms and 5 MiB end up as MAX_VALUE and 5 MiB. When both are missing, both become
                // MAX_VALUE.
                maxDuration = bundle.getInt(VIDEO_MAX_DURATION, -1);
                maxSize = bundle.getLong(VIDEO_MAX_SIZE, -1);
                if (maxSize > 0 && maxDuration > 0) {
                    maxDuration = Integer.MAX_VALUE;
                }
                if (maxSize < 0) {
                    maxSize = Integer.MAX_VALUE;
                }
                if (maxDuration < 0) {
                    maxDuration = Integer.MAX_VALUE;
                }
            }
        }

        camera.setMode(currentMode);
        if (currentMode == Mode.PICTURE) {
            // The file name is fixed once per activity instance, so every retake writes to the
            // same path.
            fileName = System.currentTimeMillis() + ".jpg";
            recordDurationTextView.setVisibility(View.GONE);
            cameraActionButton.setImageResource(R.drawable.picture_button);
        } else {
            fileName = System.currentTimeMillis() + ".mp4";
            cameraActionButton.setImageResource(R.drawable.video_button);
            recordDurationTextView.setVisibility(View.VISIBLE);
            recordDurationTextView.setText("");

            camera.setVideoMaxDuration(maxDuration);
            camera.setVideoMaxSize(maxSize);
        }

        camera.setLifecycleOwner(this);
        camera.addCameraListener(new CameraListener() {
            public void onCameraOpened(@NonNull CameraOptions options) {
                onOpened(options);
            }

            public void onPictureTaken(@NonNull PictureResult result) {
                pictureResult = result;
                cancelImageView.setVisibility(View.VISIBLE);
                okImageView.setVisibility(View.VISIBLE);
                cameraActionButton.setVisibility(View.GONE);
                changeCameraImageView.setVisibility(View.GONE);
                previewContainer.setVisibility(View.VISIBLE);
                previewImageView.setVisibility(View.VISIBLE);
                previewVideoView.setVisibility(View.GONE);

                // Scale type follows the picture's rotation: 90 or 270 stretches with FIT_XY, 0
                // uses CENTER_CROP, and any other value such as 180 uses FIT_CENTER.
                int rotation = result.getRotation();
                if (rotation == 90 || rotation == 270) {
                    previewImageView.setScaleType(ImageView.ScaleType.FIT_XY);
                } else {
                    if (rotation == 0) {
                        previewImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    } else {
                        previewImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    }
                }
                // Decoding to a bitmap is asynchronous; the image view is filled only when the
                // callback fires.
                result.toBitmap(new BitmapCallback() {
                    @Override
                    public void onBitmapReady(Bitmap bitmap) {
                        previewImageView.setImageBitmap(bitmap);
                    }
                });

            }

            // Switches to review state and plays the file at folderPath + fileName, the same path
            // passed to takeVideo.
            public void onVideoTaken(@NonNull VideoResult result) {
                takeVideoEndTimestamp = System.currentTimeMillis();
                videoResult = result;
                cameraActionButton.setImageResource(R.drawable.video_button);

                cancelImageView.setVisibility(View.VISIBLE);
                okImageView.setVisibility(View.VISIBLE);
                cameraActionButton.setVisibility(View.GONE);
                previewContainer.setVisibility(View.VISIBLE);
                previewImageView.setVisibility(View.GONE);
                previewVideoView.setVisibility(View.VISIBLE);

                startPlayVideo(folderPath + fileName);
            }

            public void onCameraError(@NonNull CameraException exception) {
                onError(exception);
            }
        });

    }

    /**
     * A new MediaController is attached on each call. The listeners connect playback to
     * currentPlayPosition, which onPause saves.
     */
    private void startPlayVideo(String videoPath) {
        MediaController controller = new MediaController(this);
        controller.setAnchorView(previewVideoView);
        previewVideoView.setMediaController(controller);
        previewVideoView.setVideoPath(videoPath);

        previewVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                previewVideoView.requestLayout();

                // A saved position means the activity was paused mid-playback, so only the seek is
                // done; otherwise playback starts from the beginning.
                if (currentPlayPosition != 0) {
                    previewVideoView.seekTo(currentPlayPosition);
                    currentPlayPosition = 0;
                } else {
                    play();
                }
            }
        });
        previewVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                // Rewinds to the start after playback ends and clears the saved position so the
                // next prepare plays from zero.
                previewVideoView.seekTo(0);
                currentPlayPosition = 0;
            }
        });
        previewVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                // Returning true marks the playback error as handled, so the player's own error
                // handling does not run.
                return true;
            }
        });
    }


    @Override
    protected void onResume() {
        super.onResume();
        previewVideoView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The position is captured before pausing so onPrepared can restore it after the view is
        // resumed.
        currentPlayPosition = previewVideoView.getCurrentPosition();
        previewVideoView.pause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        pause();
    }

    /**
     * play and pause also toggle keep-screen-on so the display stays awake only while the preview
     * plays.
     */
    private void play() {
        previewVideoView.start();
        previewVideoView.setKeepScreenOn(true);
    }

    private void pause() {
        previewVideoView.pause();
        previewVideoView.setKeepScreenOn(false);
    }


    /**
     * The body is empty; status text from onOpened, onError, capturePicture and toggleCamera is
     * routed here.
     */
    private void message(@NonNull String content, boolean important) {
    }

    private void onOpened(@NonNull CameraOptions options) {
        message("opened", false);
    }

    private void onError(@NonNull CameraException exception) {
        message("Got CameraException #" + exception.getReason(), true);
    }

    /**
     * Writes the picture asynchronously to folderPath/fileName. Once the file exists, it returns
     * its size, name, path, MIME type and pixel size with RESULT_OK and closes the screen.
     */
    private void onPicture(@NonNull PictureResult result) {
        result.toFile(new File(folderPath, fileName), new FileCallback() {
            @Override
            public void onFileReady(File file) {

                Intent intent = new Intent();
                Bundle bundle = new Bundle();
                PictureInfo pictureInfo = new PictureInfo();
                pictureInfo.createDate = System.currentTimeMillis();
                pictureInfo.size = file.length();
                pictureInfo.name = fileName;
                pictureInfo.path = folderPath + fileName;
                pictureInfo.type = "image/jpeg";
                pictureInfo.height = result.getSize().getHeight();
                pictureInfo.width = result.getSize().getWidth();
                bundle.putSerializable(PICTURE_INFO_RESULT, pictureInfo);
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            }
        });
    }

    /**
     * Builds the result synchronously from the recorded file. The duration comes from the
     * container metadata as a millisecond string parsed to a long.
     */
    private void onVideo(@NonNull VideoResult result) {

        Intent intent = new Intent();
        Bundle bundle = new Bundle();

        VideoInfo videoInfo = new VideoInfo();
        videoInfo.createDate = System.currentTimeMillis();
        videoInfo.size = result.getFile().length();
        videoInfo.name = fileName;
        videoInfo.path = folderPath + fileName;
        videoInfo.type = "video/mp4";
        videoInfo.height = result.getSize().getHeight();
        videoInfo.width = result.getSize().getWidth();

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(videoInfo.path);
        videoInfo.duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        try {
            // release is wrapped in a try because it is declared to throw IOException; any such
            // failure is ignored, since the result is already built.
            retriever.release();
        } catch (IOException ignored) {
        }
        bundle.putSerializable(VIDEO_INFO_RESULT, videoInfo);
        intent.putExtras(bundle);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * In video mode the same button starts or stops recording, depending on whether the camera is
     * recording.
     */
    public void cameraActionButtonClicked(View view) {
        if (this.currentMode == Mode.PICTURE) {
            capturePicture();
        } else {
            if (!camera.isTakingVideo()) {
                // The previous take occupies the same path, so its file is deleted before
                // recording again.
                if (this.videoResult != null) {
                    File file = videoResult.getFile();
                    if (file != null && file.exists()) {
                        file.delete();
                    }
                }
                videoResult = null;

                // The size limit is applied again before each recording, and the duration limit is
                // passed with the call.
                camera.setVideoMaxSize(maxSize);
                camera.takeVideo(new File(folderPath, fileName), maxDuration);
                takeVideoEndTimestamp = 0;
                takeVideoStartTimestamp = System.currentTimeMillis();

                cameraActionButton.setImageResource(R.drawable.video_stop_button);
                changeCameraImageView.setVisibility(View.GONE);
            } else {
                camera.stopVideo();
                cameraActionButton.setImageResource(R.drawable.video_button);
            }
        }
    }

    /**
     * Ignores taps while a capture is in progress and clears the previous result, so only the new
     * onPictureTaken can fill it.
     */
    private void capturePicture() {
        if (camera.isTakingPicture()) {
            return;
        }
        this.pictureResult = null;

        message("Capturing picture...", false);
        camera.takePicture();
    }

    /**
     * Switching cameras is refused during any capture. Only BACK and FRONT produce a message;
     * other facing values do nothing.
     */
    public void toggleCamera(View view) {
        if (camera.isTakingPicture() || camera.isTakingVideo()) {
            return;
        }
        switch (camera.toggleFacing()) {
            case BACK:
                message("Switched to back camera!", false);
                break;
            case FRONT:
                message("Switched to front camera!", false);
                break;
        }
    }

    /**
     * valid stays true only when every grant result is PERMISSION_GRANTED; an empty array also
     * leaves it true. The camera is then opened if it is not already open.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean valid = true;
        for (int grantResult : grantResults) {
            valid = valid && grantResult == PackageManager.PERMISSION_GRANTED;
        }

        if (valid && !camera.isOpened()) {
            camera.open();
        }
    }

    /**
     * Delivers whichever result matches the current mode. The result is set only by the camera
     * listener, so this relies on the review state being shown.
     */
    public void okImageViewClicked(View view) {
        if (currentMode == Mode.PICTURE) {
            onPicture(pictureResult);
        } else {
            onVideo(videoResult);
        }
    }

    /**
     * Discards the capture (for video, deleting its file) and restores the capture controls. For
     * video, the action button already shows the start icon from onVideoTaken.
     */
    public void cancelImageViewClicked(View view) {
        if (currentMode == Mode.PICTURE) {
            pictureResult = null;
        } else {
            if (videoResult != null && videoResult.getFile() != null) {
                videoResult.getFile().delete();
            }
            videoResult = null;
        }

        changeCameraImageView.setVisibility(View.VISIBLE);
        previewContainer.setVisibility(View.GONE);
        previewVideoView.setVisibility(View.GONE);
        previewImageView.setVisibility(View.GONE);
        cameraActionButton.setVisibility(View.VISIBLE);
        cancelImageView.setVisibility(View.GONE);
        okImageView.setVisibility(View.GONE);
        // onResume is re-run directly so the preview video view is resumed after the controls are
        // reset.
        this.onResume();
    }
}
