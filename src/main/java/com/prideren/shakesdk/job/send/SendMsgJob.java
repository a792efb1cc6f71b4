/*
 * Holds one process-wide queue of outgoing packets and at most one sender thread, which takes them
 * one at a time and writes each to the context's current channel. Packets queued before
 * startSendJob wait until it runs.
 */
package com.prideren.shakesdk.job.send;

import com.prideren.shakesdk.ShakeContext;
import com.prideren.shakesdk.protocol.Packet;
import com.prideren.shakesdk.util.LogUtil;

import java.util.concurrent.LinkedBlockingQueue;

/**
 * Packets to send; after login they are written, in order, to the logged-in channel.
 */
public class SendMsgJob {

    private static final SendMsgJob INSTANCE = new SendMsgJob();

    private final LinkedBlockingQueue<Packet> queue = new LinkedBlockingQueue<>();
    private Thread sender;

    public static SendMsgJob getInstance() {
        return INSTANCE;
    }

    public void addPacket(Packet packet) {
        queue.offer(packet);
    }

    public synchronized void startSendJob(ShakeContext shakeContext) {
        // Interrupting the previous sender leaves a single thread draining the queue; the new one
        // picks up whatever is still waiting.
        if (sender != null) sender.interrupt();
        sender = new Thread(() -> {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    shakeContext.getChannel().writeAndFlush(queue.take());
                }
            } catch (InterruptedException ignore) {
            } catch (Exception e) {
                // Any other failure, such as a missing channel, ends the thread; later packets
                // stay queued until startSendJob runs again.
                LogUtil.e("send failed", e);
            }
        }, "shake-send");
        sender.start();
    }

    /**
     * Stops sending and drops what is waiting.
     */
    public synchronized void release() {
        if (sender != null) sender.interrupt();
        sender = null;
        queue.clear();
    }
}
