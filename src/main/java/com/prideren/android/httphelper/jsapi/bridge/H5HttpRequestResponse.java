/*
 * Wraps a status code and response text as the payload handed to the web page's success or failure
 * callback.
 */
package com.prideren.android.httphelper.jsapi.bridge;

/**
 * @description: js回调实体类
 */
public class H5HttpRequestResponse {
    public int statusCode; // 状态码
    public String responseData; // 响应data

    public H5HttpRequestResponse(int statusCode, String data) {
        this.statusCode = statusCode;
        this.responseData = data;
    }
}
