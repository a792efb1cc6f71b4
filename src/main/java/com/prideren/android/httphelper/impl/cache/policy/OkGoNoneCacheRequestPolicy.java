/*
 * Overrides the network step of the library's none-cache policy. An HTTP status of 400 or more
 * becomes an HttpStatusException error, socket timeouts are retried up to the request's retry
 * count, and a good body is converted and then handed to saveCache before success is returned or
 * reported. The sync and async paths share the inherited rawCall, currentRetryCount and canceled
 * fields, and a retry replaces rawCall with a new call from the request.
 */
package com.prideren.android.httphelper.impl.cache.policy;

import android.graphics.Bitmap;

import com.lzy.okgo.cache.CacheEntity;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.cache.policy.NoneCacheRequestPolicy;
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

/**
 * 默认不使用任何缓存策略
 */
public class OkGoNoneCacheRequestPolicy<T> extends NoneCacheRequestPolicy<T> {

    public OkGoNoneCacheRequestPolicy(Request<T, ? extends Request> request) {
        super(request);
    }

    /**
     * 同步请求
     *
     */
    @Override
    protected Response<T> requestNetworkSync() {
        try {
            okhttp3.Response rawResponse = rawCall.execute();
            // //异常状态码直接做为异常处理
            int code = rawResponse.code();
            // A status of 400 or above returns an error before conversion, so no error body
            // reaches the converter or the cache, and it is not retried.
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
            // Only a socket timeout is retried, and only while currentRetryCount is below the
            // retry count; a retry count of 3 means at most four runs. A new call is needed
            // because an OkHttp call executes only once, and a canceled request falls through to
            // the error below.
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
     *
     */
    @Override
    protected void requestNetworkAsync() {
        rawCall.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Works like the sync retry, except that the new call is enqueued with this same
                // callback object, so later failures return here.
                if (e instanceof SocketTimeoutException && currentRetryCount < request.getRetryCount()) {
                    currentRetryCount++;
                    rawCall = request.getRawCall();
                    if (canceled) rawCall.cancel();
                    else {
                        rawCall.enqueue(this);
                    }
                } else if (!call.isCanceled()) {
                    // Runs for other failures and for timeouts once retries are used up, but only
                    // when the call wasn't canceled.
                    Response<T> error = Response.<T>error(false, call, null, e);
                    onError(error);
                }
            }

            @Override
            public void onResponse(Call call, okhttp3.Response rawResponse) throws IOException {
                //异常状态码直接做为异常处理
                int code = rawResponse.code();
                // Error statuses are reported at once and skip the converter, the cache and
                // onAnalysisResponse.
                if (code >= 400) {
                    Response<T> error = Response.<T>error(false, call, rawResponse, new HttpStatusException("network error! http response code >= 400", code));
                    onError(error);
                    return;
                }
                // 支持自定义的分析，并且支持异常回调
                if(onAnalysisResponse(call, rawResponse)){
                    // A true result from onAnalysisResponse means the response was already
                    // handled, so conversion and onSuccess are skipped.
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
     * Does nothing in NO_CACHE mode or for a Bitmap. Otherwise it replaces the entry under the
     * cache key with one built from the headers, or removes that entry if HeaderParser returns
     * null, so an old copy isn't kept.
     */
    private void saveCache(Headers headers, T data) {
        if (request.getCacheMode() == CacheMode.NO_CACHE) return;
        if (data instanceof Bitmap) return;
        CacheEntity<T> cacheEntity = HeaderParser.createCacheEntity(headers, data, request.getCacheMode(), request.getCacheKey());
        if (cacheEntity == null) CacheManager.getInstance().remove(request.getCacheKey());
        else CacheManager.getInstance().replace(request.getCacheKey(), cacheEntity);
    }
}
