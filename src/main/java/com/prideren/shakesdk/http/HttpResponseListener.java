package com.prideren.shakesdk.http;

public interface HttpResponseListener {

    /**
     * The response body, whatever the HTTP status.
     */
    void onResponse(String body);

    void onError(String error);

    /**
     * @param status 2 when the request went through, 1 when it failed
     */
    void onHttpStatusChanged(String url, int status);
}
