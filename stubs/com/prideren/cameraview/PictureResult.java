/*
 * Plain stand-in for the camera library (a device, which cannot be had here): it lets the app's
 * camera screens run. A picture is the image file named by the system property
 * "cameraview.frame" when set, else a plain grey placeholder; a video is a small placeholder file.
 */
package com.prideren.cameraview;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class PictureResult {

    private final Bitmap bitmap;

    PictureResult(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public int getRotation() {
        return 0;
    }

    public Size getSize() {
        return new Size(bitmap.getWidth(), bitmap.getHeight());
    }

    public void toBitmap(BitmapCallback callback) {
        callback.onBitmapReady(bitmap);
    }

    /**
     * Writes the picture as a JPEG.
     */
    public void toFile(File file, FileCallback callback) {
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            throw new CameraException(1);
        }
        callback.onFileReady(file);
    }
}
