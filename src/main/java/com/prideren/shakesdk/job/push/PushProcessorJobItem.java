/*
 * Pairs a push's extras JSON with the extras processor chosen for it, so both can be queued
 * together for PushProcessorJob.
 */
package com.prideren.shakesdk.job.push;

import com.prideren.shakesdk.processor.packet.request.IPushExtrasProcessor;

public class PushProcessorJobItem {

    final IPushExtrasProcessor processor;
    final String extrasJson;

    public PushProcessorJobItem(IPushExtrasProcessor processor, String extrasJson) {
        this.processor = processor;
        this.extrasJson = extrasJson;
    }
}
