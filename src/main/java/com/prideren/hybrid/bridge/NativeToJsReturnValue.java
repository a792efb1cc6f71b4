/*
 * Generic reply made of a status code and a typed payload, with named codes that include a
 * negative one for progress.
 */
package com.prideren.hybrid.bridge;

public class NativeToJsReturnValue<T> {
    public static final int NAVTIVE_JS_RETURN_CODE_SUCCESS = 0;
    /**
     * Counted up from success, so fail is 1 and complete is 2.
     */
    public static final int NAVTIVE_JS_RETURN_CODE_FAIL = NAVTIVE_JS_RETURN_CODE_SUCCESS + 1;
    public static final int NAVTIVE_JS_RETURN_CODE_COMPLETE = NAVTIVE_JS_RETURN_CODE_FAIL + 1;
    public static final int NAVTIVE_JS_RETURN_CODE_PROGRESS = -1;

    public int code;
    public T data;

    public NativeToJsReturnValue(int code, T data) {
        this.code = code;
        this.data = data;
    }
}
