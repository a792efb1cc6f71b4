/*
 * Routes incoming packets and push extras to registered processors, each running on a
 * ProcessorThread queue. Packet processors are keyed by packet type, and one that handles
 * responses is registered under its response type too. Processors with a pool size of zero share
 * the two-thread "normal" queue, and the others each get their own. Once an error processor is
 * set, packets with a non-OK status go to its single-thread queue instead. Push extras are looked
 * up by event type, turned into JSON and run on one shared "push" queue.
 */
package com.prideren.shakesdk.processor;

import com.prideren.shakesdk.job.ProcessorThread;
import com.prideren.shakesdk.job.packet.PacketProcessorJob;
import com.prideren.shakesdk.job.packet.PacketProcessorJobItem;
import com.prideren.shakesdk.job.push.PushProcessorJob;
import com.prideren.shakesdk.job.push.PushProcessorJobItem;
import com.prideren.shakesdk.processor.packet.request.BasePushProcessor;
import com.prideren.shakesdk.processor.packet.request.IPushExtrasProcessor;
import com.prideren.shakesdk.protocol.Packet;
import com.prideren.shakesdk.protocol.proto.Push;
import com.prideren.shakesdk.util.GsonUtil;
import com.prideren.shakesdk.util.LogUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProcessorManager {

    private static ProcessorManager instance;

    /**
     * Lower bound on queue capacity; smaller requested sizes are raised to this.
     */
    private static final int MIN_QUEUE_SIZE = 50;
    /**
     * The same processor can appear under two keys, its own type and its response type.
     */
    private Map<Byte, IBasePacketProcessor> packetProcessors;

    /**
     * Filled together with packetProcessors, so every registered type also has a thread here; the
     * shared normal thread can sit under many keys.
     */
    private Map<Byte,ProcessorThread<PacketProcessorJob>> packetProcessJob;

    private ProcessorThread<PacketProcessorJob> normalJobThread;
    private ProcessorThread<PacketProcessorJob> errorProcessorThread;

    private Map<String, IPushExtrasProcessor> pushProcessors;

    private ProcessorThread<PushProcessorJob> pushProcessJob;

    private ErrorPacketProcessor errorPacketProcessor;

    public static ProcessorManager getInstance() {
        // Locks on every call, so the instance is created at most once even under concurrent first
        // calls.
        synchronized (ProcessorManager.class) {
            if (instance == null) {
                instance = new ProcessorManager();
            }
        }
        return instance;
    }

    private ProcessorManager() {
        packetProcessors = new ConcurrentHashMap<>();
        packetProcessJob = new ConcurrentHashMap<>(10);
        pushProcessors = new ConcurrentHashMap<>(5);
        addNormalJobThread();
    }

    private void addNormalJobThread() {
        PacketProcessorJob job = new PacketProcessorJob();
        normalJobThread = new ProcessorThread<>(job, 2, MIN_QUEUE_SIZE, "normal");
    }

    public void addPacketProcessor(IBasePacketProcessor packetProcessor) {
        // While no processor is registered, as on first use or after release, a new normal thread
        // is created before any processor is attached to it.
        if (packetProcessors == null || packetProcessors.size() == 0) {
            addNormalJobThread();
        }
        packetProcessors.put(packetProcessor.getType(), packetProcessor);
        int maxQueueSize = packetProcessor.getMaxQueueSize();
        // Example: a requested size of 20 becomes 50, while 200 is kept.
        if (maxQueueSize < MIN_QUEUE_SIZE) {
            maxQueueSize = MIN_QUEUE_SIZE;
        }
        // The queue size only applies to a dedicated thread; processors with pool size zero use
        // the normal thread's fixed size of 50.
        ProcessorThread<PacketProcessorJob> packetProcessorJob =
                packetProcessor.getThreadPoolSize() == 0
                ? normalJobThread
                : new ProcessorThread<>(
                        new PacketProcessorJob(),
                        packetProcessor.getThreadPoolSize(),
                        maxQueueSize,
                        packetProcessor.getProcessorId());
        packetProcessJob.put(packetProcessor.getType(), packetProcessorJob);
        if(packetProcessor.needProcessResponse()){
            // needProcessResponse must only be true for a ResponseBasePacketProcessor, or this
            // cast throws. The response type then shares the request type's thread and queue.
            byte responseType = ((ResponseBasePacketProcessor)packetProcessor).getResponseType();
            packetProcessors.put(responseType, packetProcessor);
            packetProcessJob.put(responseType,packetProcessorJob);
        }
    }

    public void addErrorProcessor(ErrorPacketProcessor errorPacketProcessor){
        if(errorPacketProcessor == null){
            return;
        }
        this.errorPacketProcessor = errorPacketProcessor;
        PacketProcessorJob job = new PacketProcessorJob();
        // Replaces any earlier error processor, and its new queue is served by one thread.
        errorProcessorThread = new ProcessorThread<>(job,1,MIN_QUEUE_SIZE,errorPacketProcessor.getProcessorId());
    }

    public void addPacketProcessors(List<IBasePacketProcessor> packetProcessorList) {
        for (IBasePacketProcessor packetProcessor : packetProcessorList) {
            addPacketProcessor(packetProcessor);
        }
    }

    private void addPushProcessor(IPushExtrasProcessor pushProcessor) {
        initPushProcessors();
        pushProcessors.put(pushProcessor.getType(), pushProcessor);
    }

    public void addPushProcessor(List<IPushExtrasProcessor> pushProcessorList) {
        checkPushProcessor();
        for (IPushExtrasProcessor pushProcessor : pushProcessorList) {
            addPushProcessor(pushProcessor);
        }
    }

    public void addPacketJob(Packet packet) {
        LogUtil.d("addPacketJob status: " + packet.getStatus());
        // Without an error processor, non-OK packets still go to the processor for their type.
        if(packet.getStatus() == Packet.STATUS_OK || errorProcessorThread == null){
            byte type = packet.getType();
            IBasePacketProcessor processor = packetProcessors.get(type);
            // Packets of an unregistered type are logged and dropped.
            if (processor == null) {
                LogUtil.e("can`t find type : "+ type);
                return;
            }
            PacketProcessorJobItem jobItem = new PacketProcessorJobItem(processor, packet);
            LogUtil.d("将item放到packetProcessJob中,type: " + packet.getType());
            // This lookup finds a thread, because addPacketProcessor fills both maps for the same
            // keys.
            packetProcessJob.get(type).addItem(jobItem);
        } else {
            PacketProcessorJobItem jobItem = new PacketProcessorJobItem(errorPacketProcessor, packet);
            errorProcessorThread.addItem(jobItem);
        }

    }

    public void addPushExtrasJob(String eventType, Map<String,String> extras) {
        // Null or empty extras are dropped without a log entry.
        if(extras == null || extras.size() == 0){
            return;
        }
        IPushExtrasProcessor pushExtrasProcessor = pushProcessors.get(eventType);
        // pushProcessors is empty until addPushProcessor runs, and that same call creates
        // pushProcessJob, so a processor found here always has a queue.
        if(pushExtrasProcessor == null){
            LogUtil.e("push extras type : "+ eventType + "未注册");
            return;
        }
        // Extras are queued as a JSON string, not as the map.
        String extrasJson = GsonUtil.toJson(extras);
        PushProcessorJobItem item = new PushProcessorJobItem(pushExtrasProcessor,extrasJson);
        pushProcessJob.addItem(item);
    }

    private void initPushProcessors(){
        // Created only once and shared by all push extras processors.
        if(pushProcessJob == null){
            PushProcessorJob job = new PushProcessorJob();
            pushProcessJob = new ProcessorThread<>(job,1,MIN_QUEUE_SIZE,"push");
        }
    }

    // registers a no-op processor for packet type 6 when none is present yet
    private void checkPushProcessor(){
        // Runs before any push extras processor is added, so push packets have a packet processor
        // from then on.
        if(!packetProcessors.containsKey(Packet.TYPE_PUSH)){
            addPacketProcessor(new BasePushProcessor() {
                @Override
                protected void process(Push.Rev packet, byte type) {}
            });
        }
    }

    public void release() {
        // Removing entries while iterating is allowed because the map is a ConcurrentHashMap,
        // whose iterators don't throw ConcurrentModificationException.
        for(Byte b: packetProcessJob.keySet()){
            try {
                ProcessorThread<PacketProcessorJob> thread = packetProcessJob.remove(b);
                if(thread != null){
                    thread.shutdown();
                }
            } catch (Exception e) {
                LogUtil.e("ProcessorThread" + b + " release exception", e);
            }
        }
        // The error and push threads are left running; with both maps empty, the next
        // addPacketProcessor call builds a new normal thread.
        packetProcessJob.clear();
        packetProcessors.clear();
    }
}
