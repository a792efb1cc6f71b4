/*
 * Pairs an upload task id with the BaseHttpResult, carrying a String payload, that was returned
 * for it.
 */
package com.prideren.hybrid.bridge;

import com.prideren.android.httphelper.httpinterface.BaseHttpResult;

public class UploadFileResult {
    public String taskId;
    public BaseHttpResult<String> data;

    public UploadFileResult(String taskId, BaseHttpResult<String> data) {
        this.taskId = taskId;
        this.data = data;
    }
}
