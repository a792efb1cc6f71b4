/*
 * Serialises each outgoing Packet into Netty's buffer with Packet.writeTo: the six-byte header
 * followed by the body.
 */
package com.prideren.shakesdk.protocol.parser;

import com.prideren.shakesdk.protocol.Packet;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.MessageToByteEncoder;

public class Client2ServerEncoder extends MessageToByteEncoder<Packet> {

    @Override
    protected void encode(ChannelHandlerContext ctx, Packet packet, ByteBuf out) {
        packet.writeTo(out);
    }
}
