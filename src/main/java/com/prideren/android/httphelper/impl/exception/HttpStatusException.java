/*
 * Keeps the HTTP status apart from the message, so code that catches it can read the status back
 * unparsed.
 */
package com.prideren.android.httphelper.impl.exception;

/**
 * An HTTP status of 400 or more.
 */
public class HttpStatusException extends Exception {

    private final int httpCode;

    public HttpStatusException(String message, int httpCode) {
        super(message);
        this.httpCode = httpCode;
    }

    public int getHttpCode() {
        return httpCode;
    }
}
