/*
 * Replaces the network step of the library's first-cache policy so that HTTP status 400 and above
 * becomes an HttpStatusException error, socket timeouts are retried, and converted data is written
 * to the cache. The sync and async paths run in the same order: status check, conversion by the
 * request's converter, saveCache, then the success response. Both paths share the inherited
 * rawCall, currentRetryCount and canceled fields.
 */
package com.prideren.android.httphelper.impl.cache.policy;

import android.graphics.Bitmap;

import com.lzy.okgo.cache.CacheEntity;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.cache.policy.FirstCacheRequestPolicy;
import com.lzy.okgo.db.CacheManager;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;
import com.lzy.okgo.utils.HeaderParser;
import com.prideren.android.httphelper.impl.exception.HttpStatusException;

import java.io.IOException;
import java.net.SocketTimeoutException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Headers;

public class OkGoFirstCacheRequestPolicy<T> extends FirstCacheRequestPolicy<T> {

    public OkGoFirstCacheRequestPolicy(Request<T, ? extends Request> request) {
        super(request);
    }

    /**
     * 同步请求
     */
    @Override
    protected Response<T> requestNetworkSync() {
        try {
            okhttp3.Response rawResponse = rawCall.execute();

            // //异常状态码直接做为异常处理
            int code = rawResponse.code();
            // A status of 400 or more returns an error before conversion, so the converter and the
            // cache never see an error body, and this path is not retried.
            if (code >= 400) {
                HttpStatusException exception = new HttpStatusException("network error! http response code >= 400", code);
                return Response.<T>error(false, rawCall, rawResponse, exception);
            }
            //1. 先将返回值统一转换
            T data = request.getConverter().convertResponse(rawResponse);
            //2. 保存到缓存
            saveCache(rawResponse.headers(), data);
            //3. 最终返回的结果
            return Response.success(false, data, rawCall, rawResponse);
        } catch (Throwable throwable) {
            // Only a socket timeout is retried, while currentRetryCount is below the request's
            // retry count; a retry count of 2 allows at most three runs. Each retry needs a fresh
            // call because an OkHttp call runs once, and a canceled request falls through to the
            // error below.
            if (throwable instanceof SocketTimeoutException && currentRetryCount < request.getRetryCount()) {
                currentRetryCount++;
                rawCall = request.getRawCall();
                if (canceled) rawCall.cancel();
                else return requestNetworkSync();
            }
            return Response.<T>error(false, rawCall, null, throwable);
        }
    }

    /**
     * 异步请求
     */
    @Override
    protected void requestNetworkAsync() {
        rawCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Uses the same timeout retry as the sync path, but the fresh call is enqueued
                // with this same callback, so its outcome comes back here with the shared counter.
                if (e instanceof SocketTimeoutException && currentRetryCount < request.getRetryCount()) {
                    currentRetryCount++;
                    rawCall = request.getRawCall();
                    if (canceled) rawCall.cancel();
                    else {
                        rawCall.enqueue(this);
                    }
                } else if (!call.isCanceled()) {
                    // Reached for other failures and for timeouts past the limit, and only if the
                    // call wasn't canceled, so a cancellation sends no error callback.
                    Response<T> error = Response.<T>error(false, call, null, e);
                    onError(error);
                }
            }

            @Override
            public void onResponse(Call call, okhttp3.Response rawResponse) throws IOException {
                //异常状态码直接做为异常处理
                int code = rawResponse.code();

                if (code >= 400) {
                    Response<T> error = Response.<T>error(false, call, rawResponse, new HttpStatusException("network error! http response code >= 400", code));
                    onError(error);
                    return;
                }
                // 支持自定义的分析，并且支持异常回调
                if(onAnalysisResponse(call, rawResponse)){
                    // A true result from onAnalysisResponse means the response was handled there,
                    // so conversion, caching and onSuccess are skipped.
                    return;
                }

                try {
                    T data = request.getConverter().convertResponse(rawResponse);
                    saveCache(rawResponse.headers(), data);
                    Response<T> success = Response.success(false, data, call, rawResponse);
                    onSuccess(success);
                } catch (Throwable throwable) {
                    Response<T> error = Response.<T>error(false, call, rawResponse, throwable);
                    onError(error);
                }
            }
        });
    }

    /**
     * Nothing is stored in NO_CACHE mode or for Bitmap data. Otherwise an entry built from the
     * headers replaces the one under the cache key, and if none can be built the old entry is
     * removed.
     */
    private void saveCache(Headers headers, T data) {
        if (request.getCacheMode() == CacheMode.NO_CACHE) return;
        if (data instanceof Bitmap) return;
        CacheEntity<T> cacheEntity = HeaderParser.createCacheEntity(headers, data, request.getCacheMode(), request.getCacheKey());
        if (cacheEntity == null) CacheManager.getInstance().remove(request.getCacheKey());
        else CacheManager.getInstance().replace(request.getCacheKey(), cacheEntity);
    }
}
