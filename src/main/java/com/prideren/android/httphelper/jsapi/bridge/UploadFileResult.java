/*
 * Reports a finished upload to the web page: the requesting task id plus the server's reply as a
 * key-value map.
 */
package com.prideren.android.httphelper.jsapi.bridge;

import java.util.Map;

/**
 * @description: 上传文件result
 */
public class UploadFileResult {
    public String taskId; // h5申请上传时的任务id
    public Map<String, Object> data; // 服务器返回

    public UploadFileResult(String taskId, Map<String, Object> data) {
        this.taskId = taskId;
        this.data = data;
    }
}
