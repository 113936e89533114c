/*
 * Wraps a Runnable so its time in a pool is reported to TaskScheduler2: wrap creates the trace
 * when the task is submitted, run marks it started and then completed, and release marks it
 * rejected. ServiceHub wraps before submitting, and setTraceState moves an existing trace to
 * another pool.
 */
package com.velvatra.core.thread;

import com.velvatra.core.metrics.TaskScheduler2;

/**
 * 包装任务并跟踪其执行状态。
 */
public class TrackedTask implements Runnable {
    public static final int MAX_NAME_LENGTH = 64;

    public final String taskName;
    public final Runnable task;
    public final TaskScheduler2.Task trace;

    public TrackedTask(String taskName, Runnable task, TaskScheduler2.Task trace) {
        this.taskName = taskName;
        this.task = task;
        this.trace = trace;
    }

    /**
     * 包装任务并跟踪状态：taskName 自动取 runnable 类名（lambda 自动压缩为 lambda）。
     *
     * @param poolName 线程池名（core / mediation / network / io / tracking / scheduler）
     * @param runnable 原始任务
     * @return 新的跟踪包装任务
     */
    public static TrackedTask wrap(String poolName, Runnable runnable) {
        return wrap(poolName, runnable, 0L);
    }

    public static TrackedTask wrap(String poolName, Runnable runnable, long delayMs) {
        // An already wrapped task is returned as is, so wrapping twice never makes a second trace
        // and the given pool name and delay are ignored.
        if (runnable instanceof TrackedTask) {
            return (TrackedTask) runnable;
        }
        String name = nameOf(runnable);
        TaskScheduler2.Task trace = TaskScheduler2.getInstance().scheduleAfter(poolName, name, Math.max(0L, delayMs));
        return new TrackedTask(name, runnable, trace);
    }

    public static String nameOf(Runnable runnable) {
        // Anonymous classes have an empty simple name and become "lambda"; a lambda class such as
        // Foo$$Lambda$12 is cut to Foo, and a name starting with $$Lambda is left whole.
        String name = runnable.getClass().getSimpleName();
        if (name.length() == 0) {
            name = "lambda";
        }
        int i = name.indexOf("$$Lambda");
        if (i > 0) {
            name = name.substring(0, i);
        }
        if (name.length() == 0) {
            name = "lambda";
        }
        // 截断过长的类名
        if (name.length() > MAX_NAME_LENGTH) {
            // Longer names keep only their first 64 characters.
            name = name.substring(0, MAX_NAME_LENGTH);
        }
        return name;
    }

    /** 获取任务渲染名（lambda 压缩后的名字） */
    public String getTaskName() {
        return taskName;
    }

    public void release() {
        if (trace != null) {
            trace.reject();
        }
    }

    /** 切换跟踪所属的线程池 */
    public void setTraceState(String poolName) {
        if (trace != null) {
            trace.reassign(poolName);
        }
    }

    @Override
    public void run() {
        if (trace != null) {
            trace.start();
        }
        // complete sits in finally, so a task that throws still closes its trace; the exception
        // still reaches the pool.
        try {
            if (task != null) {
                task.run();
            }
        } finally {
            if (trace != null) {
                trace.complete();
            }
        }
    }
}
