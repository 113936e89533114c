/*
 * Counts retry attempts and submits one shared retryTask to AdManager with scheduledTime until the
 * count passes retryMaxCount. Each run of the task reports the current count and whether the limit
 * is reached to the listener, then adds one. The enabled flag gates both paths, and stop and start
 * reset the count to zero.
 */
package com.velvatra.core.schedule;

import com.velvatra.core.task.AdManager;
import com.velvatra.core.task.AdRequest;
import com.velvatra.core.util.Logger;

/**
 * 请求重试控制器，使用固定延迟重试并限制最大次数。
 */
public class RetryHandler {

    public int retryCount = 0;

    /**
     * Stays at Integer.MAX_VALUE unless the constructor receives a positive limit, so zero or a
     * negative value leaves no practical cap.
     */
    public int retryMaxCount = Integer.MAX_VALUE;

    public long scheduledTime;

    public Listener listener;

    public boolean enabled = true;

    public RetryHandler(Listener listener, long scheduledTime, int retryMaxCount) {
        this.listener = listener;
        this.scheduledTime = scheduledTime;
        Logger.logInfo("AutoLoad", "Retry Handler scheduledTime : " + scheduledTime + " " +
                "retryMaxCount: " + retryMaxCount);
        if (retryMaxCount > 0) {
            this.retryMaxCount = retryMaxCount;
        }
    }

    public interface Listener {
        void onRetry(int retryAttempt, boolean exhausted);
    }

    public AdRequest retryTask = new AdRequest() {
        @Override
        public void run() {
            if (!enabled) {
                return;
            }
            if (null != listener) {
                listener.onRetry(retryCount, retryCount >= retryMaxCount);
            }
            retryCount++;
        }
    };

    /**
     * 触发重试流程。
     */
    public void retry(boolean oneTime) {
        if (!enabled) {
            retryCount++;
            return;
        }
        // A first call with a zero count adds nothing, since the task's own increment covers it.
        // Example with limit 2: the first retry submits, and the task reports 0 and sets the count
        // to 1. The second retry raises it to 2, and the task reports 2 as exhausted and sets 3. A
        // third retry raises it to 4 and stops.
        if (!oneTime && 0 < retryCount) {
            this.retryCount++;
        }
        cancelTask();

        // 超过重试最大次数,不再重试
        if (retryCount > retryMaxCount) {
            return;
        }
        AdManager.getInstance().schedule(retryTask, scheduledTime, false);
    }

    /**
     * 先执行 {@link #stop()}，再重新启用重试。
     */
    public void start() {
        stop();
        enabled = true;
    }
    /**
     * 停止重试逻辑并清理任务。
     */
    public void stop() {
        // After this, retry() only counts until start() sets enabled back to true.
        enabled =false;
        cancelTask();
        this.retryCount = 0;
    }

    /**
     * 重置控制器，等同于 {@link #stop()}。
     */
    public void reset() {
        stop();
    }

    public int getRetryCount() {
        return this.retryCount;
    }

    /**
     * 取消已经提交的重试任务。
     */
    public final void cancelTask() {
        if (retryTask != null) {
            AdManager.getInstance().cancel(retryTask);
        }
    }
}
