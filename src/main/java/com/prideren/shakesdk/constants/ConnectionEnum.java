package com.prideren.shakesdk.constants;

/**
 * States of the long connection.
 */
public enum ConnectionEnum {
    /** the settings arrived; the socket is to be opened */
    INIT,
    /** the socket is open; login is to be sent */
    CONNECTED,
    /** logged in with a client id */
    LOGIN,
    /** the socket is closed */
    CLOSE,
    /** the server no longer knows the session */
    SESSION_TIMEOUT
}
