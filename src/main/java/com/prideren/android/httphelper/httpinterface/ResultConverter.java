package com.prideren.android.httphelper.httpinterface;

/**
 * http请求返回结果数据的转换
 *
 * @param <T> 接口的返回数据类型
 */
public interface ResultConverter<T> {

    /**
     * Turns the raw response text into T; any Exception may be thrown.
     */
    T convertResponse(String json) throws Exception;
}
