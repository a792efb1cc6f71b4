/*
 * Holds a serializable response envelope with status code, message, two generic payload slots and
 * a free-form extras map; ConvertUtil fills it through Gson when it is the requested type.
 */
package com.prideren.android.httphelper.httpinterface;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 基类 http请求返回结果的基类,用于返回数据的解析
 */
public class BaseHttpResult<T> implements Serializable {
    private static final long serialVersionUID = 5213230387195987834L;
    /**
     * 状态码
     */
    public int code;
    /**
     * 出错时的对应信息
     */
    public String msg;
    /**
     * Success、Error 自己自由定义
     */
    public T result;

    public T data;
    public HashMap<String, Object> extra;

    @Override
    public String toString() {
        // Prints only code, msg and data; result and extra are left out.
        return "BaseHttpResult:{" +
                "\n\tcode=" + code +
                "\n\tmsg='" + msg + '\'' +
                "\n\tdata=" + data +
                '\n' +
                '}';
    }
}
