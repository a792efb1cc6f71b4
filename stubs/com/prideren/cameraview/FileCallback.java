/*
 * Plain stand-in for the camera library (a device, which cannot be had here): it lets the app's
 * camera screens run. A picture is the image file named by the system property
 * "cameraview.frame" when set, else a plain grey placeholder; a video is a small placeholder file.
 */
package com.prideren.cameraview;

import java.io.File;

public interface FileCallback {
    void onFileReady(File file);
}
