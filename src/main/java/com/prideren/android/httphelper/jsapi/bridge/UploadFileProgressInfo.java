/*
 * Carries one upload progress update to the web page: percent done together with bytes sent and
 * total bytes, keyed by the requesting task id.
 */
package com.prideren.android.httphelper.jsapi.bridge;

/**
 * @description: 上传进度
 */
public class UploadFileProgressInfo {
    public String taskId; // h5申请上传时的任务id
    public int progress; // 上传文件进度
    public long numberProcess; // 已上传大小
    public long total; // 文件总大小

    public UploadFileProgressInfo(String taskId, int progress, long numberProcess, long total) {
        this.taskId = taskId;
        this.progress = progress;
        this.numberProcess = numberProcess;
        this.total = total;
    }
}
