/*
 * Holds the status code and body text that H5httpRequestErrorProcessorImpl hands to a
 * CompletionHandler on failure or success.
 */
package com.prideren.hybrid.bridge;

public class H5HttpRequestResponse {
    public int statusCode;
    public String responseData;

    public H5HttpRequestResponse(int statusCode, String responseData) {
        this.statusCode = statusCode;
        this.responseData = responseData;
    }
}
