package com.prideren.shakesdk.processor;

/**
 * Handles every packet whose status is not 0, on a thread of its own.
 */
public abstract class ErrorPacketProcessor implements IBasePacketProcessor {

    @Override
    public byte getType() {
        return -1;
    }

    @Override
    public int getMaxQueueSize() {
        return 50;
    }

    @Override
    public int getThreadPoolSize() {
        return 1;
    }

    @Override
    public boolean needProcessResponse() {
        return false;
    }
}
