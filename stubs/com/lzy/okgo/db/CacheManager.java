/*
 * Stand-in for the OkGo HTTP library (com.lzy.net:okgo 3.0.4), which cannot be had here. It hands on
 * to OkHttp 3 and has only the members that this app calls.
 */
package com.lzy.okgo.db;

import com.lzy.okgo.cache.CacheEntity;

/**
 * The response cache. Nothing in this app reads a cached response, so this stand-in keeps none.
 */
public class CacheManager {

    private static final CacheManager INSTANCE = new CacheManager();

    public static CacheManager getInstance() {
        return INSTANCE;
    }

    public void remove(String key) {
    }

    public <T> CacheEntity<T> replace(String key, CacheEntity<T> entity) {
        return entity;
    }
}
