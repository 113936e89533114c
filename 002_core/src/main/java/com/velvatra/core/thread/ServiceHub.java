/*
 * Owns the SDK's shared thread pools and routes work to them: single-thread scheduled pools for
 * core, mediation, scheduler, adapter and monitor probes, bounded-queue pools for network and io,
 * a growing-queue pool for tracking, plus a main-thread Handler. Most submit methods wrap the
 * Runnable in TrackedTask, which reports it to TaskScheduler2, and hand submission failures to
 * onError instead of throwing. The constructor builds every pool through initPools; applyConfigs
 * later resizes pools in place or, for network and io when the queue capacity changes, builds a
 * replacement, swaps the volatile field and moves the waiting tasks across. getPoolStats and
 * dumpStats read the six main pools.
 */
package com.velvatra.core.thread;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.velvatra.core.config.PoolConfig;
import com.velvatra.core.anr.ThreadPoolConfig;
import com.velvatra.core.metrics.BidDetail;
import com.velvatra.core.metrics.TaskScheduler2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ServiceHub {
    public static final String TAG = "MCThreadManager";
    /**
     * Set once by getInstance with double-checked locking; volatile so a thread that sees it
     * non-null also sees the pools built in the constructor.
     */
    public static volatile ServiceHub instance;

    // ==================== 线程池大小 ====================
    public static final int CORE_THREADS = 1;         // velvatra-core 固定1线程
    public static final int CORE_PRIORITY = 4;        // velvatra-core 线程优先级 (1-10, 默认=5)
    public static final int MEDIATION_THREADS = 1;    // velvatra-mediation 固定1线程
    public static final int MEDIATION_PRIORITY = 3;   // mediation 线程优先级 (1-10, 默认=5)
    public static final int DEFAULT_QUEUE_CAPACITY = 50;
    public static final long DEFAULT_KEEP_ALIVE_SEC = 60L;
    public static final int DEFAULT_PRIORITY = 4;

    public static final int NETWORK_MIN_THREADS = 2;  // velvatra-network 核心线程
    public static final int NETWORK_MAX_THREADS = 4;  // velvatra-network 最大线程
    public static final int NETWORK_QUEUE_CAPACITY = 100;  // velvatra-network 等待队列容量
    public static final long NETWORK_KEEP_ALIVE_SEC = 60L; // velvatra-network 空闲线程保活时间（秒）
    public static final int NETWORK_PRIORITY = 4;     // velvatra-network 优先级 (1-10, 默认=5)

    public static final int IO_MIN_THREADS = 2;       // velvatra-io 核心线程
    public static final int IO_MAX_THREADS = 4;       // velvatra-io 最大线程
    public static final int IO_QUEUE_CAPACITY = 100;  // velvatra-io 等待队列容量
    public static final long IO_KEEP_ALIVE_SEC = 60L; // velvatra-io 空闲线程保活时间（秒）
    public static final int IO_PRIORITY = 4;          // velvatra-io 优先级 (1-10, 默认=5)

    public static final int TRACKING_THREADS = 1;     // velvatra-tracking 固定1线程
    public static final int TRACKING_MAX_THREADS = 1;
    public static final int TRACKING_QUEUE_CAPACITY = 500;
    public static final long TRACKING_KEEP_ALIVE_SEC = 60L;
    public static final int TRACKING_PRIORITY = 2;    // velvatra-tracking 优先级 (1-10, 默认=5)

    public static final int SCHEDULER_THREADS = 1;    // velvatra-scheduler 固定1线程
    public static final int SCHEDULER_PRIORITY = 4;   // velvatra-scheduler 优先级 (1-10, 默认=5)

    // ==================== 配置安全边界 ====================
    public static final int MAX_CONFIG_THREADS = 10;    // 配置允许的最大核心线程
    public static final int MAX_EXPANDED_THREADS = 20;   // 配置扩展后的最大线程上限
    public static final long MAX_KEEP_ALIVE_SEC = 300L;  // 最大保活时间（5分钟）
    public static final int MAX_QUEUE_SIZE = 500;        // 最大队列容量

    /**
     * Executor fields are volatile because configureNetwork and configureIo can replace the
     * network and io pools while other threads submit; a reference read before a swap still points
     * at the old, shut-down pool, so callers should read the field each time.
     */
    public volatile ScheduledThreadPoolExecutor coreExecutor;
    public volatile ScheduledThreadPoolExecutor mediationExecutor;
    public volatile ThreadPoolExecutor networkExecutor;
    public volatile ThreadPoolExecutor ioExecutor;
    public volatile ThreadPoolExecutor trackingExecutor;
    public volatile ScheduledThreadPoolExecutor schedulerExecutor; // scheduler 保留延迟能力
    public volatile ScheduledExecutorService adapterExecutor;
    public volatile ScheduledThreadPoolExecutor monitorProbeExecutor;
    public volatile ThreadPoolExecutor monitorResourceExecutor;
    /**
     * Bound to the main Looper when the hub is built, so posted work runs on the UI thread
     * whichever thread created the hub.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    // ==================== 线程池优先级 ====================
    public static int poolPriority(ThreadPoolExecutor pool) {
        // Returns -1 for a null pool or a factory that is not a PriorityThreadFactory.
        ThreadFactory tf = pool != null ? pool.getThreadFactory() : null;
        if (tf instanceof PriorityThreadFactory) {
            return ((PriorityThreadFactory) tf).getPriority();
        }
        return -1;
    }

    public static ServiceHub getInstance() {
        if (instance == null) {
            synchronized (ServiceHub.class) {
                if (instance == null) {
                    instance = new ServiceHub();
                }
            }
        }
        return instance;
    }

    public ServiceHub() {
        initPools();
    }

    /**
     * Called from the constructor, so all nine executors exist before getInstance returns the hub.
     */
    public final void initPools() {
        coreExecutor = createScheduledPool("core", CORE_THREADS, CORE_PRIORITY);
        mediationExecutor = createScheduledPool("mediation", MEDIATION_THREADS, MEDIATION_PRIORITY);

        // network 和 io 使用有界等待队列
        networkExecutor = createPool("network", NETWORK_MIN_THREADS, NETWORK_MAX_THREADS, NETWORK_QUEUE_CAPACITY, NETWORK_KEEP_ALIVE_SEC, NETWORK_PRIORITY);
        ioExecutor = createPool("io", IO_MIN_THREADS, IO_MAX_THREADS, IO_QUEUE_CAPACITY, IO_KEEP_ALIVE_SEC, IO_PRIORITY);

        // tracking 使用可增长等待缓冲，保证突发 tracking 不丢
        trackingExecutor = createUnboundedPool("tracking", TRACKING_THREADS, TRACKING_MAX_THREADS, TRACKING_KEEP_ALIVE_SEC, TRACKING_PRIORITY);

        schedulerExecutor = createScheduledPool("scheduler", SCHEDULER_THREADS, SCHEDULER_PRIORITY);
        // Built outside createScheduledPool, so applyConfigs, getPoolStats and dumpStats never
        // touch this executor.
        adapterExecutor = Executors.newSingleThreadScheduledExecutor(
                new PriorityThreadFactory("adapter", 5)); // NORM_PRIORITY

        // 监控使用独立线程池，与 adapter 隔离
        monitorProbeExecutor = createScheduledPool("monitor-probe", 1, 4);
        // One thread and a one-slot queue: at most one resource task runs and one waits, and a
        // third concurrent submit throws RejectedExecutionException, which postMonitorResource
        // turns into false.
        monitorResourceExecutor = new ThreadPoolExecutor(
                1,
                1,
                0L,
                TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<>(1),
                new PriorityThreadFactory("monitor-resource", 4),
                new ThreadPoolExecutor.AbortPolicy()
        );
    }

    public final ScheduledThreadPoolExecutor createScheduledPool(String name, int coreSize, int priority) {
        // A coreSize below 1 is raised to 1, and an out-of-range priority becomes NORM_PRIORITY
        // through clampPriority.
        ScheduledThreadPoolExecutor pool = new ScheduledThreadPoolExecutor(
                Math.max(1, coreSize),
                new PriorityThreadFactory(name, clampPriority(priority))
        );
        // setRemoveOnCancelPolicy needs API 21; with it a cancelled delayed task leaves the work
        // queue at once, without it the task stays queued until its delay runs out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            pool.setRemoveOnCancelPolicy(true);
        }
        return pool;
    }

    /** 创建有界等待缓冲线程池（network / io） */
    public final ThreadPoolExecutor createPool(String name, int corePoolSize, int maxThreads, int queueSize, long keepAliveSec, int priority) {
        // Threads above core start only once the queue is full, and later overflow goes to
        // RejectedTaskHandler. Example with the network defaults: 2 threads, then 100 queued
        // tasks, then up to 4 threads. A max below core is raised to core.
        return new ThreadPoolExecutor(
                Math.max(1, corePoolSize),
                Math.max(Math.max(1, corePoolSize), maxThreads),
                Math.max(0L, keepAliveSec),
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(Math.max(1, queueSize)),
                new PriorityThreadFactory(name, clampPriority(priority)),
                new RejectedTaskHandler(name)
        );
    }

    /** 创建可增长等待缓冲池（tracking，防丢优先） */
    public final ThreadPoolExecutor createUnboundedPool(String name, int corePoolSize, int maxThreads, long keepAliveSec, int priority) {
        // The queue has no bound and never fills, so this pool runs only its core threads and
        // maxThreads adds none; with no handler given, the default AbortPolicy refuses work once
        // the pool is shut down.
        return new ThreadPoolExecutor(
                Math.max(1, corePoolSize),
                Math.max(Math.max(1, corePoolSize), maxThreads),
                Math.max(0L, keepAliveSec),
                TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(),
                new PriorityThreadFactory(name, clampPriority(priority))
        );
    }

    // ==================== 线程优先级安全限制 ====================
    public static int clampPriority(int priority) {
        // Values outside 1..10 fall back to 5 rather than the nearest bound: both 0 and 12 give 5.
        if (priority < Thread.MIN_PRIORITY || priority > Thread.MAX_PRIORITY) {
            return Thread.NORM_PRIORITY;
        }
        return priority;
    }

    // ==================== 配置应用 ====================

    public final void applyScheduledConfig(ScheduledThreadPoolExecutor executor, PoolConfig config, String name, int defaultPriority) {
        // A null config or a core count of 0 or less leaves the pool as it is, so a config only
        // changes the pools it sets.
        if (config == null || config.getCoreThreads() <= 0) {
            return;
        }
        // Core count is held to 1..10, e.g. 15 becomes 10; only the core size changes, since a
        // scheduled pool keeps its maximum at Integer.MAX_VALUE.
        int coreSize = Math.min(MAX_CONFIG_THREADS, Math.max(1, config.getCoreThreads()));
        executor.setCorePoolSize(coreSize);

        int priority = config.getPriority() > 0 ? config.getPriority() : defaultPriority;
        // A new factory only affects threads started later; threads already alive keep their old
        // name and priority.
        executor.setThreadFactory(new PriorityThreadFactory(name, clampPriority(priority)));
    }

    /** 应用配置到有界等待池（网络/IO） */
    public final void applyPoolConfig(ThreadPoolExecutor executor, PoolConfig config, int defaultMaxThreads,
                                 long defaultKeepAliveSec, String name, int defaultPriority) {
        if (config == null || config.getCoreThreads() <= 0) {
            return;
        }
        // Worked example: core 15, max 30, keepAlive 600 gives core 10, max 20, keepAlive 300; a
        // max of 0 or less uses max(core, defaultMaxThreads), and a max below core is raised to
        // core.
        int coreSize = Math.min(MAX_CONFIG_THREADS, Math.max(1, config.getCoreThreads()));
        int maxThreads = config.getMaxThreads() > 0
                ? Math.max(coreSize, Math.min(MAX_EXPANDED_THREADS, config.getMaxThreads()))
                : Math.max(coreSize, defaultMaxThreads);
        long keepAliveSec = config.getKeepAliveSeconds() > 0
                ? Math.min(MAX_KEEP_ALIVE_SEC, config.getKeepAliveSeconds()) : defaultKeepAliveSec;

        // 按顺序设置，避免核心线程数大于最大线程数导致异常
        if (maxThreads >= executor.getMaximumPoolSize()) {
            executor.setMaximumPoolSize(maxThreads);
            executor.setCorePoolSize(coreSize);
        } else {
            executor.setCorePoolSize(coreSize);
            executor.setMaximumPoolSize(maxThreads);
        }
        // Only threads above core time out, because core threads do not time out by default.
        executor.setKeepAliveTime(Math.max(0L, keepAliveSec), TimeUnit.SECONDS);

        int priority = config.getPriority() > 0 ? config.getPriority() : defaultPriority;
        executor.setThreadFactory(new PriorityThreadFactory(name, clampPriority(priority)));
    }

    /** 应用配置但不改 keepAlive（tracking） */
    public final void applyPoolSizeConfig(ThreadPoolExecutor executor, PoolConfig config, int defaultMaxThreads,
                                     String name, int defaultPriority) {
        if (config == null || config.getCoreThreads() <= 0) {
            return;
        }
        // Same clamps and resize order as applyPoolConfig, but the keep-alive time stays as built.
        int coreSize = Math.min(MAX_CONFIG_THREADS, Math.max(1, config.getCoreThreads()));
        int maxThreads = config.getMaxThreads() > 0
                ? Math.max(coreSize, Math.min(MAX_EXPANDED_THREADS, config.getMaxThreads()))
                : Math.max(coreSize, defaultMaxThreads);
        if (maxThreads >= executor.getMaximumPoolSize()) {
            executor.setMaximumPoolSize(maxThreads);
            executor.setCorePoolSize(coreSize);
        } else {
            executor.setCorePoolSize(coreSize);
            executor.setMaximumPoolSize(maxThreads);
        }
        int priority = config.getPriority() > 0 ? config.getPriority() : defaultPriority;
        executor.setThreadFactory(new PriorityThreadFactory(name, clampPriority(priority)));
    }

    public final void configureCore(PoolConfig config) {
        applyScheduledConfig(coreExecutor, config, "core", CORE_PRIORITY);
    }

    public final void configureMediation(PoolConfig config) {
        applyScheduledConfig(mediationExecutor, config, "mediation", MEDIATION_PRIORITY);
    }

    public final void configureNetwork(PoolConfig config) {
        if (config == null || config.getCoreThreads() <= 0) {
            return;
        }
        // A capacity counts only when positive and is capped at 500; 0 keeps the current queue. A
        // rebuild happens only when it differs from the current capacity, e.g. 200 against the
        // built 100; otherwise the pool is resized in place.
        int queueSize = config.getQueueCapacity() > 0 ? Math.min(MAX_QUEUE_SIZE, config.getQueueCapacity()) : 0;
        if (queueSize > 0 && queueSize != queuedTaskCount(networkExecutor)) {
            ThreadPoolExecutor newExecutor = rebuildPool(networkExecutor, "network", config,
                    NETWORK_MAX_THREADS, NETWORK_KEEP_ALIVE_SEC, queueSize, NETWORK_PRIORITY);
            // The new pool is published before the old one is shut down; shutdown takes no new
            // work but still runs tasks already running or left in the old queue.
            ThreadPoolExecutor old = networkExecutor;
            networkExecutor = newExecutor;
            old.shutdown();
        } else {
            applyPoolConfig(networkExecutor, config, NETWORK_MAX_THREADS, NETWORK_KEEP_ALIVE_SEC, "network", NETWORK_PRIORITY);
        }
    }

    public final void configureIo(PoolConfig config) {
        if (config == null || config.getCoreThreads() <= 0) {
            return;
        }
        int queueSize = config.getQueueCapacity() > 0 ? Math.min(MAX_QUEUE_SIZE, config.getQueueCapacity()) : 0;
        // Same path as configureNetwork, with the io defaults.
        if (queueSize > 0 && queueSize != queuedTaskCount(ioExecutor)) {
            ThreadPoolExecutor newExecutor = rebuildPool(ioExecutor, "io", config,
                    IO_MAX_THREADS, IO_KEEP_ALIVE_SEC, queueSize, IO_PRIORITY);
            ThreadPoolExecutor old = ioExecutor;
            ioExecutor = newExecutor;
            old.shutdown();
        } else {
            applyPoolConfig(ioExecutor, config, IO_MAX_THREADS, IO_KEEP_ALIVE_SEC, "io", IO_PRIORITY);
        }
    }

    public final void configureTracking(PoolConfig config) {
        applyPoolSizeConfig(trackingExecutor, config, TRACKING_THREADS, "tracking", TRACKING_PRIORITY);
    }

    public final void configureScheduler(PoolConfig config) {
        applyScheduledConfig(schedulerExecutor, config, "scheduler", SCHEDULER_PRIORITY);
    }

    public final int queuedTaskCount(ThreadPoolExecutor executor) {
        // Returns the queue's total capacity rather than the number waiting: 30 queued plus 70
        // free gives 100, which is what configureNetwork and configureIo compare a requested
        // capacity against.
        return executor.getQueue().size() + executor.getQueue().remainingCapacity();
    }

    /** 队列容量变化时重建线程池并迁移等待任务 */
    public final ThreadPoolExecutor rebuildPool(ThreadPoolExecutor oldExec, String name,
                                           PoolConfig config, int defaultMaxThreads,
                                           long defaultKeepAliveSec, int queueCapacity, int defaultPriority) {
        // Uses the same clamps as applyPoolConfig because a fresh pool is built here instead of
        // resizing the old one.
        int coreSize = Math.min(MAX_CONFIG_THREADS, Math.max(1, config.getCoreThreads()));
        int maxThreads = config.getMaxThreads() > 0
                ? Math.max(coreSize, Math.min(MAX_EXPANDED_THREADS, config.getMaxThreads()))
                : Math.max(coreSize, defaultMaxThreads);
        long keepAliveSec = config.getKeepAliveSeconds() > 0
                ? Math.min(MAX_KEEP_ALIVE_SEC, config.getKeepAliveSeconds()) : defaultKeepAliveSec;
        int priority = config.getPriority() > 0 ? config.getPriority() : defaultPriority;

        queuedTaskCount(oldExec);
        ThreadPoolExecutor newExec = createPool(name, coreSize, maxThreads, queueCapacity, keepAliveSec, priority);

        ArrayList<Runnable> pending = new ArrayList<>();
        // drainTo moves only waiting tasks; tasks already running stay on the old pool's threads
        // until they finish.
        oldExec.getQueue().drainTo(pending);
        // Resubmission follows normal ThreadPoolExecutor order: with core 2, max 4 and capacity
        // 20, if none finish meanwhile, 100 drained tasks give 2 to new threads, 20 to the queue,
        // 2 to extra threads, and the other 76 go to RejectedTaskHandler; any throw is caught so
        // the loop goes on.
        for (Runnable r : pending) {
            try {
                newExec.execute(r);
            } catch (Throwable e) {
                // resubmit drop，彻底丢弃
            }
        }
        return newExec;
    }

    public final boolean isCurrentThread(String prefix) {
        // Matches by name prefix only, so any thread whose name starts with the prefix counts.
        return Thread.currentThread().getName().startsWith(prefix);
    }

    // ==================== 公开方法 ====================

    public ScheduledFuture<?> scheduleAdapter(Runnable runnable, long delayMs) {
        // The runnable is not wrapped, so adapter work is not reported to TaskScheduler2.
        return adapterExecutor.schedule(runnable, delayMs, TimeUnit.MILLISECONDS);
    }

    public void execute(Runnable runnable, boolean isThird) {
        if (runnable == null) {
            return;
        }
        // 第三方核心请求永远排队，防止阻塞调用方线程（如MAIN）
        if (!isThird && isCurrentThread("adapter")) {
            runnable.run();
        } else {
            adapterExecutor.execute(runnable);
        }
    }

    /** 是否在 mediation 专用线程中 */
    public boolean isMediationThread() {
        return Thread.currentThread().getName().startsWith("velvatra-mediation-");
    }

    public void executeOnAdapter(Runnable runnable) {
        // Always queues, because isThird is true.
        execute(runnable, true);
    }

    /** 执行核心逻辑 */
    public void executeCore(Runnable runnable) {
        if (runnable == null) return;
        try {
            // Submission errors, including rejection after shutdown, are caught and passed to
            // onError, so the caller gets no exception and the task is not run.
            coreExecutor.execute(TrackedTask.wrap("core", runnable));
        } catch (Throwable e) {
            onError("core", e);
        }
    }

    /** 在 core 线程池执行；已包装的任务先切换到 core 跟踪再提交 */
    public void submitToCore(Runnable runnable) {
        if (runnable == null) return;
        // wrap returns an existing TrackedTask unchanged, which would keep its trace under the old
        // pool, so an already wrapped task is reassigned to core here instead.
        if (runnable instanceof TrackedTask) {
            TrackedTask task = (TrackedTask) runnable;
            task.setTraceState("core");
            try {
                coreExecutor.execute(task);
            } catch (Throwable e) {
                onError("core", e);
            }
            return;
        }
        executeCore(runnable);
    }

    /** 执行 mediation 任务 */
    public void executeMediation(Runnable runnable) {
        if (runnable == null) return;
        try {
            // Same pattern as executeCore, on the single mediation thread.
            mediationExecutor.execute(TrackedTask.wrap("mediation", runnable));
        } catch (Throwable e) {
            onError("mediation", e);
        }
    }

    /** 延迟执行 mediation 任务 */
    public ScheduledFuture<?> scheduleMediation(Runnable runnable, long delayMs) {
        if (runnable == null) return null;
        try {
            // The delay also goes to wrap, which registers the trace with TaskScheduler2 through
            // scheduleAfter with that delay; null is returned when scheduling fails.
            return mediationExecutor.schedule(
                    TrackedTask.wrap("mediation", runnable, delayMs),
                    delayMs,
                    TimeUnit.MILLISECONDS
            );
        } catch (Throwable e) {
            onError("mediation", e);
        }
        return null;
    }

    /** 执行网络请求 */
    public void executeNetwork(Runnable runnable) {
        if (runnable == null) return;
        try {
            // When the queue is full and all four threads are busy, RejectedTaskHandler handles
            // the task first; onError only sees what that handler throws.
            networkExecutor.execute(TrackedTask.wrap("network", runnable));
        } catch (Throwable e) {
            onError("network", e);
        }
    }

    /** 执行 IO 操作 */
    public void executeIo(Runnable runnable) {
        if (runnable == null) return;
        try {
            ioExecutor.execute(TrackedTask.wrap("io", runnable));
        } catch (Throwable e) {
            onError("io", e);
        }
    }

    public ExecutorService getIoExecutor() {
        return ioExecutor;
    }

    /** 执行 Tracking */
    public void executeTracking(Runnable runnable) {
        if (runnable == null) return;
        try {
            // The queue grows without limit, so in normal running only shutdown makes this throw.
            trackingExecutor.execute(TrackedTask.wrap("tracking", runnable));
        } catch (Throwable e) {
            onError("tracking", e);
        }
    }

    /** Event store and upload work (track, anr2, 003 event): the tracking pool. */
    public void execute(Runnable runnable) {
        // Same as executeTracking; the two-argument execute is the adapter path.
        executeTracking(runnable);
    }

    /** Delayed event timers: the scheduler pool. */
    public ScheduledFuture<?> schedule(Runnable runnable, long delayMs) {
        return scheduleScheduler(runnable, delayMs);
    }

    /** 在主线程执行 */
    public void postToMain(Runnable runnable) {
        if (runnable == null) return;
        mainHandler.post(runnable);
    }

    /** 在主线程延迟执行 */
    public void postToMainDelayed(Runnable runnable, long delayMs) {
        if (runnable == null) return;
        // Negative delays are posted as 0.
        mainHandler.postDelayed(runnable, Math.max(0L, delayMs));
    }

    /** 从主线程移除任务 */
    public void removeFromMain(Runnable runnable) {
        if (runnable == null) return;
        // Removes every pending post of this same Runnable instance.
        mainHandler.removeCallbacks(runnable);
    }

    /** 如果当前在主线程，在 IO 线程执行，否则在当前线程执行 */
    public void executeIoOrRunNow(Runnable runnable) {
        if (runnable == null) return;
        // On the main thread the task is queued on io like executeIo.
        if (isMainThread()) {
            try {
                ioExecutor.execute(TrackedTask.wrap("io", runnable));
            } catch (Throwable e) {
                onError("io", e);
            }
        } else {
            // 非主线程：直接执行，跟踪到 IO 监控但不占用线程池
            TaskScheduler2.getInstance().submit("io", TrackedTask.class.getSimpleName());
            runnable.run();
        }
    }

    /** 检查是否在主线程 */
    public boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }

    public ScheduledFuture<?> scheduleScheduler(Runnable runnable, long delayMs) {
        if (runnable == null) return null;
        try {
            return schedulerExecutor.schedule(
                    TrackedTask.wrap("scheduler", runnable, delayMs),
                    delayMs,
                    TimeUnit.MILLISECONDS
            );
        } catch (Throwable e) {
            onError("scheduler", e);
        }
        return null;
    }

    public ScheduledFuture<?> scheduleFixedRate(Runnable runnable, long initialDelayMs, long periodMs) {
        if (runnable == null) return null;
        try {
            // One wrapper serves every run, so each period reports through the same trace. A
            // periodMs of 0 or less makes scheduleAtFixedRate throw IllegalArgumentException,
            // caught here to give null; if a run throws, later runs stop.
            return schedulerExecutor.scheduleAtFixedRate(
                    TrackedTask.wrap("scheduler", runnable, initialDelayMs),
                    initialDelayMs,
                    periodMs,
                    TimeUnit.MILLISECONDS
            );
        } catch (Throwable e) {
            onError("scheduler", e);
        }
        return null;
    }

    public void cancelFuture(ScheduledFuture<?> future) {
        if (future != null && !future.isCancelled()) {
            // cancel(false) does not interrupt a run already in progress; it only stops pending
            // and later runs.
            future.cancel(false);
        }
    }

    public ScheduledFuture<?> scheduleMonitor(Runnable runnable, long delayMs) {
        if (runnable == null) return null;
        try {
            // Monitor probes are submitted raw, without TrackedTask; only
            // RejectedExecutionException is caught, so other errors reach the caller.
            return monitorProbeExecutor.schedule(runnable, Math.max(0L, delayMs), TimeUnit.MILLISECONDS);
        } catch (RejectedExecutionException e) {
            // 被拒绝时返回 null
        }
        return null;
    }

    public boolean postMonitorProbe(Runnable runnable) {
        if (runnable == null) return false;
        try {
            // Returns false only on rejection, such as after shutdown; the probe pool's delay
            // queue otherwise takes any number of tasks.
            monitorProbeExecutor.execute(runnable);
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    public boolean postMonitorResource(Runnable runnable) {
        if (runnable == null) return false;
        try {
            monitorResourceExecutor.execute(runnable);
            return true;
        } catch (RejectedExecutionException e) {
            // monitor-resource 队列已满时拒绝新请求
            return false;
        }
    }

    // ==================== 异常监听 ====================

    public final void onError(String poolType, Throwable e) {
    }

    // ==================== 状态观测 ====================

    public List<BidDetail> getPoolStats() {
        TaskScheduler2 ts = TaskScheduler2.getInstance();
        // computeDelayDefault is called with the scheduler clock's current time before the six
        // snapshots are taken.
        ts.computeDelayDefault(ts.clock.now());
        ArrayList<BidDetail> snapshots = new ArrayList<>(6);
        // Network and io pass their queue capacity and the other pools pass -1; adapter and
        // monitor pools are left out.
        snapshots.add(ts.poolStats("core", coreExecutor, -1));
        snapshots.add(ts.poolStats("mediation", mediationExecutor, -1));
        snapshots.add(ts.poolStats("network", networkExecutor, queuedTaskCount(networkExecutor)));
        snapshots.add(ts.poolStats("io", ioExecutor, queuedTaskCount(ioExecutor)));
        snapshots.add(ts.poolStats("tracking", trackingExecutor, -1));
        snapshots.add(ts.poolStats("scheduler", schedulerExecutor, -1));
        return snapshots;
    }

    public final void dumpStats() {
        try {
            ThreadGroup tg = Thread.currentThread().getThreadGroup();
            while (tg.getParent() != null) tg = tg.getParent();
            StringBuilder sb = new StringBuilder();
            sb.append("Threads: ").append(tg.activeCount()).append('\n');
            // Column widths here must match the row format in appendPoolRow for the table to line
            // up.
            sb.append(String.format("%-12s %4s %4s %5s %6s %4s", "Pool", "Core", "Max", "Queue", "Active", "Pri")).append('\n');
            sb.append("-----------------------------------------------").append('\n');
            appendPoolRow(sb, "core", coreExecutor);
            appendPoolRow(sb, "mediation", mediationExecutor);
            appendPoolRow(sb, "network", networkExecutor);
            appendPoolRow(sb, "io", ioExecutor);
            appendPoolRow(sb, "tracking", trackingExecutor);
            appendPoolRow(sb, "scheduler", schedulerExecutor);
            Log.w("velvatra_ThreadPool", sb.toString());
        } catch (Throwable e) {
            // swallow
        }
    }

    public static void appendPoolRow(StringBuilder sb, String name, ThreadPoolExecutor pool) {
        int maxSize = pool.getMaximumPoolSize();
        // Scheduled pools report a maximum of Integer.MAX_VALUE, printed as INF; Pri shows -1 when
        // the factory is not a PriorityThreadFactory.
        String max = maxSize == Integer.MAX_VALUE ? "INF" : String.valueOf(maxSize);
        sb.append(String.format("%-12s %4d %4s %5d %6d %4d",
                name, pool.getCorePoolSize(), max,
                pool.getQueue().size(), pool.getActiveCount(),
                poolPriority(pool))).append('\n');
    }

    // ==================== 动态配置 ====================

    public synchronized void applyConfigs(ThreadPoolConfig config) {
        if (config == null) {
            return;
        }
        // Synchronized so two updates cannot rebuild network or io at once and lose a swap; each
        // step skips a null section, so a missing section leaves only that pool unchanged.
        configureCore(config.getCore());
        configureMediation(config.getMediation());
        configureNetwork(config.getNetwork());
        configureIo(config.getIo());
        configureTracking(config.getTracking());
        configureScheduler(config.getScheduler());
    }

    /** 清理所有线程池资源 */
    public void shutdownAll() {
        try {
            // shutdown refuses new work but lets queued tasks finish; scheduled pools by default
            // still run already-delayed one-shot tasks and drop periodic ones.
            coreExecutor.shutdown();
            mediationExecutor.shutdown();
            networkExecutor.shutdown();
            ioExecutor.shutdown();
            trackingExecutor.shutdown();
            schedulerExecutor.shutdown();
            monitorProbeExecutor.shutdown();
            monitorResourceExecutor.shutdown();
            adapterExecutor.shutdown();
        } catch (Throwable e) {
            // swallow
        }
    }
}
