/*
 * Reads its mode, count, compression flag and limits from the intent built by pictures, videos or
 * camera. For pictures and videos it asks for storage read permission, queries MediaStore newest
 * first and filters by size and duration. It then shows one checkbox per item, each adding to or
 * removing from the shared selection list held by MediaPicker. Camera mode, and the camera button,
 * ask for camera and storage write permission and launch CustomCameraActivity; its picture
 * replaces the selection. finishWithSelection turns the selection into result maps, compressing
 * pictures to JPEG when asked.
 */
package com.prideren.mediapicker.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.hjq.permissions.OnPermission;
import com.hjq.permissions.XXPermissions;
import com.prideren.cameraview.activity.CustomCameraActivity;
import com.prideren.cameraview.model.PictureInfo;
import com.prideren.mediapicker.MediaPicker;
import com.prideren.mediapicker.R;
import com.prideren.mediapicker.bean.ImageItem;
import com.prideren.mediapicker.bean.ImagePickerResult;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The picker screen: a grid of the device's pictures or videos (within the size and duration
 * limits) to choose up to a count from, with a camera button where asked; or the camera alone.
 */
public class MediaPickerActivity extends ImageBaseActivity {

    private static final String EXTRA_MODE = "mode";
    private static final String EXTRA_COUNT = "count";
    private static final String EXTRA_CAMERA = "camera";
    private static final String EXTRA_COMPRESS = "compress";
    private static final String EXTRA_MAX_SIZE = "maxSize";
    private static final String EXTRA_MAX_DURATION = "maxDuration";
    private static final int MODE_PICTURES = 0;
    private static final int MODE_VIDEOS = 1;
    private static final int MODE_CAMERA = 2;
    /**
     * Request code for CustomCameraActivity; onActivityResult ignores every other code.
     */
    private static final int REQUEST_CAMERA = 1002;

    private final List<ImageItem> items = new ArrayList<>();
    /**
     * The same list object MediaPicker hands out, so the selection lives in the singleton rather
     * than only in this screen.
     */
    private final List<ImageItem> selected = MediaPicker.getInstance().getSelectedImages();
    private int mode;
    private int count;
    private boolean compress;

    public static Intent pictures(Activity activity, int count, boolean camera, boolean compress, long maxSize) {
        return new Intent(activity, MediaPickerActivity.class).putExtra(EXTRA_MODE, MODE_PICTURES)
                .putExtra(EXTRA_COUNT, count).putExtra(EXTRA_CAMERA, camera).putExtra(EXTRA_COMPRESS, compress)
                .putExtra(EXTRA_MAX_SIZE, maxSize);
    }

    public static Intent videos(Activity activity, long maxDurationMillis, long maxSize) {
        // Videos are single choice: count is fixed at 1.
        return new Intent(activity, MediaPickerActivity.class).putExtra(EXTRA_MODE, MODE_VIDEOS)
                .putExtra(EXTRA_COUNT, 1).putExtra(EXTRA_MAX_DURATION, maxDurationMillis).putExtra(EXTRA_MAX_SIZE, maxSize);
    }

    public static Intent camera(Activity activity, boolean compress) {
        return new Intent(activity, MediaPickerActivity.class).putExtra(EXTRA_MODE, MODE_CAMERA).putExtra(EXTRA_COMPRESS, compress);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_media_picker);
        mode = getIntent().getIntExtra(EXTRA_MODE, MODE_PICTURES);
        // Defaults to 1 when absent, as in camera mode, whose intent carries no count.
        count = getIntent().getIntExtra(EXTRA_COUNT, 1);
        compress = getIntent().getBooleanExtra(EXTRA_COMPRESS, false);
        // A fresh start drops the previous selection; after recreation, the list the singleton
        // holds is kept.
        if (savedInstanceState == null) selected.clear();
        findViewById(R.id.btn_camera).setVisibility(getIntent().getBooleanExtra(EXTRA_CAMERA, false) ? View.VISIBLE : View.GONE);
        findViewById(R.id.btn_camera).setOnClickListener(v -> openCamera());
        findViewById(R.id.btn_ok).setOnClickListener(v -> finishWithSelection());
        // Camera mode skips the grid entirely: no storage permission request and no query.
        if (mode == MODE_CAMERA) {
            openCamera();
            return;
        }
        XXPermissions.with(this).permission(Manifest.permission.READ_EXTERNAL_STORAGE).request(new OnPermission() {
            @Override
            public void hasPermission(List<String> granted, boolean all) {
                load();
            }

            @Override
            public void noPermission(List<String> denied, boolean never) {
                // Without read access there is nothing to list, so the picker answers
                // RESULT_CANCELED.
                cancel();
            }
        });
    }

    private void openCamera() {
        XXPermissions.with(this).permission(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .request(new OnPermission() {
                    @Override
                    public void hasPermission(List<String> granted, boolean all) {
                        // A partial grant starts nothing; in grid mode the user stays on the grid.
                        if (all) {
                            startActivityForResult(new Intent(MediaPickerActivity.this, CustomCameraActivity.class)
                                    .putExtra(CustomCameraActivity.CAMERA_MODE_EXTRA, CustomCameraActivity.CAMERA_MODE_PICTURE), REQUEST_CAMERA);
                        }
                    }

                    @Override
                    public void noPermission(List<String> denied, boolean never) {
                        // In grid mode a denial leaves the grid open; only camera mode, with
                        // nothing to fall back on, cancels.
                        if (mode == MODE_CAMERA) cancel();
                    }
                });
    }

    private void load() {
        boolean videos = mode == MODE_VIDEOS;
        // -1 means no limit; the filter below treats any value of 0 or less the same way.
        long maxSize = getIntent().getLongExtra(EXTRA_MAX_SIZE, -1);
        long maxDuration = getIntent().getLongExtra(EXTRA_MAX_DURATION, -1);
        Uri collection = videos ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        String[] columns = videos
                ? new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATE_ADDED, MediaStore.Video.Media.DURATION}
                : new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.SIZE,
                MediaStore.MediaColumns.WIDTH, MediaStore.MediaColumns.HEIGHT, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATE_ADDED};
        // Rows come newest first by DATE_ADDED. Try-with-resources closes the cursor, and a null
        // cursor just leaves the list empty.
        try (Cursor cursor = getContentResolver().query(collection, columns, null, null, MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                ImageItem item = new ImageItem();
                // Indexes follow the order of the columns array: 0 is _ID, 1 the name, 2 the path,
                // 3 the size, and so on up to 8, DURATION, which exists only for videos.
                item.uri = ContentUris.withAppendedId(collection, cursor.getLong(0));
                item.name = cursor.getString(1);
                item.path = cursor.getString(2);
                item.size = cursor.getLong(3);
                item.width = cursor.getInt(4);
                item.height = cursor.getInt(5);
                item.mimeType = cursor.getString(6);
                // DATE_ADDED is stored in seconds; multiplying by 1000 gives milliseconds.
                item.addTime = cursor.getLong(7) * 1000;
                item.isVideo = videos;
                item.duration = videos ? cursor.getLong(8) : 0;
                // With maxSize 5,000,000, a 4,800,000-byte file is kept and a 5,200,000-byte one
                // is dropped. Pictures carry duration 0, so the duration test never drops them.
                if ((maxSize <= 0 || item.size <= maxSize) && (maxDuration <= 0 || item.duration <= maxDuration)) items.add(item);
            }
        }
        ((TextView) findViewById(R.id.tv_title)).setText(getString(videos ? R.string.picker_videos : R.string.picker_pictures, count));
        GridView grid = findViewById(R.id.gridView);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // Reuses the recycled CheckBox the grid hands back, or creates one.
                CheckBox cell = convertView instanceof CheckBox ? (CheckBox) convertView : new CheckBox(MediaPickerActivity.this);
                ImageItem item = items.get(position);
                // The old listener is cleared first, so restoring a recycled cell's checked state
                // does not fire the previous item's listener and change the selection.
                cell.setOnCheckedChangeListener(null);
                cell.setText(item.name);
                cell.setChecked(selected.contains(item));
                cell.setOnCheckedChangeListener((button, checked) -> {
                    if (!checked) {
                        selected.remove(item);
                    } else if (selected.size() < count) {
                        selected.add(item);
                    } else {
                        button.setChecked(false);
                        showToast(getString(R.string.picker_limit, count));
                    }
                });
                return cell;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CAMERA) return;
        // A cancelled or empty camera result closes the screen only in camera mode; from the grid
        // it returns to the grid.
        if (resultCode != RESULT_OK || data == null) {
            if (mode == MODE_CAMERA) cancel();
            return;
        }
        PictureInfo info = (PictureInfo) data.getSerializableExtra(CustomCameraActivity.PICTURE_INFO_RESULT);
        ImageItem item = new ImageItem();
        item.name = info.name;
        item.path = info.path;
        item.size = info.size;
        item.width = info.width;
        item.height = info.height;
        item.mimeType = info.type;
        item.addTime = info.createDate;
        // A camera photo is addressed by a file URI, while grid items carry MediaStore content
        // URIs.
        item.uri = Uri.fromFile(new File(info.path));
        // The photo replaces whatever was chosen in the grid, and the screen answers at once.
        selected.clear();
        selected.add(item);
        finishWithSelection();
    }

    private void finishWithSelection() {
        // Pressing OK with nothing chosen counts as a cancel.
        if (selected.isEmpty()) {
            cancel();
            return;
        }
        Intent result = new Intent();
        if (mode == MODE_VIDEOS) {
            ArrayList<HashMap<String, String>> videos = new ArrayList<>();
            // Video maps are built with this activity as context; picture maps need none.
            for (ImageItem item : selected) videos.add(item.toVideoHashmap(this));
            result.putExtra(MediaPicker.EXTRA_RESULT_VIDEO_ITEMS, videos);
        } else {
            ImagePickerResult picked = new ImagePickerResult();
            for (ImageItem item : selected) {
                picked.originFiles.add(item.toImageHashmap());
                // originFiles and compressFiles stay index-aligned: entry i of each describes the
                // same picked picture.
                picked.compressFiles.add(compress ? compressed(item).toImageHashmap() : item.toImageHashmap());
            }
            result.putExtra(MediaPicker.EXTRA_RESULT_ITEMS, picked);
        }
        // Answers with RESULT_CODE_ITEMS rather than RESULT_OK, so callers must compare against
        // that constant.
        setResult(MediaPicker.RESULT_CODE_ITEMS, result);
        finish();
    }

    /**
     * A JPEG copy in the cache folder, or the item itself when it cannot be read.
     */
    private ImageItem compressed(ImageItem item) {
        // Decodes the full image at its original size. A null bitmap, meaning unreadable or not an
        // image, returns the original item.
        Bitmap bitmap = BitmapFactory.decodeFile(item.path);
        if (bitmap == null) return item;
        File folder = new File(getCacheDir(), "compressed");
        folder.mkdirs();
        // The name is a timestamp prefix plus the original name with its last extension removed,
        // so a.b.png becomes <millis>_a.b.jpg.
        File file = new File(folder, System.currentTimeMillis() + "_" + item.name.replaceAll("\\.[^.]*$", "") + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 70 whatever the source format; width and height are unchanged.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 70, out);
        } catch (Exception e) {
            // A write failure falls back to the original item.
            return item;
        }
        ImageItem copy = new ImageItem();
        copy.name = file.getName();
        copy.path = file.getAbsolutePath();
        copy.size = file.length();
        copy.width = bitmap.getWidth();
        copy.height = bitmap.getHeight();
        copy.mimeType = "image/jpeg";
        copy.addTime = System.currentTimeMillis();
        copy.uri = Uri.fromFile(file);
        return copy;
    }

    private void cancel() {
        setResult(RESULT_CANCELED);
        finish();
    }
}
