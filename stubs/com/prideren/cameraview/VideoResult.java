/*
 * Plain stand-in for the camera library (a device, which cannot be had here): it lets the app's
 * camera screens run. A picture is the image file named by the system property
 * "cameraview.frame" when set, else a plain grey placeholder; a video is a small placeholder file.
 */
package com.prideren.cameraview;

import java.io.File;

public class VideoResult {

    private final File file;
    private final Size size;

    VideoResult(File file, Size size) {
        this.file = file;
        this.size = size;
    }

    public File getFile() {
        return file;
    }

    public Size getSize() {
        return size;
    }
}
