/*
 * Value pair of a task id and an int, used for download progress reports.
 */
package com.prideren.hybrid.bridge;

public class DownloadProgressInfo {
    public String taskId;
    public int data;

    public DownloadProgressInfo(String taskId, int data) {
        this.taskId = taskId;
        this.data = data;
    }
}
