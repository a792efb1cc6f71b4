/*
 * Runs a queued push item by passing its extras JSON string to its extras processor.
 */
package com.prideren.shakesdk.job.push;

import com.prideren.shakesdk.job.ProcessorJob;

public class PushProcessorJob implements ProcessorJob<PushProcessorJobItem> {

    @Override
    public void process(PushProcessorJobItem item) {
        item.processor.process(item.extrasJson);
    }
}
