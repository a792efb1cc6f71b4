/*
 * Pairs a string tag with a failure, keeping it as both cause and public field.
 */
package com.prideren.android.httphelper.exception;

public class RxHttpErrorWithTag extends Throwable {
    public String tag;
    public Throwable throwable;

    public RxHttpErrorWithTag(String tag, Throwable throwable) {
        super(throwable);
        this.tag = tag;
        this.throwable = throwable;
    }
}
