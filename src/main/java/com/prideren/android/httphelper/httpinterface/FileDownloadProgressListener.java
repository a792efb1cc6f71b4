package com.prideren.android.httphelper.httpinterface;

/**
 * Progress arrives both as raw lengths and as a precomputed float.
 */
public interface FileDownloadProgressListener {
    /**
     * @param currentLength 已下载的文件长度
     * @param totalLength   文件总长度
     * @param progress      下载进度
     * @param networkSpeed  网络速度
     */
    public void downloadProgress(long currentLength, long totalLength, float progress, long networkSpeed);
}
