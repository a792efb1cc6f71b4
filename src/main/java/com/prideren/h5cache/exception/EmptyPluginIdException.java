/*
 * Thrown for empty plugin ids; being a NullPointerException, NPE handlers catch it.
 */
package com.prideren.h5cache.exception;

public class EmptyPluginIdException extends NullPointerException {

    public EmptyPluginIdException() {
        super("empty plugin id");
    }

}
