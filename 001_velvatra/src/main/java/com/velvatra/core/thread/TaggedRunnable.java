/*
 * Runnable base whose subclasses also implement work that receives a tag.
 */
package com.velvatra.core.thread;

public abstract class TaggedRunnable implements Runnable {
    public abstract void runTagged(String tag);
}
