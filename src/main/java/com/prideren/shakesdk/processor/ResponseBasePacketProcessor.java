package com.prideren.shakesdk.processor;

/**
 * A processor that sends a request type and handles the server's response type.
 */
public abstract class ResponseBasePacketProcessor implements IBasePacketProcessor {

    public abstract byte getResponseType();

    @Override
    public boolean needProcessResponse() {
        return true;
    }

    @Override
    public int getMaxQueueSize() {
        return 50;
    }

    @Override
    public int getThreadPoolSize() {
        return 0;
    }
}
