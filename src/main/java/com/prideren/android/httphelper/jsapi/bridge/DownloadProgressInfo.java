/*
 * Carries one download progress update back to the web page, keyed by the task id it requested.
 */
package com.prideren.android.httphelper.jsapi.bridge;

/**
 * @description: h5进度
 */
public class DownloadProgressInfo {
    public String taskId; // h5申请下载时的任务id
    public int data; // 下载完成进度

    public DownloadProgressInfo(String taskId, int data) {
        this.taskId = taskId;
        this.data = data;
    }
}
