package com.prideren.shakesdk.protocol.parser;

import com.prideren.shakesdk.connection.ConnectionListener;
import com.prideren.shakesdk.constants.ConnectionEnum;
import com.prideren.shakesdk.processor.ProcessorManager;
import com.prideren.shakesdk.protocol.Packet;
import com.prideren.shakesdk.util.LogUtil;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;

/**
 * Hands each packet to its processor and heartbeat answers on down the pipeline; a closed
 * channel is reported as CLOSE.
 */
public class PushClientHandler extends SimpleChannelInboundHandler<Packet> {

    private final ConnectionListener connectionListener;

    public PushClientHandler(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Packet packet) {
        if (packet.getType() != Packet.TYPE_HEARTBEAT_RESPONSE) {
            ProcessorManager.getInstance().addPacketJob(packet);
        } else {
            // on to the heartbeat processor, which counts the answers
            ctx.fireChannelRead(packet);
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        connectionListener.onConnectionStatusChanged(ConnectionEnum.CLOSE);
        super.channelInactive(ctx);
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        LogUtil.e("push connection error", cause);
        ctx.close();
    }
}
