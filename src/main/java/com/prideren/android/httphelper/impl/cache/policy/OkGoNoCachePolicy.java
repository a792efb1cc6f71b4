/*
 * Overrides the network step of the library's no-cache policy: an HTTP status of 400 or more
 * becomes an HttpStatusException error, a socket timeout is retried on a fresh call, and a good
 * body is converted and passed to saveCache before success is reported. The sync method returns
 * its Response, while the async callback reports through onSuccess or onError. Both share the
 * inherited rawCall, currentRetryCount and canceled fields.
 */
package com.prideren.android.httphelper.impl.cache.policy;

import android.graphics.Bitmap;

import com.lzy.okgo.cache.CacheEntity;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.cache.policy.NoCachePolicy;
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

public class OkGoNoCachePolicy<T> extends NoCachePolicy<T> {

    public OkGoNoCachePolicy(Request<T, ? extends Request> request) {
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
            // Error statuses return before the converter runs, so no error body is converted or
            // cached, and they are never retried.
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
            // A retry happens only for SocketTimeoutException while currentRetryCount is below
            // request.getRetryCount(); with a retry count of 1 the call runs at most twice. The
            // recursion uses a new call from the request, and if the request was canceled it
            // cancels that call and returns the error instead.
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
                // Re-enqueues a fresh call with this same callback, so retries continue here until
                // the count is used up or the request is canceled.
                if (e instanceof SocketTimeoutException && currentRetryCount < request.getRetryCount()) {
                    currentRetryCount++;
                    rawCall = request.getRawCall();
                    if (canceled) rawCall.cancel();
                    else {
                        rawCall.enqueue(this);
                    }
                } else if (!call.isCanceled()) {
                    // Only failures of calls that weren't canceled are reported, so canceling a
                    // request produces no error callback.
                    Response<T> error = Response.<T>error(false, call, null, e);
                    onError(error);
                }
            }

            @Override
            public void onResponse(Call call, okhttp3.Response rawResponse) throws IOException {
                //异常状态码直接做为异常处理
                int code = rawResponse.code();
                // A status of 400 or above goes straight to onError with the raw response
                // attached.
                if (code >= 400) {
                    Response<T> error = Response.<T>error(false, call, rawResponse, new HttpStatusException("network error! http response code >= 400", code));
                    onError(error);
                    return;
                }

                // 支持自定义的分析，并且支持异常回调
                if(onAnalysisResponse(call, rawResponse)){
                    // When onAnalysisResponse returns true, the response counts as handled and
                    // nothing more happens here.
                    return;
                }

                try {
                    T data = request.getConverter().convertResponse(rawResponse);
                    saveCache(rawResponse.headers(), data);
                    Response<T> success = Response.success(false, data, call, rawResponse);
                    onSuccess(success);
                } catch (Throwable throwable) {
                    // A converter or cache failure becomes an error carrying the raw response;
                    // unlike a timeout, it is not retried.
                    Response<T> error = Response.<T>error(false, call, rawResponse, throwable);
                    onError(error);
                }
            }
        });
    }

    /**
     * Skips NO_CACHE mode and Bitmap data. Otherwise it stores the entry HeaderParser builds from
     * the headers, or removes the key's old entry when no entry results, so no stale copy remains.
     */
    private void saveCache(Headers headers, T data) {
        if (request.getCacheMode() == CacheMode.NO_CACHE) return;
        if (data instanceof Bitmap) return;
        CacheEntity<T> cacheEntity = HeaderParser.createCacheEntity(headers, data, request.getCacheMode(), request.getCacheKey());
        if (cacheEntity == null) CacheManager.getInstance().remove(request.getCacheKey());
        else CacheManager.getInstance().replace(request.getCacheKey(), cacheEntity);
    }
}
