/*
 * Runs a queued packet item by passing its packet to the processor stored with it.
 */
package com.prideren.shakesdk.job.packet;

import com.prideren.shakesdk.job.ProcessorJob;

public class PacketProcessorJob implements ProcessorJob<PacketProcessorJobItem> {

    @Override
    public void process(PacketProcessorJobItem item) {
        item.processor.process(item.packet);
    }
}
