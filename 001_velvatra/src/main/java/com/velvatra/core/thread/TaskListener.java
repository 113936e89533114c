package com.velvatra.core.thread;

/**
 * Both callbacks run on the thread that executes the task.
 */
public interface TaskListener {
    public void onTaskStart(Task task);
    public void onTaskEnd(Task task);
}
