/*
 * Decodes at most one packet per call; ByteToMessageDecoder calls again while bytes remain and
 * each call makes progress.
 */
package com.prideren.shakesdk.protocol.parser;

import com.prideren.shakesdk.connection.ConnectionListener;
import com.prideren.shakesdk.constants.ConnectionEnum;
import com.prideren.shakesdk.protocol.Packet;

import java.util.List;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.ByteToMessageDecoder;

/**
 * Bytes from the server to packets; a malformed frame closes the connection.
 */
public class Server2ClientDecoder extends ByteToMessageDecoder {

    private final ConnectionListener connectionListener;

    public Server2ClientDecoder(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    @Override
    protected void decode(ChannelHandlerContext ctx, ByteBuf in, List<Object> out) {
        try {
            Packet packet = Packet.readFrom(in);
            if (packet != null) out.add(packet);
        } catch (IllegalArgumentException e) {
            // Discarding every buffered byte stops the same bad header from being read again,
            // since the stream can no longer be framed; then CLOSE is reported.
            in.skipBytes(in.readableBytes());
            connectionListener.onConnectionStatusChanged(ConnectionEnum.CLOSE);
        }
    }
}
