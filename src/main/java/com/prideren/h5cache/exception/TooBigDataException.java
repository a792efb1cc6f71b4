/*
 * Thrown by saveValue when a value's length exceeds the item limit.
 */
package com.prideren.h5cache.exception;

/**
 * 数据太大异常
 */
public class TooBigDataException extends RuntimeException {


    public TooBigDataException() {
        super("too big item data");
    }

}
