/*
 * Builds full endpoint URLs by putting the test or production base URL, chosen by testServer, in
 * front of a path.
 */
package com.prideren.shakesdk.http.api;

public class UrlUtil {

    public static boolean testServer = false;

    private UrlUtil() {
    }

    public static String getUrl(String subUrl) {
        return (testServer ? Api.DEBUG_BASE_URL : Api.BASE_URL) + subUrl;
    }

}
