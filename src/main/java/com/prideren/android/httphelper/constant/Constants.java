package com.prideren.android.httphelper.constant;

/**
 * Distinct from MAX_RETRY_COUNT below: this one is 3, that one 10.
 */
public class Constants {

    public static final int HTTP_RETRY_COUNT = 3;

    /**
     * 成功code，自己项目中对应的相应码为其他数值时，请更改这里
     */
    public static final int HTTP_SUCCESS_CODE = 0;
    /**
     * 缓存永久有效
     */
    public static final long HTTP_CACHE_NEVER_EXPIRE = -1;
    /**
     * Default timeout
     */
    public static final int HTTP_DEFAULT_TIMEOUT = 60;

    /**
     * The maximum number of retries for http
     */
    public static final int MAX_RETRY_COUNT = 10;
}
