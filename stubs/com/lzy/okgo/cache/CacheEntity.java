/*
 * Stand-in for the OkGo HTTP library (com.lzy.net:okgo 3.0.4), which cannot be had here. It hands on
 * to OkHttp 3 and has only the members that this app calls.
 */
package com.lzy.okgo.cache;

/**
 * A cached response body under its key.
 */
public class CacheEntity<T> {

    public final String key;
    public final T data;
    public final long localExpire;

    public CacheEntity(String key, T data, long localExpire) {
        this.key = key;
        this.data = data;
        this.localExpire = localExpire;
    }
}
