package com.prideren.shakesdk.processor.packet.request;

/**
 * Handles the extras of the pushes whose biz is its type.
 */
public interface IPushExtrasProcessor {

    String getType();

    void process(String extrasJson);
}
