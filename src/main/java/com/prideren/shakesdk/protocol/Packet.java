/*
 * Frames each message of the long connection; writeTo emits the header and body and readFrom reads
 * them back. A null body is stored as an empty array, so getBody never returns null and writeTo
 * then writes a length of 0.
 */
package com.prideren.shakesdk.protocol;

import io.netty.buffer.ByteBuf;

/**
 * One message of the long connection. On the wire, big-endian:
 * {@code [type:1][status:1][bodyLength:4][body]}.
 */
public class Packet {

    public static final byte TYPE_LOGIN = 1;
    public static final byte TYPE_LOGIN_RESPONSE = 2;
    public static final byte TYPE_HEARTBEAT = 3;
    public static final byte TYPE_HEARTBEAT_RESPONSE = 4;
    public static final byte TYPE_PUSH = 6;

    public static final byte STATUS_OK = 0;
    public static final byte STATUS_SESSION_INVALID = 5;

    private static final int HEADER_LENGTH = 6;

    private final byte type;
    private final byte status;
    private final byte[] body;

    public Packet(byte type, byte[] body) {
        this(type, STATUS_OK, body);
    }

    public Packet(byte type, byte status, byte[] body) {
        this.type = type;
        this.status = status;
        this.body = body == null ? new byte[0] : body;
    }

    public byte getType() {
        return type;
    }

    public byte getStatus() {
        return status;
    }

    public byte[] getBody() {
        return body;
    }

    public void writeTo(ByteBuf out) {
        out.writeByte(type);
        out.writeByte(status);
        out.writeInt(body.length);
        out.writeBytes(body);
    }

    /**
     * Reads one whole packet, or returns null (reading nothing) until it has arrived.
     *
     * @throws IllegalArgumentException on a negative length
     */
    public static Packet readFrom(ByteBuf in) {
        if (in.readableBytes() < HEADER_LENGTH) return null;
        // The length is peeked with an absolute get at offset 2, past type and status, so an
        // incomplete frame leaves the reader index where it was for a later call. Example: a
        // length of 10 needs 6 + 10 = 16 readable bytes before anything is consumed.
        int length = in.getInt(in.readerIndex() + 2);
        if (length < 0) throw new IllegalArgumentException("bad packet length " + length);
        if (in.readableBytes() < HEADER_LENGTH + length) return null;
        byte type = in.readByte();
        byte status = in.readByte();
        in.skipBytes(4);
        byte[] body = new byte[length];
        in.readBytes(body);
        return new Packet(type, status, body);
    }
}
