/*
 * Callback receiving a failed request's URL and its exception.
 */
package com.prideren.android.httphelper.httpinterface;

/**
 * 异常处理接口
 *
 */
public interface HttpErrorProcessor {

    void processHttpError(String url, Exception e);
}
