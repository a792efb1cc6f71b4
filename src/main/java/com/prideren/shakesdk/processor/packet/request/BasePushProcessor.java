/*
 * Parses each push packet body as a Push.Rev message. It passes the message's biz and extras map
 * to ProcessorManager's addPushExtrasJob and then passes the message and packet type to the
 * subclass. A body that fails to parse is logged and dropped, so neither step runs.
 */
package com.prideren.shakesdk.processor.packet.request;

import com.google.protobuf.InvalidProtocolBufferException;
import com.prideren.shakesdk.processor.IBasePacketProcessor;
import com.prideren.shakesdk.processor.ProcessorManager;
import com.prideren.shakesdk.protocol.Packet;
import com.prideren.shakesdk.protocol.proto.Push;
import com.prideren.shakesdk.util.LogUtil;

/**
 * Pushed messages (type 6): their extras go to the extras processor of their biz, the message to
 * {@link #process(Push.Rev, byte)}.
 */
public abstract class BasePushProcessor implements IBasePacketProcessor {

    protected abstract void process(Push.Rev rev, byte type);

    @Override
    public void process(Packet packet) {
        Push.Rev rev;
        try {
            rev = Push.Rev.parseFrom(packet.getBody());
        } catch (InvalidProtocolBufferException e) {
            LogUtil.e("bad push message", e);
            return;
        }
        // Extras go out before the subclass sees the message.
        ProcessorManager.getInstance().addPushExtrasJob(rev.getBiz(), rev.getExtrasMap());
        process(rev, packet.getType());
    }

    @Override
    public byte getType() {
        return Packet.TYPE_PUSH;
    }

    @Override
    public int getMaxQueueSize() {
        return 50;
    }

    @Override
    public int getThreadPoolSize() {
        // A size of 1 rather than 0 gives pushes a worker of their own instead of the shared one.
        return 1;
    }

    @Override
    public String getProcessorId() {
        return "push-packet";
    }

    @Override
    public boolean needProcessResponse() {
        return false;
    }
}
