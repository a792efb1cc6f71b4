/*
 * Thrown by H5CacheUtil calls made before initialize has stored a context.
 */
package com.prideren.h5cache.exception;

public class H5CacheNoInitException extends RuntimeException {

    public H5CacheNoInitException() {
        super("H5CacheUtil not initialize");
    }

}
