/*
 * Stand-in for the OkGo HTTP library (com.lzy.net:okgo 3.0.4), which cannot be had here. It hands on
 * to OkHttp 3 and has only the members that this app calls.
 */
package com.lzy.okgo.utils;

import com.lzy.okgo.cache.CacheEntity;
import com.lzy.okgo.cache.CacheMode;

import okhttp3.Headers;

public class HeaderParser {

    /**
     * A cache entry for the data, or null in NO_CACHE mode.
     */
    public static <T> CacheEntity<T> createCacheEntity(Headers headers, T data, CacheMode cacheMode, String cacheKey) {
        if (cacheMode == CacheMode.NO_CACHE) return null;
        return new CacheEntity<>(cacheKey, data, System.currentTimeMillis());
    }
}
