/*
 * Thrown by both saveValue overloads for null or empty content.
 */
package com.prideren.h5cache.exception;

public class CacheValueParamException extends RuntimeException {

    public CacheValueParamException() {
        super("cache value  error");
    }

}
