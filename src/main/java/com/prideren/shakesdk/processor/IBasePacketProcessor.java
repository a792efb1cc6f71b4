package com.prideren.shakesdk.processor;

import com.prideren.shakesdk.protocol.Packet;

/**
 * Handles the packets of one type, on the worker thread that ProcessorManager gives it.
 */
public interface IBasePacketProcessor {

    byte getType();

    int getMaxQueueSize();

    /**
     * 0 to share the common worker thread.
     */
    int getThreadPoolSize();

    String getProcessorId();

    /**
     * True for a {@link ResponseBasePacketProcessor}, which also gets its response type.
     */
    boolean needProcessResponse();

    void process(Packet packet);
}
