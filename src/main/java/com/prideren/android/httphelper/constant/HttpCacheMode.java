/*
 * Lists the cache strategies a request can name, from unset or no cache to network-first and
 * cache-first variants.
 */
package com.prideren.android.httphelper.constant;

public enum HttpCacheMode {
    /**
     * 没有设置缓存模式
     */
    DEFAULT,
    /**
     * 不使用缓存
     */
    NO_CACHE,
    /**
     * 先请求网络，请求失败的话在读取缓存
     */
    REQUEST_FAILED_READ_CACHE,
    /**
     * 如果缓存不存在才请求网络，否则使用缓存
     */
    IF_NONE_CACHE_REQUEST,
    /**
     * 先使用缓存，不管是否存在，仍然请求网络
     */
    FIRST_CACHE_THEN_REQUEST
}
