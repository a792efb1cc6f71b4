/*
 * Thrown when initialize receives a zero item or total limit.
 */
package com.prideren.h5cache.exception;

public class InitParamErrorException extends RuntimeException {

    public InitParamErrorException() {
        super("init param not right");
    }

}
