package com.prideren.shakesdk.protocol.parser;

import io.netty.handler.logging.LoggingHandler;

/**
 * Logs the connection's traffic when the SDK's log is on.
 */
public class LogHandler extends LoggingHandler {
}
