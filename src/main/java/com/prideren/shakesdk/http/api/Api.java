/*
 * Base URLs for the production and test servers, and relative paths of the push configuration,
 * token-update and logout endpoints.
 */
package com.prideren.shakesdk.http.api;

public interface Api {

    String BASE_URL = "https://mc.vendor.example";

    String DEBUG_BASE_URL = "https://apitest.vendor.example:20443";

    String CONFIG = "/mpis/api/push/conf/setting";

    String UPDATE_TOKEN = "/mpis/api/push/user/updateToken";

    String LOGOUT = "/mpis/api/push/user/logout";

}
