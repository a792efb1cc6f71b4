package com.prideren.shakesdk.processor.packet.response;

import com.prideren.shakesdk.ShakeContext;
import com.prideren.shakesdk.connection.ConnectionListener;
import com.prideren.shakesdk.constants.ConnectionEnum;
import com.prideren.shakesdk.protocol.Packet;

import io.netty.channel.ChannelDuplexHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.timeout.IdleStateEvent;

/**
 * Sends a heartbeat through its channel each time the connection has been idle for the
 * heartbeat interval, and counts the heartbeats that got no answer: past missHeartBeatTimes
 * the connection is reported as CLOSE. The context it is given may be null; it is not needed.
 */
public class HeartbeatProcessorBase extends ChannelDuplexHandler {

    private final ConnectionListener connectionListener;
    private final int missHeartBeatTimes;
    private int missed;

    public HeartbeatProcessorBase(ConnectionListener connectionListener, ShakeContext shakeContext, int missHeartBeatTimes) {
        this.connectionListener = connectionListener;
        this.missHeartBeatTimes = missHeartBeatTimes;
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        if (msg instanceof Packet && ((Packet) msg).getType() == Packet.TYPE_HEARTBEAT_RESPONSE) {
            missed = 0;
        } else {
            super.channelRead(ctx, msg);
        }
    }

    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (!(evt instanceof IdleStateEvent)) {
            super.userEventTriggered(ctx, evt);
        } else if (missed++ >= missHeartBeatTimes) {
            connectionListener.onConnectionStatusChanged(ConnectionEnum.CLOSE);
        } else {
            ctx.writeAndFlush(new Packet(Packet.TYPE_HEARTBEAT, new byte[0]));
        }
    }
}
