/*
 * Pairs a received packet with the processor meant to handle it, so both travel together through a
 * worker queue to PacketProcessorJob.
 */
package com.prideren.shakesdk.job.packet;

import com.prideren.shakesdk.processor.IBasePacketProcessor;
import com.prideren.shakesdk.protocol.Packet;

public class PacketProcessorJobItem {

    final IBasePacketProcessor processor;
    final Packet packet;

    public PacketProcessorJobItem(IBasePacketProcessor processor, Packet packet) {
        this.processor = processor;
        this.packet = packet;
    }
}
