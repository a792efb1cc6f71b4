/*
 * Stand-in for the OkGo HTTP library (com.lzy.net:okgo 3.0.4), which cannot be had here. It hands on
 * to OkHttp 3 and has only the members that this app calls.
 */
package com.lzy.okgo.cache;

/**
 * A response body for the cache; this stand-in keeps no cache, so nothing is stored.
 */
public class CacheEntity<T> {

    public CacheEntity(String key, T data, long localExpire) {
    }
}
