/*
 * Callback pair that a Task calls just before and just after its execute step.
 */
package com.velvatra.core.thread;

public interface TaskListener {
    public void onTaskStart(Runnable task);
    public void onTaskEnd(Runnable task);
}
