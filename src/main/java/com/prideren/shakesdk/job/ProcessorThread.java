package com.prideren.shakesdk.job;

import com.prideren.shakesdk.util.LogUtil;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Named worker threads that run the job on each item added, in order for one thread; past the
 * queue size the oldest waiting item is dropped.
 */
public class ProcessorThread<T extends ProcessorJob<?>> {

    private final T job;
    private final ThreadPoolExecutor executor;

    public ProcessorThread(T job, int threadCount, int maxQueueSize, String name) {
        this.job = job;
        AtomicInteger number = new AtomicInteger();
        executor = new ThreadPoolExecutor(threadCount, threadCount, 0, TimeUnit.MILLISECONDS,
                new ArrayBlockingQueue<>(maxQueueSize),
                runnable -> new Thread(runnable, "shake-" + name + "-" + number.incrementAndGet()),
                new ThreadPoolExecutor.DiscardOldestPolicy());
    }

    @SuppressWarnings("unchecked")
    public void addItem(Object item) {
        executor.execute(() -> {
            try {
                ((ProcessorJob<Object>) job).process(item);
            } catch (Exception e) {
                LogUtil.e("job failed", e);
            }
        });
    }

    public void shutdown() {
        executor.shutdown();
    }
}
