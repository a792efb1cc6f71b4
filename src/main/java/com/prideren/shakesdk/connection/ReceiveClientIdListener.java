/*
 * Callback interface that delivers a client id string through onReceiveClientId.
 */
package com.prideren.shakesdk.connection;

public interface ReceiveClientIdListener {
    void onReceiveClientId(String clientId);
}
