/*
 * Receives each change of the long connection's state as a ConnectionEnum value.
 */
package com.prideren.shakesdk.connection;

import com.prideren.shakesdk.constants.ConnectionEnum;

public interface ConnectionListener {
    void onConnectionStatusChanged(ConnectionEnum connectionEnum);
}
