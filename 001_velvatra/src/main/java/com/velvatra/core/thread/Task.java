/*
 * Base for named units of work: subclasses implement execute, and run wraps it so the running
 * thread takes the task's name and an optional listener hears the start and the end. Of the fields
 * here, run reads only name and listener.
 */
package com.velvatra.core.thread;

public abstract class Task implements Runnable {

    public static final int STATE_QUEUED = 1;
    public static final int STATE_RUNNING = STATE_QUEUED + 1;
    public static final int STATE_FINISHED = STATE_QUEUED + 2;
    public TaskListener listener;
    public int priority = 1;
    public long delayMillis = 0;
    public boolean enabled = true;
    public String name = "velvatra_default_thread";
    public void setDelayMillis(long delayMillis) {
        this.delayMillis = delayMillis;
    }
    public long getDelayMillis() {
        return delayMillis;
    }

    public void setListener(TaskListener l) {
        this.listener = l;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void onNameChanged(String newName) {
    }

    public abstract void execute();

    @Override
    public void run() {
        Thread.currentThread().setName(this.name);
        if (listener != null) {
            listener.onTaskStart(this);
        }
        execute();
        if (listener != null) {
            listener.onTaskEnd(this);
        }
    }
}
