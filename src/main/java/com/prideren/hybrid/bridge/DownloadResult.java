/*
 * Value pair of a download task id and the path its file was saved to.
 */
package com.prideren.hybrid.bridge;

public class DownloadResult {
    public String taskId;
    public String savedPath;

    public DownloadResult(String taskId, String savedPath) {
        this.taskId = taskId;
        this.savedPath = savedPath;
    }
}
