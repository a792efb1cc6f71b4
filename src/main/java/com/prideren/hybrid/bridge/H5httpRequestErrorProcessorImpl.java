/*
 * Turns HTTP-layer exceptions into H5HttpRequestResponse replies for the CompletionHandler
 * registered under a task id. A caller registers a handler with putHandler before a request and
 * drops it with removeHandler. processHttpError looks the handler up in the shared static map and
 * passes it to processException, which chooses between failed and success. When no handler is
 * registered, nothing is reported.
 */
package com.prideren.hybrid.bridge;

import com.prideren.android.httphelper.exception.ApiException;
import com.prideren.android.httphelper.httpinterface.HttpErrorProcessor;
import com.prideren.jsapi.handler.CompletionHandler;

import java.util.HashMap;

public class H5httpRequestErrorProcessorImpl implements HttpErrorProcessor {
    /**
     * Static, so every instance shares it; entries stay until removeHandler is called, because
     * processHttpError does not remove them.
     */
    public static final HashMap<String, CompletionHandler> completionHandlerMap = new HashMap<String, CompletionHandler>();

    public static H5httpRequestErrorProcessorImpl getInstance() {
        return SingletonProcessorHolder.instance;
    }

    public static void putHandler(String taskId, CompletionHandler completionHandler) {
        completionHandlerMap.put(taskId, completionHandler);
    }

    public static void removeHandler(String taskId) {
        completionHandlerMap.remove(taskId);
    }

    @Override
    public void processHttpError(String taskId, Exception e) {
        CompletionHandler completionHandler = completionHandlerMap.get(taskId);
        processException(e, completionHandler, "");
    }

    /**
     * An ApiException with an HTTP code above 0 fails with that code, for example 404. Otherwise
     * codes 1 to 3 fail with that code, 4 succeeds with 200 and errorData, and 5 succeeds with 200
     * and empty data; any other case fails with 1.
     */
    public void processException(Throwable t, CompletionHandler completionHandler, String errorData) {
        if (completionHandler == null) {
            return;
        }
        if (t instanceof ApiException) {
            ApiException apiException = (ApiException) t;
            if (apiException.getHttpCode() > 0) {
                completionHandler.failed(new H5HttpRequestResponse(apiException.getHttpCode(), t.getMessage()));
                return;
            } else {
                int errCode = apiException.getCode();
                if (errCode == 1 || errCode == 2 || errCode == 3) {
                    completionHandler.failed(new H5HttpRequestResponse(errCode, t.getMessage()));
                    return;
                }
                if (errCode == 4) {
                    completionHandler.success(new H5HttpRequestResponse(200, errorData));
                    return;
                }
                if (errCode == 5) {
                    completionHandler.success(new H5HttpRequestResponse(200, ""));
                    return;
                }
            }
        }
        completionHandler.failed(new H5HttpRequestResponse(1, t.getMessage()));
    }

    /**
     * The single instance is created when getInstance first loads this holder class.
     */
    private static class SingletonProcessorHolder {
        private final static H5httpRequestErrorProcessorImpl instance = new H5httpRequestErrorProcessorImpl();
    }
}
