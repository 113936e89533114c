package com.velvatra.core.thread;

import com.velvatra.core.agent.AgentEventManager;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MonitoredThreadPool extends ThreadPoolExecutor {
    public static final String monitorName = "Thread Pool Monitoring";

    public MonitoredThreadPool(int corePoolSize, int maximumPoolSize, long keepAliveTime, TimeUnit unit, BlockingQueue<Runnable> workQueue, ThreadFactory threadFactory, RejectedExecutionHandler handler) {
        super(corePoolSize, maximumPoolSize, keepAliveTime, unit, workQueue, threadFactory, handler);
    }

    @Override
    public void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
    }

    @Override
    public void afterExecute(Runnable r, Throwable t) {
        // Runs after every task, so a full queue is reported on each task completion.
        super.afterExecute(r, t);
        // Monitor after task completion
        reportQueueUsage("Task Completion");
    }

    @Override
    public void terminated() {
        super.terminated();
        // Monitor thread pool termination
        reportQueueUsage("Thread Pool Termination");
    }

    /**
     * Capacity is taken as remaining plus queued. For example, 128
     * queued with 0 remaining gives capacity 128 and a report. A queue with no capacity, such as a
     * synchronous hand-off queue, has capacity 0, so every call reports for it.
     */
    public final void reportQueueUsage(String event) {
        BlockingQueue<Runnable> queue = getQueue();
        int queueCapacity = queue.remainingCapacity() + queue.size();
        int size = queue.size();
        if (size >= queueCapacity) {
            AgentEventManager.reportCodeEvent("thread pool size max", "size = " + size + " queueCapacity = " + queueCapacity, "", "");
        }
    }
}
