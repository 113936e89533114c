package com.velvatra.core.thread;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Each call creates a fresh default factory, so every thread gets a new pool number in its name.
 */
public class DefaultThreadFactory implements ThreadFactory {
    /**
     * Constructs a new {@code Thread}.  Implementations may also initialize
     * priority, name, daemon status, {@code ThreadGroup}, etc.
     *
     * @param r a runnable to be executed by new thread instance
     * @return constructed thread, or {@code null} if the request to
     * create a thread is rejected
     */
    @Override
    public Thread newThread(Runnable r) {
        return Executors.defaultThreadFactory().newThread(r);
    }

    public final Thread createThread(Runnable r) {
        return Executors.defaultThreadFactory().newThread(r);
    }
}
