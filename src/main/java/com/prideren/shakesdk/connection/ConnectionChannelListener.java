/*
 * Listens to a Netty connect future and reports its outcome to the one listener given at
 * construction: success becomes CONNECTED, and failure or cancellation (isSuccess is false for
 * both) becomes CLOSE.
 */
package com.prideren.shakesdk.connection;

import com.prideren.shakesdk.constants.ConnectionEnum;

import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;

/**
 * Reports the outcome of a connect: CONNECTED, or CLOSE when it failed.
 */
public class ConnectionChannelListener implements ChannelFutureListener {

    private final ConnectionListener connectionListener;

    public ConnectionChannelListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    @Override
    public void operationComplete(ChannelFuture future) {
        connectionListener.onConnectionStatusChanged(future.isSuccess() ? ConnectionEnum.CONNECTED : ConnectionEnum.CLOSE);
    }
}
