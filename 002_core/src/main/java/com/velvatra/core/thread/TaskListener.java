/*
 * Callbacks a NamedTask makes on its listener around each runTask call.
 */
package com.velvatra.core.thread;

public interface TaskListener {
    /** 任务开始执行 */
    void onTaskStart(NamedTask task);
    /** 任务执行完毕*/
    void onTaskEnd(NamedTask task);
}
