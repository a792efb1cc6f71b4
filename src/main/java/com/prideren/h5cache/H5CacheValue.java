/*
 * Holds one cached string with its key and store time, which H5CacheUtil writes as JSON. Ordering
 * by storeTimestamp makes sorted lists run oldest first.
 */
package com.prideren.h5cache;

import android.text.TextUtils;

/**
 * 缓存信息
 */
public class H5CacheValue implements Comparable{

    /**
     * Gives an empty value with timestamp 0, which is never validated.
     */
    H5CacheValue(String key) {
        this.key = key;
        value = "";
    }

    public H5CacheValue(String key, String value) {

        // Empty or null key or value is rejected; otherwise the current time is stamped.
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(value)) {
            throw new NullPointerException("cache key or value is null");
        }

        this.key = key;
        this.value = value;
        storeTimestamp = System.currentTimeMillis();
    }

    /**
     * 关键key
     */
    public String key;
    /**
     * 存储的内容
     */
    public String value;
    /**
     * 存储的时间
     */
    public long storeTimestamp;

    @Override
    public int compareTo(Object obj) {

        // Example: this at 100 and other at 200 returns -1, so this sorts first; a null or foreign
        // object also returns -1.
        if (obj != null && obj instanceof H5CacheValue) {

            long timestamp = ((H5CacheValue) obj).storeTimestamp;

            if (timestamp == this.storeTimestamp) {
                return 0;
            }else if (timestamp > this.storeTimestamp) {
                return -1;
            }else {
                return 1;
            }

        }

        return -1;
    }

}
