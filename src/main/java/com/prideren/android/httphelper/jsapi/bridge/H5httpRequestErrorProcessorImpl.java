/*
 * Turns a failed HTTP request into a callback for the web page. processHttpError looks up the
 * handler registered for the task id and maps the exception to a status code. It then removes the
 * handler, so a second error for the same task finds nothing and sends nothing. Handlers are
 * stored through putHandler in a static map shared by all callers.
 */
package com.prideren.android.httphelper.jsapi.bridge;

import com.prideren.android.httphelper.exception.ApiException;
import com.prideren.android.httphelper.httpinterface.HttpErrorProcessor;
import com.prideren.jsapi.handler.CompletionHandler;

import java.util.HashMap;

/**
 * @description: js 请求 错误统一处理
 */
public class H5httpRequestErrorProcessorImpl implements HttpErrorProcessor {
    public static final HashMap<String, CompletionHandler> completionHandlerMap = new HashMap<>(); // taskId与js回调保存的map

    /**
     * 获取单例实例
     */
    public static H5httpRequestErrorProcessorImpl getInstance() {
        return SingletonProcessorHolder.instance;
    }

    /**
     * The holder class is initialised on the first getInstance call, so the single instance is
     * created lazily.
     */
    private static class SingletonProcessorHolder {
        private static final H5httpRequestErrorProcessorImpl instance = new H5httpRequestErrorProcessorImpl();
    }

    /**
     * 保存map
     *
     * @param taskId  任务id
     * @param handler jsapi相关
     */
    public static void putHandler(String taskId, CompletionHandler handler) {
        completionHandlerMap.put(taskId, handler);
    }

    /**
     * 移除map
     *
     * @param taskId  任务id
     */
    public static void removeHandler(String taskId) {
        completionHandlerMap.remove(taskId);
    }

    @Override
    public void processHttpError(String taskId, Exception e) {
        // Passes an empty message, so an ApiException with code 4 reaches the page as a success
        // with an empty body.
        processException(e, completionHandlerMap.get(taskId), "");
        //使用完后移除回调
        removeHandler(taskId);
    }

    public void processException(Throwable t, CompletionHandler handler, String exceptionMessage) {
        // A null handler means no callback is registered for the task, so nothing is sent.
        if (handler == null) return;
        if (t instanceof ApiException) {
            int httpCode = ((ApiException) t).getHttpCode();
            // The HTTP status takes precedence over the internal code, so a server 404 reaches the
            // page as failed(404, message).
            if (httpCode > 0) {
                handler.failed(new H5HttpRequestResponse(httpCode, t.getMessage()));
                return;
            }
            int code = ((ApiException) t).getCode();
            // 错误码 1、2、3 原样返回给 js
            if (code == 1 || code == 2 || code == 3) {
                handler.failed(new H5HttpRequestResponse(code, t.getMessage()));
                return;
            }
            // 错误码 4 按成功回调，带上传入的消息
            if (code == 4) {
                handler.success(new H5HttpRequestResponse(200, exceptionMessage));
                return;
            }
            // 错误码 5 按成功回调，内容为空
            if (code == 5) {
                handler.success(new H5HttpRequestResponse(200, ""));
                return;
            }
        }
        // Any other exception, or an ApiException with no HTTP status and a code outside 1 to 5,
        // fails with status 1; for example, code 7 becomes failed(1, message).
        handler.failed(new H5HttpRequestResponse(1, t.getMessage()));
    }
}
