/*
 * Buffers report items of a subclass-defined kind in pending and hands them to sendBatch, either
 * all at once or in chunks of the strategy's tkMaxAmount. enqueue, flush and the scheduled
 * flushRunnable all run under this object's monitor, so a timed flush on the scheduler thread
 * cannot interleave with a caller's enqueue. A timer is armed when the first item arrives in an
 * empty buffer and is cancelled whenever the buffer drains.
 */
package com.velvatra.core.cache2;

import android.content.Context;

import com.velvatra.core.load.SdkManager;
import com.velvatra.core.strategy.AppStrategyManager;
import com.velvatra.core.strategy.RemoteConfig;
import com.velvatra.core.thread.ThreadManager;
import com.velvatra.core.tracking.ReportBase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;

public abstract class BatchBuffer<T extends ReportBase> {
    
    public final String tag = getClass().getSimpleName();
    public Context context;
    public String unitId;

    public BatchBuffer(Context context) {
        // Holding the application context keeps the buffer from retaining an Activity.
        this.context = context.getApplicationContext();
        // App id used as the key for every strategy lookup in this buffer.
        this.unitId = SdkManager.getInstance().getAppId();
    }

    public synchronized void enqueue(T item, boolean flushNow) {
        if (flushNow) {
            // With flushNow the strategy is not read, and everything buffered, including this
            // item, is sent.
            pending.add(item);
            flush(true);
            return;
        }
        RemoteConfig cfg = AppStrategyManager.getInstance(context).getAppStrategyByAppId(unitId);
        boolean immediate = false;
        // Only the first item of a new batch arms the timer; later items wait for the timer or the
        // count limit. When tkInterval is 0 or less, that first item is sent on its own right
        // away.
        if (this.pending.isEmpty() ) {
            if (cfg.getTkInterval() > 0) {
                cancelScheduledFlush();
                this.flushTask = ThreadManager.getInstance().scheduleScheduler(this.flushRunnable, cfg.getTkInterval());
            } else {
                immediate = true;
            }
        }
        pending.add(item);
        flush(immediate);
    }

    public ArrayList<T> pending = new ArrayList<>();

    public abstract void sendBatch(List<T> buffer);

    // flushAll 为 true 时发送全部；否则达到 tkMaxAmount 时才发送一批
    public final synchronized void flush(boolean flushAll) {
        if (flushAll) {
            // sendBatch gets its own list, so clearing pending afterwards does not empty what was
            // sent.
            List<T> batch = new ArrayList<>();
            batch.addAll(pending);
            if (batch.size() > 0) {
                sendBatch(batch);
            }
            pending.clear();
        } else {
            RemoteConfig cfg = AppStrategyManager.getInstance(context).getAppStrategyByAppId(unitId);
            List<T> batch = new ArrayList<>();
            // Example with tkMaxAmount 3 and pending [a, b, c]: i runs 2, 1, 0, so batch becomes
            // [c, b, a] and pending is empty. Removing from the highest index down keeps the lower
            // indices valid.
            if (pending.size() >= cfg.getTkMaxAmount()) {
                for (int i = cfg.getTkMaxAmount()-1; i >=0 ; i--) {
                    batch.add(pending.get(i));
                    pending.remove(i);
                }
                if (batch.size() > 0) {
                    sendBatch(batch);
                }
            }
        }
        // A count-triggered flush that empties the buffer also stops the timer, so the next
        // enqueue onto the empty list arms a new one.
        if (this.pending.isEmpty()) {
            cancelScheduledFlush();
        }
    }

    public volatile ScheduledFuture<?> flushTask;

    public Runnable flushRunnable = new Runnable() {
        @Override
        public void run() {
            flush(true);
        }
    };

    public final void cancelScheduledFlush() {
        if (flushTask != null && !flushTask.isCancelled()) {
            // Passing false lets a flush that is already running finish.
            flushTask.cancel(false); // 取消任务
            flushTask = null;        // 释放资源
        }
    }
}
