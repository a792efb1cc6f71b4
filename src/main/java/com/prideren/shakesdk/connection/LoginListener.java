/*
 * Callback interface invoked after a successful login, receiving the client id.
 */
package com.prideren.shakesdk.connection;

public interface LoginListener {
    /**
     * 登录成功回调
     */
    void onLoginSuccess(String clientId);
}
