/*
 * Names the two HTTP verbs a request can be sent with.
 */
package com.prideren.android.httphelper.constant;

public enum HttpMethodEnum {
    POST,
    GET,
}
