/*
 * Records one video without showing a picker. It asks for camera, microphone and storage
 * permission, then starts the custom camera screen in video mode with a size or duration cap taken
 * from the launching intent. The recorded file's details become a one-element list of string maps
 * returned to the caller. A denied permission or a cancelled recording ends the screen with
 * RESULT_CANCELED.
 */
package com.prideren.mediapicker.ui;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.hjq.permissions.OnPermission;
import com.hjq.permissions.XXPermissions;
import com.prideren.cameraview.activity.CustomCameraActivity;
import com.prideren.cameraview.model.VideoInfo;
import com.prideren.mediapicker.GlideImageLoader;
import com.prideren.mediapicker.MediaPicker;
import com.prideren.mediapicker.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EmptyTakeVideoActivity extends Activity {
    /**
     * Request code for the camera screen; onActivityResult handles only results that carry this
     * code.
     */
    public static final int REQUEST_CODE_TAKE_VIDEO = 1001;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_empty_take_video);
        XXPermissions.with(this)
                .permission(Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .request(new OnPermission() {
                    @Override
                    public void hasPermission(List<String> granted, boolean isAll) {
                        // 三项权限都授予后才开始录像
                        if (granted == null || granted.size() != 3) {
                            // A partial grant also ends here, because only the number of granted
                            // permissions is checked, not isAll.
                            setResult(RESULT_CANCELED);
                            finish();
                            return;
                        }
                        startTakeVideo();
                    }

                    @Override
                    public void noPermission(List<String> denied, boolean quick) {
                        setResult(RESULT_CANCELED);
                        finish();
                    }
                });
    }

    private void startTakeVideo() {
        Intent takeVideoIntent = new Intent(this, CustomCameraActivity.class);
        // -1 marks an absent extra; only positive values count as a limit.
        long sizeLimit = getIntent().getLongExtra(MediaStore.EXTRA_SIZE_LIMIT, -1L);
        int durationLimit = getIntent().getIntExtra(MediaStore.EXTRA_DURATION_LIMIT, -1);
        Bundle extras = new Bundle();
        // 有大小限制时优先按大小限制，否则按时长限制
        if (sizeLimit > 0) {
            // Example: a size cap of 10485760 bytes with a 30-second duration sends size 10485760
            // and duration -1; with no size cap, the duration passes through as given, -1
            // included.
            extras.putLong("VIDEO_MAX_SIZE", sizeLimit);
            extras.putInt("VIDEO_MAX_DURATION", -1);
        } else {
            extras.putLong("VIDEO_MAX_SIZE", -1L);
            extras.putInt("VIDEO_MAX_DURATION", durationLimit);
        }
        extras.putInt("CAMERA_MODE_EXTRA", CustomCameraActivity.CAMERA_MODE_VIDEO);
        takeVideoIntent.putExtras(extras);
        startActivityForResult(takeVideoIntent, REQUEST_CODE_TAKE_VIDEO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_TAKE_VIDEO) {
            if (resultCode == RESULT_OK) {
                Bundle bundle = data.getExtras();
                // The camera screen returns its recording as a serialized VideoInfo under
                // "VIDEO_INFO_RESULT".
                VideoInfo videoInfo = (VideoInfo) bundle.getSerializable("VIDEO_INFO_RESULT");
                Uri videoUri = Uri.fromFile(new File(videoInfo.path));
                // A fresh GlideImageLoader is used here, not the loader configured on MediaPicker.
                String firstFramePath = new GlideImageLoader().getVideoFirstFrameImagePath(this, videoUri);
                // Rounds to the nearest second with a one-second floor: 2400 ms gives 2, 2500
                // gives 2, 2600 gives 3, 800 gives 1; ImageItem.toVideoHashmap instead rounds any
                // remainder up.
                long duration = videoInfo.duration / 1000;
                if (duration == 0)
                    duration = 1;
                else if (videoInfo.duration % 1000 > 500)
                    duration = duration + 1;
                // Keys match those of ImageItem.toVideoHashmap, except that no "uri" entry is
                // written.
                HashMap<String, String> item = new HashMap<>();
                item.put("name", videoInfo.name);
                item.put("width", videoInfo.width + "");
                item.put("height", videoInfo.height + "");
                item.put("createDate", videoInfo.createDate + "");
                item.put("type", videoInfo.type);
                item.put("size", videoInfo.size + "");
                item.put("duration", duration + "");
                item.put("path", videoInfo.path);
                item.put("firstFramePath", firstFramePath);

                // A list is returned even for a single video, under "extra_result_video_items".
                ArrayList<HashMap<String, String>> videoItems = new ArrayList<>();
                videoItems.add(item);

                Intent resultIntent = new Intent();
                resultIntent.putExtra("extra_result_video_items", videoItems);
                // The result code is RESULT_CODE_ITEMS (1004), not RESULT_OK, so callers must check
                // for this value.
                setResult(MediaPicker.RESULT_CODE_ITEMS, resultIntent);
                finish();
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }
}
