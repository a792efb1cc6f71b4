/*
 * Reports a finished download to the web page: the requesting task id plus where the file was
 * saved.
 */
package com.prideren.android.httphelper.jsapi.bridge;

/**
 * @description: js 下载后回调实体类
 */
public class DownloadResult {
    public String taskId;
    public String savedPath; // 下载后文件路径

    public DownloadResult(String taskId, String savedPath) {
        this.taskId = taskId;
        this.savedPath = savedPath;
    }
}
