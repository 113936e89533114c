/*
 * Hands out threads from the JDK default thread factory; newThread and createThread behave the
 * same, each asking a fresh default factory for one thread.
 */
package com.velvatra.core.thread;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class DefaultThreadFactory implements ThreadFactory {

    @Override
    public Thread newThread(Runnable r) {
        return Executors.defaultThreadFactory().newThread(r);
    }

    public final Thread createThread(Runnable r) {
        return Executors.defaultThreadFactory().newThread(r);
    }
}
