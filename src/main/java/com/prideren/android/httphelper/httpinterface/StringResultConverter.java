/*
 * Returns the raw response text unchanged; its type parameter T is never used.
 */
package com.prideren.android.httphelper.httpinterface;

public class StringResultConverter<T> implements ResultConverter<String> {
    @Override
    public String convertResponse(String json) throws Exception {
        return json;
    }
}
