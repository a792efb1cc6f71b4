/*
 * Header names used when HttpClient signs and sends requests.
 */
package com.prideren.shakesdk.http;

import java.util.ArrayList;

public class HttpHeaders {

    public final static String X_CA_ID = "appid";

    public final static String X_CA_PACKAGE_NAME = "pkg";

    public final static String X_CA_SIGNATURE = "x-ca-signature";

    public final static String X_CA_SIGNATURE_HEADERS ="x-ca-signature-headers";

    public final static String X_CA_TIMESTAMP = "x-ca-timestamp";

    public final static String X_CA_NONCE = "x-ca-nonce";



    /**
     * Holds only pkg. HttpClient.getRequestMethod builds its own list naming both appid and pkg.
     */
    public final static ArrayList<String> needSignHeaders = new ArrayList<String>();
    static {
        needSignHeaders.add(X_CA_PACKAGE_NAME);
    }
}
