/*
 * Plain stand-in for AndroidPdfViewer (a renderer whose native library cannot load here): it
 * reads the page count from the file and reports pages and errors; it draws no page.
 */
package com.github.barteksc.pdfviewer.listener;

public interface OnPageChangeListener {
    void onPageChanged(int page, int pageCount);
}
