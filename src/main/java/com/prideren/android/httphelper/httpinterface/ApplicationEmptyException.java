/*
 * NullPointerException subtype that only forwards its message to the parent constructor.
 */
package com.prideren.android.httphelper.httpinterface;

public class ApplicationEmptyException extends NullPointerException {
    public ApplicationEmptyException(String s) {
        super(s);
    }
}
