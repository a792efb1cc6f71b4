/*
 * Plain stand-in for AndroidPdfViewer (a renderer whose native library cannot load here): it
 * reads the page count from the file and reports pages and errors; it draws no page.
 */
package com.github.barteksc.pdfviewer.util;

public class Constants {
    public static float THUMBNAIL_RATIO = 0.3f;
}
