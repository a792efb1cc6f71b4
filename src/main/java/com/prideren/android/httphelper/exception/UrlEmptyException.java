package com.prideren.android.httphelper.exception;

/**
 * 地址为空异常
 *
 */
public class UrlEmptyException extends RuntimeException {
}
