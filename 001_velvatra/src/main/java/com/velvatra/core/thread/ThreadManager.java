/*
 * Process-wide holder of the background executors and a main-thread Handler. The constructor
 * builds seven executors up front, and work reaches them through the execute, schedule, post and
 * adapter methods; most of these ignore a null task and swallow rejections. The configure methods
 * and configureAll resize pools from PoolConfig values, clamped by the MAX_ constants. When the
 * network or io queue capacity changes, that pool is rebuilt and its queued tasks are moved over.
 * Pool fields are volatile because such a rebuild swaps them while other threads keep submitting.
 */
package com.velvatra.core.thread;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velvatra.core.config.PoolConfig;
import com.velvatra.core.config.ThreadPoolStrategyConfig;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ThreadManager {
    public static final String TAG = "MCThreadManager";
    
    /**
     * Per-pool defaults: initExecutors builds from them, and the configure methods fall back to
     * them when a PoolConfig value is zero or negative. Priorities use the Java 1 to 10 scale.
     */
    public static final int CORE_MIN_THREADS = 1;
    public static final int CORE_PRIORITY = 4;
    public static final int MEDIATION_MIN_THREADS = 1;
    public static final int MEDIATION_MAX_THREADS = 3;
    public static final int MEDIATION_QUEUE_CAPACITY = 50;
    public static final long MEDIATION_KEEP_ALIVE_SECONDS = 60;
    public static final int MEDIATION_PRIORITY = 4;
    
    public static final int NETWORK_MIN_THREADS = 2;
    public static final int NETWORK_MAX_THREADS = 4;
    public static final int NETWORK_QUEUE_CAPACITY = 100;
    public static final long NETWORK_KEEP_ALIVE_SECONDS = 60;
    public static final int NETWORK_PRIORITY = 4;
    
    public static final int IO_MIN_THREADS = 2;
    public static final int IO_MAX_THREADS = 4;
    public static final int IO_QUEUE_CAPACITY = 100;
    public static final long IO_KEEP_ALIVE_SECONDS = 60;
    public static final int IO_PRIORITY = 4;
    
    public static final int TRACKING_MIN_THREADS = 1;
    public static final int TRACKING_MAX_THREADS = 1;
    public static final int TRACKING_QUEUE_CAPACITY = 500;
    public static final long TRACKING_KEEP_ALIVE_SECONDS = 60;
    public static final int TRACKING_PRIORITY = 2;
    
    public static final int SCHEDULER_MIN_THREADS = 1;
    public static final int SCHEDULER_PRIORITY = 4;
    
    /**
     * Caps on PoolConfig input: core threads at most 10, max threads at most 20, keep-alive at
     * most 300 seconds, queue capacity at most 500.
     */
    public static final int MAX_THREAD_LIMIT = 10;
    public static final int MAX_THREAD_OVERFLOW = 20;
    public static final long MAX_KEEP_ALIVE_SECONDS = 300;
    public static final int MAX_QUEUE_CAPACITY = 500;
    
    /**
     * Volatile so the unlocked null check in getInstance never sees a half-built manager.
     */
    public static volatile ThreadManager manager;
    /**
     * Bound to the main looper, so everything posted through it runs on the main thread.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public volatile ScheduledThreadPoolExecutor coreScheduler;
    public volatile ScheduledThreadPoolExecutor mediationScheduler;
    public volatile ThreadPoolExecutor networkExecutor;
    public volatile ThreadPoolExecutor ioExecutor;
    public volatile ThreadPoolExecutor trackingExecutor;
    public volatile ScheduledThreadPoolExecutor schedulerExecutor;
    public volatile ScheduledExecutorService adapterScheduler;

    /**
     * Double-checked locking: the first null check skips the lock once the instance exists, and
     * the second stops two racing threads from both building one.
     */
    public static ThreadManager getInstance() {
        if (manager == null) {
            synchronized (ThreadManager.class) {
                if (manager == null) {
                    manager = new ThreadManager();
                }
            }
        }
        return manager;
    }

    public ThreadManager() {
        initExecutors();
    }

    public final void initExecutors() {
        coreScheduler = createScheduledPool("core", CORE_MIN_THREADS, CORE_PRIORITY);
        mediationScheduler = createScheduledPool("mediation", MEDIATION_MIN_THREADS, MEDIATION_PRIORITY);
        networkExecutor = createBoundedPool("network", NETWORK_MIN_THREADS, NETWORK_MAX_THREADS, NETWORK_QUEUE_CAPACITY, NETWORK_KEEP_ALIVE_SECONDS, NETWORK_PRIORITY);
        ioExecutor = createBoundedPool("io", IO_MIN_THREADS, IO_MAX_THREADS, IO_QUEUE_CAPACITY, IO_KEEP_ALIVE_SECONDS, IO_PRIORITY);
        // Tracking gets an unbounded queue and no rejection handler; since that queue never fills,
        // the pool never grows past its core size and extra tasks wait in line.
        trackingExecutor = createUnboundedPool("tracking", TRACKING_MIN_THREADS, TRACKING_MAX_THREADS, TRACKING_KEEP_ALIVE_SECONDS, TRACKING_PRIORITY);
        schedulerExecutor = createScheduledPool("scheduler", SCHEDULER_MIN_THREADS, SCHEDULER_PRIORITY);
        // Single thread, so adapter tasks run one at a time in submission order.
        adapterScheduler = Executors.newSingleThreadScheduledExecutor(new PriorityThreadFactory("adapter", Thread.NORM_PRIORITY));
    }

    public final ScheduledThreadPoolExecutor createScheduledPool(String name, int coreSize, int priority) {
        // Core size is forced to at least 1. A scheduled pool keeps a fixed core size and an
        // unbounded queue, so only the core size matters here.
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(Math.max(1, coreSize), new PriorityThreadFactory(name, validatePriority(priority)));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Cancelled tasks leave the queue at once instead of waiting there until their delay
            // runs out. This setter needs API 21 on Android.
            executor.setRemoveOnCancelPolicy(true);
        }
        return executor;
    }

    /**
     * Inputs are clamped: core at least 1, max at least core, keep-alive at least 0, queue at
     * least 1. With core 2, max 4 and queue 100, the first 2 tasks start threads, the next 100
     * wait, up to 2 more threads start after that, and any further task goes to
     * RejectedTaskHandler.
     */
    public final ThreadPoolExecutor createBoundedPool(String name, int core, int max, int queueCapacity, long keepAliveSeconds, int priority) {
        return new ThreadPoolExecutor(Math.max(1, core), Math.max(Math.max(1, core), max), Math.max(0, keepAliveSeconds), TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(Math.max(1, queueCapacity)), new PriorityThreadFactory(name, validatePriority(priority)), new RejectedTaskHandler(name));
    }

    public final ThreadPoolExecutor createUnboundedPool(String name, int core, int max, long keepAliveSeconds, int priority) {
        return new ThreadPoolExecutor(Math.max(1, core), Math.max(Math.max(1, core), max), Math.max(0, keepAliveSeconds), TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>(), new PriorityThreadFactory(name, validatePriority(priority)));
    }

    /**
     * Out-of-range values fall back to normal priority: 0 or 11 give 5, while 4 stays 4.
     */
    public static int validatePriority(int priority) {
        if (priority < Thread.MIN_PRIORITY || priority > Thread.MAX_PRIORITY) {
            return Thread.NORM_PRIORITY;
        }
        return priority;
    }

    public final void configureCore(PoolConfig config) {
        applyScheduledConfig(coreScheduler, config, "core", CORE_PRIORITY);
    }

    public final void configureMediation(PoolConfig config) {
        applyScheduledConfig(mediationScheduler, config, "mediation", MEDIATION_PRIORITY);
    }

    /**
     * A config that is null or has no core threads is ignored. A requested queue of 800 is cut to
     * 500, and 0 means keep the current queue. The pool is tuned in place when the capacity is
     * unchanged, and rebuilt otherwise.
     */
    public final void configureNetwork(PoolConfig config) {
        if (config == null || config.getCoreThreads() <= 0) return;
        int queueCapacity = config.getQueueCapacity() > 0 ? Math.min(MAX_QUEUE_CAPACITY, config.getQueueCapacity()) : 0;
        int currentCapacity = getQueueCapacity(networkExecutor);
        if (queueCapacity <= 0 || queueCapacity == currentCapacity) {
            applyPoolConfigWithKeepAlive(networkExecutor, config, NETWORK_MAX_THREADS, NETWORK_KEEP_ALIVE_SECONDS, "network", NETWORK_PRIORITY);
        } else {
            // The field is swapped before the old pool is shut down, so new submissions go to the
            // new pool, while work already running on the old threads finishes.
            ThreadPoolExecutor old = networkExecutor;
            networkExecutor = recreatePool(old, "network", config, NETWORK_MAX_THREADS, NETWORK_KEEP_ALIVE_SECONDS, queueCapacity, NETWORK_PRIORITY);
            old.shutdown();
        }
    }

    /**
     * Same flow as configureNetwork, applied to the io pool and its defaults.
     */
    public final void configureIo(PoolConfig config) {
        if (config == null || config.getCoreThreads() <= 0) return;
        int queueCapacity = config.getQueueCapacity() > 0 ? Math.min(MAX_QUEUE_CAPACITY, config.getQueueCapacity()) : 0;
        int currentCapacity = getQueueCapacity(ioExecutor);
        if (queueCapacity <= 0 || queueCapacity == currentCapacity) {
            applyPoolConfigWithKeepAlive(ioExecutor, config, IO_MAX_THREADS, IO_KEEP_ALIVE_SECONDS, "io", IO_PRIORITY);
        } else {
            ThreadPoolExecutor old = ioExecutor;
            ioExecutor = recreatePool(old, "io", config, IO_MAX_THREADS, IO_KEEP_ALIVE_SECONDS, queueCapacity, IO_PRIORITY);
            old.shutdown();
        }
    }

    public final void configureTracking(PoolConfig config) {
        // For this pool, raising max adds no threads, because its unbounded queue never fills.
        applyPoolConfig(trackingExecutor, config, TRACKING_MAX_THREADS, "tracking", TRACKING_PRIORITY);
    }

    public final void configureScheduler(PoolConfig config) {
        applyScheduledConfig(schedulerExecutor, config, "scheduler", SCHEDULER_PRIORITY);
    }

    /**
     * Clamps core threads to 1 to 10. The new factory affects only threads created after this
     * call; existing threads keep their priority.
     */
    public final void applyScheduledConfig(ScheduledThreadPoolExecutor executor, PoolConfig config, String name, int defaultPriority) {
        if (config == null || config.getCoreThreads() <= 0) return;
        int coreThreads = Math.min(MAX_THREAD_LIMIT, Math.max(1, config.getCoreThreads()));
        executor.setCorePoolSize(coreThreads);
        int priority = config.getPriority() > 0 ? config.getPriority() : defaultPriority;
        executor.setThreadFactory(new PriorityThreadFactory(name, validatePriority(priority)));
    }

    /**
     * Max example: config max 30 with core 8 gives 20; max 5 with core 8 gives 8; max 0 gives the
     * larger of core and defaultMax.
     */
    public final void applyPoolConfig(ThreadPoolExecutor executor, PoolConfig config, int defaultMax, String name, int defaultPriority) {
        if (config == null || config.getCoreThreads() <= 0) return;
        int coreThreads = Math.min(MAX_THREAD_LIMIT, Math.max(1, config.getCoreThreads()));
        int maxThreads = config.getMaxThreads() > 0
                ? Math.max(coreThreads, Math.min(MAX_THREAD_OVERFLOW, config.getMaxThreads()))
                : Math.max(coreThreads, defaultMax);
        // Core size must never exceed max size, so the update order depends on the direction of change
        if (maxThreads >= executor.getMaximumPoolSize()) {
            // From core 2 and max 4 to core 6 and max 8, max must rise to 8 first; setting core to
            // 6 first would briefly put core above max 4.
            executor.setMaximumPoolSize(maxThreads);
            executor.setCorePoolSize(coreThreads);
        } else {
            executor.setCorePoolSize(coreThreads);
            executor.setMaximumPoolSize(maxThreads);
        }
        int priority = config.getPriority() > 0 ? config.getPriority() : defaultPriority;
        executor.setThreadFactory(new PriorityThreadFactory(name, validatePriority(priority)));
    }

    /**
     * Same rules as applyPoolConfig, plus keep-alive: 0 or less uses the default, and 900 is cut
     * to 300.
     */
    public final void applyPoolConfigWithKeepAlive(ThreadPoolExecutor executor, PoolConfig config, int defaultMax, long defaultKeepAlive, String name, int defaultPriority) {
        if (config == null || config.getCoreThreads() <= 0) return;
        int coreThreads = Math.min(MAX_THREAD_LIMIT, Math.max(1, config.getCoreThreads()));
        int maxThreads = config.getMaxThreads() > 0
                ? Math.max(coreThreads, Math.min(MAX_THREAD_OVERFLOW, config.getMaxThreads()))
                : Math.max(coreThreads, defaultMax);
        long keepAlive = config.getKeepAliveSeconds() > 0
                ? Math.min(MAX_KEEP_ALIVE_SECONDS, config.getKeepAliveSeconds())
                : defaultKeepAlive;
        // Core size must never exceed max size, so the update order depends on the direction of change
        if (maxThreads >= executor.getMaximumPoolSize()) {
            executor.setMaximumPoolSize(maxThreads);
            executor.setCorePoolSize(coreThreads);
        } else {
            executor.setCorePoolSize(coreThreads);
            executor.setMaximumPoolSize(maxThreads);
        }
        // Keep-alive applies only to threads above the core size, so lowering it makes idle extra
        // threads exit sooner.
        executor.setKeepAliveTime(Math.max(0, keepAlive), TimeUnit.SECONDS);
        int priority = config.getPriority() > 0 ? config.getPriority() : defaultPriority;
        executor.setThreadFactory(new PriorityThreadFactory(name, validatePriority(priority)));
    }

    public final int getQueueCapacity(ThreadPoolExecutor executor) {
        // Remaining room plus current size gives the queue's total capacity: 70 free plus 30
        // queued gives 100. For an unbounded LinkedBlockingQueue the sum is Integer.MAX_VALUE.
        return executor.getQueue().remainingCapacity() + executor.getQueue().size();
    }

    // Builds a replacement pool with the new queue capacity and moves the pending tasks into it
    public final ThreadPoolExecutor recreatePool(ThreadPoolExecutor old, String name, PoolConfig config, int defaultMax, long defaultKeepAlive, int queueCapacity, int defaultPriority) {
        // Same clamps as applyPoolConfigWithKeepAlive, so a rebuilt pool matches what an in-place
        // update would have set.
        int coreThreads = Math.min(MAX_THREAD_LIMIT, Math.max(1, config.getCoreThreads()));
        int maxThreads = config.getMaxThreads() > 0
                ? Math.max(coreThreads, Math.min(MAX_THREAD_OVERFLOW, config.getMaxThreads()))
                : Math.max(coreThreads, defaultMax);
        long keepAlive = config.getKeepAliveSeconds() > 0
                ? Math.min(MAX_KEEP_ALIVE_SECONDS, config.getKeepAliveSeconds())
                : defaultKeepAlive;
        int priority = config.getPriority() > 0 ? config.getPriority() : defaultPriority;
        int oldCapacity = getQueueCapacity(old);
        ThreadPoolExecutor newPool = createBoundedPool(name, coreThreads, maxThreads, queueCapacity, keepAlive, priority);
        ArrayList<Runnable> pending = new ArrayList<>();
        // Only queued tasks move; tasks already running stay on the old threads until they finish.
        old.getQueue().drainTo(pending);
        for (Runnable task : pending) {
            // The new pool starts with no threads. With core 2, max 4, queue 20 and 50 pending
            // tasks, 2 start threads, 20 wait, 2 more threads start, and the other 26 go to the
            // rejection handler; anything thrown is dropped.
            try { newPool.execute(task); } catch (Throwable ignore) {}
        }
        return newPool;
    }

    public final boolean currentThreadNameStartsWith(String prefix) {
        return Thread.currentThread().getName().startsWith(prefix);
    }

    /**
     * A null task is ignored, and anything thrown by submission, such as a rejection after
     * shutdown, is swallowed, so the task is dropped without notice. The other execute methods
     * follow the same rule.
     */
    public void executeCore(Runnable runnable) {
        if (runnable == null) return;
        try {
            // On a scheduled pool, execute queues the task with zero delay.
            coreScheduler.execute(runnable);
        } catch (Throwable ignore) {}
    }

    public void executeMediation(Runnable runnable) {
        if (runnable == null) return;
        try {
            mediationScheduler.execute(runnable);
        } catch (Throwable ignore) {}
    }

    public void executeNetwork(Runnable runnable) {
        if (runnable == null) return;
        try {
            networkExecutor.execute(runnable);
        } catch (Throwable ignore) {}
    }

    public void executeIo(Runnable runnable) {
        if (runnable == null) return;
        try {
            ioExecutor.execute(runnable);
        } catch (Throwable ignore) {}
    }

    public void executeTracking(Runnable runnable) {
        if (runnable == null) return;
        try {
            trackingExecutor.execute(runnable);
        } catch (Throwable ignore) {}
    }

    public void postToMain(Runnable runnable) {
        if (runnable == null) return;
        // The boolean result of post is not checked, so a failed post goes unnoticed.
        mainHandler.post(runnable);
    }

    public void postToMainDelayed(Runnable runnable, long delayMillis) {
        if (runnable == null) return;
        // A negative delay is raised to 0, so it posts at once.
        mainHandler.postDelayed(runnable, Math.max(0, delayMillis));
    }

    public void removeFromMain(Runnable runnable) {
        if (runnable == null) return;
        // Removes only pending posts of this same Runnable instance; an equal-looking new lambda
        // does not match.
        mainHandler.removeCallbacks(runnable);
    }

    /**
     * Only main-thread callers are moved to the io pool. Any other thread runs the task inline and
     * blocks until it ends, and exceptions from the task reach the caller.
     */
    public void executeBackground(Runnable runnable) {
        if (runnable == null) return;
        if (isMainThread()) {
            try {
                ioExecutor.execute(runnable);
            } catch (Throwable ignore) {}
        } else {
            runnable.run();
        }
    }

    /**
     * Returns null for a null task or a rejected one. A zero or negative delay runs the task as
     * soon as a thread is free.
     */
    public ScheduledFuture<?> scheduleScheduler(Runnable runnable, long delayMillis) {
        if (runnable == null) return null;
        try {
            return schedulerExecutor.schedule(runnable, delayMillis, TimeUnit.MILLISECONDS);
        } catch (Throwable ignore) {
            return null;
        }
    }

    public ScheduledFuture<?> scheduleMediation(Runnable runnable, long delayMillis) {
        if (runnable == null) return null;
        try {
            return mediationScheduler.schedule(runnable, delayMillis, TimeUnit.MILLISECONDS);
        } catch (Throwable ignore) {
            return null;
        }
    }

    /**
     * Fixed rate: with delay 0 and period 1000, runs start at 0, 1000, 2000 ms. A slow run delays
     * the next one rather than overlapping it, and a run that throws stops the series. A period of
     * 0 or less is rejected, so this returns null.
     */
    public ScheduledFuture<?> scheduleRepeating(Runnable runnable, long initialDelay, long period) {
        if (runnable == null) return null;
        try {
            return schedulerExecutor.scheduleAtFixedRate(runnable, initialDelay, period, TimeUnit.MILLISECONDS);
        } catch (Throwable ignore) {
            return null;
        }
    }

    public void cancelScheduled(ScheduledFuture<?> future) {
        if (future != null && !future.isCancelled()) {
            // Passing false lets a run already in progress finish; only future runs are stopped.
            future.cancel(false);
        }
    }

    public void scheduleOnAdapter(Runnable runnable) {
        // Forces queueing, even when called from the adapter thread itself.
        runOnAdapter(runnable, true);
    }
    public void runOnAdapter(Runnable runnable, boolean forceSchedule) {
        if (runnable == null) return;
        // On a thread whose name starts with adapter, the task runs inline instead of being queued
        // behind the current task.
        if (!forceSchedule && Thread.currentThread().getName().startsWith("adapter")) {
            runnable.run();
        } else {
            // No try block here, so a rejection reaches the caller.
            adapterScheduler.execute(runnable);
        }
    }

    public boolean isMediationThread() {
        // Matches by thread name prefix only, so any thread given that name counts.
        return Thread.currentThread().getName().startsWith("velvatra-mediation-");
    }

    public ScheduledFuture<?> scheduleOnAdapter(Runnable runnable, long delayMillis) {
        return adapterScheduler.schedule(runnable, delayMillis, TimeUnit.MILLISECONDS);
    }

    public boolean isMainThread() {
        // myLooper is null on threads without a looper, so those report false.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public ExecutorService getIoExecutor() {
        // A reference taken before configureIo rebuilds the pool still points at the old one,
        // which rejects new tasks once it is shut down.
        return ioExecutor;
    }

    /**
     * Holds the instance lock so two calls cannot interleave their updates. Each pool whose
     * PoolConfig is null or has no core threads is left as it is.
     */
    public synchronized void configureAll(ThreadPoolStrategyConfig config) {
        if (config == null) return;
        PoolConfig core = config.getCoreConfig();
        applyScheduledConfig(coreScheduler, core, "core", CORE_PRIORITY);
        PoolConfig mediation = config.getMediationConfig();
        applyScheduledConfig(mediationScheduler, mediation, "mediation", MEDIATION_PRIORITY);
        PoolConfig network = config.getNetworkConfig();
        configureNetwork(network);
        PoolConfig io = config.getIoConfig();
        configureIo(io);
        PoolConfig tracking = config.getTrackingConfig();
        configureTracking(tracking);
        PoolConfig scheduler = config.getSchedulerConfig();
        applyScheduledConfig(schedulerExecutor, scheduler, "scheduler", SCHEDULER_PRIORITY);
    }

    public void shutdownAll() {
        try {
            // shutdown lets queued tasks run. After it, execute calls are dropped and schedule
            // calls return null, except the adapter methods, which throw on rejection.
            coreScheduler.shutdown();
            mediationScheduler.shutdown();
            networkExecutor.shutdown();
            ioExecutor.shutdown();
            trackingExecutor.shutdown();
            schedulerExecutor.shutdown();
            adapterScheduler.shutdown();
        } catch (Throwable ignore) {}
    }

    public final void ignoreError(String thread, Throwable error) {
    }

    public static void appendPoolStats(StringBuilder sb, String name, ThreadPoolExecutor p) {
        int max = p.getMaximumPoolSize();
        // Scheduled pools report Integer.MAX_VALUE as max, which prints as INF.
        String maxStr = (max == Integer.MAX_VALUE) ? "INF" : String.valueOf(max);
        Integer core = p.getCorePoolSize();
        Integer queue = p.getQueue().size();
        Integer active = p.getActiveCount();
        Integer priority = getPoolPriority(p);
        // Fixed-width columns that line up under the header in dumpThreadStats, for example
        // "network         2    4     0      1    4". The numbers come from separate reads, so
        // they form no single snapshot.
        String line = String.format("%-12s %4d %4s %5d %6d %4d", name, core, maxStr, queue, active, priority);
        sb.append(line).append('\n');
    }

    public static int getPoolPriority(ThreadPoolExecutor executor) {
        if (executor != null && executor.getThreadFactory() instanceof PriorityThreadFactory) {
            PriorityThreadFactory factory = (PriorityThreadFactory) executor.getThreadFactory();
            return factory.getPriority();
        }
        // -1 marks a null executor or a factory other than PriorityThreadFactory.
        return -1;
    }

    public final void dumpThreadStats() {
        try {
            ThreadGroup root = Thread.currentThread().getThreadGroup();
            // Climbs to the root group so the count covers threads in every group, not just the
            // caller's.
            while (root.getParent() != null) {
                root = root.getParent();
            }
            // activeCount gives an estimate that can change while it is being read.
            int total = root.activeCount();
            StringBuilder sb = new StringBuilder();
            sb.append("Threads: ").append(total).append('\n');
            String header = String.format("%-12s %4s %4s %5s %6s %4s", "Pool", "Core", "Max", "Queue", "Active", "Pri");
            sb.append(header).append('\n');
            sb.append("-----------------------------------------------").append('\n');
            // The adapter executor is not listed, because its field is not typed as a
            // ThreadPoolExecutor.
            appendPoolStats(sb, "core", coreScheduler);
            appendPoolStats(sb, "mediation", mediationScheduler);
            appendPoolStats(sb, "network", networkExecutor);
            appendPoolStats(sb, "io", ioExecutor);
            appendPoolStats(sb, "tracking", trackingExecutor);
            appendPoolStats(sb, "scheduler", schedulerExecutor);
            // Logged at warn level; anything thrown while building the report is swallowed.
            Log.w("velvatra_ThreadPool", sb.toString());
        } catch (Throwable ignore) {}
    }
}
