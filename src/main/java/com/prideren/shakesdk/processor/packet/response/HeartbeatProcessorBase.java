package com.prideren.shakesdk.processor.packet.response;

import com.prideren.shakesdk.ShakeContext;
import com.prideren.shakesdk.connection.ConnectionListener;
import com.prideren.shakesdk.protocol.Packet;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.IdleStateEvent;

/**
 * Sends a heartbeat through its channel each time the connection has been idle for the
 * heartbeat interval. The context it is given may be null; it is not needed.
 */
public class HeartbeatProcessorBase extends ChannelDuplexHandler {

    public HeartbeatProcessorBase(ConnectionListener connectionListener, ShakeContext shakeContext) {
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            ctx.writeAndFlush(new Packet(Packet.TYPE_HEARTBEAT, new byte[0]));
        } else {
            super.userEventTriggered(ctx, evt);
        }
    }
}
