/*
 * Upload progress snapshot: a task id, an int progress value, and the processed count against the
 * total as longs.
 */
package com.prideren.hybrid.bridge;

public class UploadFileProgressInfo {
    public String taskId;
    public int progress;
    public long numberProcess;
    public long total;

    public UploadFileProgressInfo(String taskId, int progress, long numberProcess, long total) {
        this.taskId = taskId;
        this.progress = progress;
        this.numberProcess = numberProcess;
        this.total = total;
    }
}
