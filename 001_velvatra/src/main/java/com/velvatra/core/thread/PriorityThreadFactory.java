package com.velvatra.core.thread;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Threads are named "velvatra-<type>-N" with N counting from 1, given a fixed priority, and always
 * made daemon so they never keep the process alive.
 */
public class PriorityThreadFactory implements ThreadFactory {

    public final int priority;
    public final String namePrefix;
    public final AtomicInteger threadCounter = new AtomicInteger(1);

    public PriorityThreadFactory(String typeName , int priority) {
        this.namePrefix = "velvatra-" + typeName + "-";
        this.priority = priority;
    }

    @Override
    public Thread newThread(Runnable r) {
        Thread t = new Thread(r, namePrefix + threadCounter.getAndIncrement());
        t.setPriority(priority);
        if (!t.isDaemon()) {
            t.setDaemon(true);
        }
        return t;
    }

    public int getPriority() {
        return priority;
    }
}
