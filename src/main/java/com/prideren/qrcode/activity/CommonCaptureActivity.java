/*
 * Shows the camera preview and keeps taking still pictures until one decodes as a barcode, with an
 * optional text box for typing the value instead; either path ends through finishWith. The loop
 * starts when the camera opens. Each picture becomes a bitmap and is decoded, and a failed decode
 * schedules another shot after RETRY_MILLIS on the main-thread handler. Pending retries are
 * cleared on finish and on destroy, so no shot is queued after either.
 */
package com.prideren.qrcode.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.prideren.cameraview.CameraListener;
import com.prideren.cameraview.CameraOptions;
import com.prideren.cameraview.CameraView;
import com.prideren.cameraview.PictureResult;
import com.prideren.hybridtemplate.R;

/**
 * Scans a QR or bar code from what the camera sees, or takes the text typed by hand; either way
 * it finishes with RESULT_OK and the text under "result". Back gives RESULT_CANCELED.
 */
public class CommonCaptureActivity extends AppCompatActivity {

    private static final long RETRY_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private CameraView camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_capture);
        Intent intent = getIntent();
        ((TextView) findViewById(R.id.tv_title)).setText(intent.getStringExtra("title_extra"));
        ((TextView) findViewById(R.id.tv_scan_hint)).setText(intent.getStringExtra("scan_hint_extra"));
        EditText input = findViewById(R.id.et_input);
        View manual = findViewById(R.id.manual_container);
        // The manual box is shown only when "manual_input" is exactly 1; without the extra the
        // default 0 hides it.
        manual.setVisibility(intent.getIntExtra("manual_input", 0) == 1 ? View.VISIBLE : View.GONE);
        input.setHint(intent.getStringExtra("input_hint_extra"));
        findViewById(R.id.btn_confirm).setOnClickListener(v -> {
            String text = input.getText().toString().trim();
            // Input that is empty or only whitespace is ignored, so the button does nothing until
            // text is typed.
            if (!TextUtils.isEmpty(text)) finishWith(text);
        });
        camera = findViewById(R.id.cameraView);
        camera.setLifecycleOwner(this);
        camera.addCameraListener(new CameraListener() {
            @Override
            public void onCameraOpened(CameraOptions options) {
                scan();
            }

            @Override
            public void onPictureTaken(PictureResult result) {
                result.toBitmap(bitmap -> {
                    String text = decode(bitmap);
                    if (text != null) {
                        finishWith(text);
                    } else {
                        // The retry goes through the handler so it can be cancelled, and scan
                        // itself skips the shot if the activity is finishing, the camera is closed
                        // or a picture is already being taken.
                        handler.postDelayed(CommonCaptureActivity.this::scan, RETRY_MILLIS);
                    }
                });
            }
        });
    }

    private void scan() {
        if (!isFinishing() && camera.isOpened() && !camera.isTakingPicture()) camera.takePicture();
    }

    /**
     * The text of the code in the picture, or null when there is none.
     */
    static String decode(Bitmap bitmap) {
        // Copies width × height ARGB pixels, row by row, into the array the luminance source
        // reads.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        try {
            return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
        } catch (NotFoundException e) {
            return null;
        }
    }

    private void finishWith(String text) {
        // Clearing the handler first stops a queued retry from taking another picture while the
        // activity finishes.
        handler.removeCallbacksAndMessages(null);
        setResult(RESULT_OK, new Intent().putExtra("result", text));
        finish();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
