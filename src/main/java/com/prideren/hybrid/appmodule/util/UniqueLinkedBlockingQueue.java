/*
 * A bounded blocking queue whose put skips an element equal to one already queued.
 */
package com.prideren.hybrid.appmodule.util;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 功能：去除重复元素的队列
 */

public class UniqueLinkedBlockingQueue<T> extends LinkedBlockingQueue<T> {
    private static final long serialVersionUID = 6523405086129214113L;

    private final ReentrantLock putLock = new ReentrantLock();

    public UniqueLinkedBlockingQueue(int capacity) {
        super(capacity);
    }

    @Override
    public void put(T t) throws InterruptedException {
        // The lock makes contains-then-put atomic across concurrent put calls; offer and add are
        // not overridden and do not deduplicate.
        putLock.lock();
        try {
            if (!contains(t)) {
                super.put(t);
            }

        } finally {
            putLock.unlock();
        }
    }

}
