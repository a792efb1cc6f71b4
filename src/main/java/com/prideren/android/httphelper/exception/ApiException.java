package com.prideren.android.httphelper.exception;

/**
 * A failed answer: an HTTP status of 400 or more (httpCode), or an envelope whose code is not
 * the success code (code; 5 when it holds no data).
 */
public class ApiException extends Exception {

    public static final int CODE_NO_DATA = 5;

    private final int code;
    private final int httpCode;

    public ApiException(int code, int httpCode, String message) {
        super(message);
        this.code = code;
        this.httpCode = httpCode;
    }

    public int getCode() {
        return code;
    }

    public int getHttpCode() {
        return httpCode;
    }
}
