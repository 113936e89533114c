/*
 * Base for pool tasks that carry a name, priority and timeout: run renames the current thread,
 * then calls runTask between the listener's start and end callbacks.
 */
package com.velvatra.core.thread;

public abstract class NamedTask implements Runnable{
    public boolean enabled = true;
    public TaskListener listener;
    public int priority = PRIORITY_LOW;// 优先级
    public long timeoutMs = 0;// 超时时间
    public String name = "velvatra_default_thread";// 任务名称

    /** 如果没有特殊需求 不建议复写此方法 */
    @Override
    public void run() {
        // The name is not restored afterwards, so a reused pool thread keeps it until its next
        // task renames it.
        Thread.currentThread().setName(name);
        if (null != listener) {
            listener.onTaskStart(this);
        }
        runTask();// 执行任务
        // Skipped when runTask throws, since nothing here catches the exception.
        if (null != listener) {
            listener.onTaskEnd(this);
        }
    }

    // 状态回调，默认不处理
    public void onStatus(String state){
    }
    public void setName(String name) {
        this.name = name;
    }
    // 需要执行的任务
    public abstract void runTask();

    public  final static int PRIORITY_LOW = 1;
    public  final static int PRIORITY_NORMAL = 2;
    public  final static int PRIORITY_HIGH = 3;

    public String getName() {
        return name;
    }

    public void setTimeoutMs(long timeoutMs) {
        this.timeoutMs = timeoutMs;
    }
    public long getTimeoutMs() {
        return timeoutMs;
    }
    public void setListener(TaskListener executor) {
        this.listener = executor;
    }
}
