/*
 * Stand-in for the OkGo HTTP library (com.lzy.net:okgo 3.0.4), which cannot be had here. It hands on
 * to OkHttp 3 and has only the members that this app calls.
 */
package com.lzy.okgo.request.base;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.cache.CacheMode;
import com.lzy.okgo.convert.Converter;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.RequestBody;

/**
 * One request of any method; each getRawCall() makes a new call, as a retry needs.
 */
@SuppressWarnings("unchecked")
public class Request<T, R extends Request> {

    private final String url;
    private final String method;
    private final okhttp3.Headers.Builder headers = new okhttp3.Headers.Builder();
    private Object tag;
    private RequestBody requestBody;
    private OkHttpClient client = OkGo.getInstance().getOkHttpClient();
    /**
     * Starts at 0 in this stub, unlike OkGo, where each new request takes the global retry count
     * set on OkGo.
     */
    private int retryCount;
    private CacheMode cacheMode = CacheMode.NO_CACHE;
    private String cacheKey;
    private Converter<T> converter;

    public Request(String url, String method) {
        this.url = url;
        this.method = method;
        this.cacheKey = url;
    }

    public R tag(Object tag) {
        this.tag = tag;
        return (R) this;
    }

    public R headers(String name, String value) {
        headers.set(name, value);
        return (R) this;
    }

    public R upRequestBody(RequestBody requestBody) {
        this.requestBody = requestBody;
        return (R) this;
    }

    public R client(OkHttpClient client) {
        this.client = client;
        return (R) this;
    }

    public R retryCount(int retryCount) {
        this.retryCount = retryCount;
        return (R) this;
    }

    public R cacheMode(CacheMode cacheMode) {
        this.cacheMode = cacheMode;
        return (R) this;
    }

    public R converter(Converter<T> converter) {
        this.converter = converter;
        return (R) this;
    }

    public Converter<T> getConverter() {
        return converter;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public CacheMode getCacheMode() {
        return cacheMode;
    }

    public String getCacheKey() {
        return cacheKey;
    }

    public Call getRawCall() {
        okhttp3.Request request = new okhttp3.Request.Builder()
                .url(url)
                .headers(headers.build())
                .method(method, requestBody)
                .tag(tag)
                .build();
        return client.newCall(request);
    }
}
