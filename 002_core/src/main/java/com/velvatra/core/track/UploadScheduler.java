/*
 * Decides when a pending ANR file upload runs, using timers and the main thread's idle time. After
 * enabling, a cold-start timer arms a trigger. Arming posts an ArmTask that waits for the main
 * queue to go idle, with an idle timeout as a fallback, and whichever fires first consumes the
 * trigger. Consuming starts one upload through AnrReporter on the tracking executor. Its callbacks
 * release the running flag and schedule the next wait, or stop the scheduler for the session when
 * there is no file. The flags are shared between the main thread and scheduler threads, so key
 * transitions use compare-and-set to let exactly one caller win.
 */
package com.velvatra.core.track;

import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;

import com.velvatra.core.anr2.AnrReporter;
import com.velvatra.core.thread.ServiceHub;
import com.velvatra.core.util.Logger;
import com.velvatra.core.load.SdkManager;

import java.io.File;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;

public final class UploadScheduler {

    public static final String TAG = "a";

    /**
     * Six minutes; it is also the floor for any wait requested through scheduleNextUpload.
     */
    public static final long MAX_WAIT_MS = 6 * 60 * 1000L;

    /**
     * Two minutes after enabling before the first arm.
     */
    public static final long COLD_START_DELAY_MS = 2 * 60 * 1000L;

    /**
     * Two minutes for the main queue to go idle before the trigger is consumed anyway.
     */
    public static final long IDLE_TIMEOUT_MS = 2 * 60 * 1000L;

    /**
     * Added to the rate-limit wait that AnrReporter reports.
     */
    public static final long RESUME_PADDING_MS = 60 * 1000L;

    public static volatile UploadScheduler instance;
    public static UploadScheduler getInstance() {
        if (instance == null) {
            synchronized (UploadScheduler.class) {
                if (instance == null) instance = new UploadScheduler();
            }
        }
        return instance;
    }

    /**
     * True from a successful enable until stop or the no-file outcome.
     */
    public final AtomicBoolean enabled = new AtomicBoolean(false);

    /**
     * Set by arm and cleared by consume, so one trigger has only one consumer.
     */
    public final AtomicBoolean armed = new AtomicBoolean(false);

    /**
     * True from consume until an upload outcome, so only one upload runs at a time.
     */
    public final AtomicBoolean running = new AtomicBoolean(false);

    public final AtomicBoolean idleArmed = new AtomicBoolean(false);

    /**
     * Set once no ANR file is found and never cleared in this class, so every later enable on this
     * instance is ignored.
     */
    public final AtomicBoolean stopped = new AtomicBoolean(false);

    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Pending timers are kept so they can be cancelled; each timer nulls its own field when it
     * runs.
     */
    public volatile ScheduledFuture<?> coldStartFuture;
    public volatile ScheduledFuture<?> waitFuture;
    public volatile ScheduledFuture<?> idleFuture;
    public volatile MessageQueue.IdleHandler idleHandler;

    /**
     * Passing false routes to stop. A second enable while already enabled does nothing, so the
     * cold-start timer is not restarted.
     */
    public void setSchedulerEnabled(boolean enable) {
        if (!enable) {
            stop();
            return;
        }
        if (stopped.get()) {
            Logger.debug(TAG, "start ignored, stopped for no file in this app session");
            return;
        }
        if (!enabled.compareAndSet(false, true)) {
            Logger.debug(TAG, "start ignored, scheduler already enabled");
            return;
        }
        Logger.info(TAG, "start, coldStartDelayMs=" + COLD_START_DELAY_MS);
        cancelColdStart();
        cancelWaitInterval();
        scheduleColdStart();
    }

    public void stop() {
        // getAndSet makes the cleanup run once. running is left alone, so an upload in flight
        // still finishes, but its follow-up wait is skipped because scheduleNextUpload sees
        // enabled as false.
        if (!enabled.getAndSet(false)) {
            return;
        }
        Logger.info(TAG, "stop");
        armed.set(false);
        cancelColdStart();
        cancelWaitInterval();
        cancelIdleTimeout();
        clearPendingIdle();
    }

    public void scheduleColdStart() {
        coldStartFuture = ServiceHub.getInstance().scheduleScheduler(new Runnable() {
            @Override
            public void run() {
                coldStartFuture = null;
                arm("COLD_START_READY");
            }
        }, COLD_START_DELAY_MS);
    }

    public void scheduleDefaultWait() {
        scheduleNextUpload(MAX_WAIT_MS);
    }

    /**
     * Example: a rate-limit wait of 30000 ms plus 60000 ms padding gives 90000 ms, raised to
     * 360000 ms; a wait of 400000 ms plus padding gives 460000 ms and is kept.
     */
    public void scheduleNextUpload(long delayMs) {
        if (!enabled.get()) {
            return;
        }
        // Never wait less than the default interval.
        long safeDelay = Math.max(delayMs, MAX_WAIT_MS);
        // The old wait is cancelled first, so only one wait timer is pending.
        cancelWaitInterval();
        waitFuture = ServiceHub.getInstance().scheduleScheduler(new Runnable() {
            @Override
            public void run() {
                waitFuture = null;
                arm("WAIT_INTERVAL");
            }
        }, safeDelay);
        Logger.debug(TAG, "schedule next upload, delayMs=" + safeDelay);
    }

    public void arm(String reason) {
        if (!enabled.get()) {
            Logger.debug(TAG, "arm ignored, disabled, reason=" + reason);
            return;
        }
        // When the SDK is not initialized, the arm is retried after the default wait instead of
        // being dropped.
        if (!SdkManager.getInstance().isInitialized()) {
            Logger.debug(TAG, "arm ignored, sdk not ready, reason=" + reason);
            scheduleDefaultWait();
            return;
        }
        if (!SdkManager.getInstance().isInitialized()) {
            Logger.debug(TAG, "arm ignored, sdk not start, reason=" + reason);
            scheduleDefaultWait();
            return;
        }
        // A trigger that arrives during an upload is ignored without rescheduling, because the
        // upload's own outcome schedules the next wait.
        if (running.get()) {
            Logger.debug(TAG, "arm ignored, upload running, reason=" + reason);
            return;
        }

        // compareAndSet lets only one caller arm; the posted ArmTask and the idle timeout then
        // race to consume.
        if (!armed.compareAndSet(false, true)) {
            Logger.debug(TAG, "arm ignored, trigger already armed, reason=" + reason);
            return;
        }

        Logger.debug(TAG, "arm upload trigger, reason=" + reason);
        // ArmTask must run on the main thread, because it adds its idle handler to
        // Looper.myQueue().
        mainHandler.post(new ArmTask(this, reason));


        // Fallback in case the main queue never becomes idle.
        scheduleIdleTimeout(reason);
    }

    /**
     * Posts an ArmTask without the arm checks or an idle timeout; ArmTask still returns early
     * unless the trigger is armed.
     */
    public void postArmTask(String reason) {
        mainHandler.post(new ArmTask(this, reason));
    }


    public void scheduleIdleTimeout(final String reason) {
        // Replaces any earlier timeout, so only the latest arm's deadline is pending.
        cancelIdleTimeout();
        idleFuture = ServiceHub.getInstance().scheduleScheduler(new Runnable() {
            @Override
            public void run() {
                idleFuture = null;
                consume("MAX_IDLE_WAIT_TIMEOUT", reason);
            }
        }, IDLE_TIMEOUT_MS);
    }

    /**
     * Called by the idle handler on the main thread or by the timeout on a scheduler thread; the
     * armed compareAndSet turns the losing call into a no-op.
     */
    public void consume(String source, String reason) {
        if (!armed.compareAndSet(true, false)) {
            Logger.debug(TAG, "consume ignored, trigger already consumed, source=" + source);
            return;
        }
        // The winner cancels the other path: the idle path cancels the timer, and the timeout
        // posts ClearIdleTask to remove the idle handler on the thread where it was added.
        if ("MAIN_QUEUE_IDLE".equals(source)) {
            cancelIdleTimeout();
        } else {
            mainHandler.post(new ClearIdleTask(this));
        }

        if (!enabled.get()) {
            Logger.debug(TAG, "consume ignored, disabled, source=" + source);
            return;
        }

        // If an upload is already running, the trigger is used up without a new wait being
        // scheduled.
        if (!running.compareAndSet(false, true)) {
            Logger.debug(TAG, "consume ignored, upload running, source=" + source);
            return;
        }
        Logger.info(TAG, "consume trigger, source=" + source + ", reason=" + reason);
        try {
            ServiceHub.getInstance().executeTracking(new Runnable() {
                @Override
                public void run() {
                    runUpload();
                }
            });
        } catch (Throwable e) {
            // If the executor rejects the task, running is reset and the default wait tries again
            // later.
            Logger.error(TAG, "submit upload task error", e);
            running.set(false);
            scheduleDefaultWait();
        }
    }

    public void runUpload() {
        // A disable between consume and this point just releases running.
        if (!enabled.get()) {
            running.set(false);
            return;
        }
        // Makes sure only the first outcome of one upload is handled.
        final AtomicBoolean done = new AtomicBoolean(false);
        try {
            // Each final callback and the catch below claim done first, so a second outcome, or a
            // throw after one, changes nothing.
            new AnrReporter().reportAnr(new AnrReporter.Callback() {
                @Override
                public void onNoFile() {
                    // No file ends scheduling for the session: stopped blocks later enables and no
                    // wait is scheduled.
                    if (!done.compareAndSet(false, true)) return;
                    Logger.info(TAG, "upload stop, no anr file");
                    stopped.set(true);
                    enabled.set(false);
                    running.set(false);
                }

                @Override
                public void onFreqLimitReached(long waitMs) {
                    if (!done.compareAndSet(false, true)) {
                        return;
                    }
                    Logger.info(TAG, "upload skip, anr freq limit reached, resumeAfterMs=" + waitMs);
                    running.set(false);
                    // Example: waitMs of 600000 gives 660000 ms, which is above the floor, so that
                    // delay is used.
                    scheduleNextUpload(waitMs + RESUME_PADDING_MS);
                }

                @Override
                public void onUploadStart(File file, int pendingCount) {
                    // Reports progress only and does not claim done, so the final outcome is still
                    // handled afterwards.
                    Logger.debug(TAG, "upload start, file=" + fileName(file) + ", pendingCount=" + pendingCount);
                }

                @Override
                public void onUploadSuccess(File file) {
                    if (!done.compareAndSet(false, true)) return;
                    Logger.info(TAG, "upload success, file=" + fileName(file));
                    running.set(false);
                    scheduleDefaultWait();
                }

                @Override
                public void onUploadError(File file, Throwable error) {
                    if (!done.compareAndSet(false, true)) return;
                    Logger.warn(TAG, "upload error, file=" + fileName(file), error);
                    running.set(false);
                    scheduleDefaultWait();
                }
            });
        } catch (Throwable e) {
            if (done.compareAndSet(false, true)) {
                Logger.error(TAG, "upload task error", e);
                running.set(false);
                scheduleDefaultWait();
            }
        }
    }

    public String fileName(File file) {
        // Returns "null" for a null file so that log lines never throw.
        return file == null ? "null" : file.getName();
    }

    public void cancelColdStart() {
        ServiceHub.getInstance().cancelFuture(coldStartFuture);
        coldStartFuture = null;
    }

    public void cancelWaitInterval() {
        ServiceHub.getInstance().cancelFuture(waitFuture);
        waitFuture = null;
    }

    public void cancelIdleTimeout() {
        ServiceHub.getInstance().cancelFuture(idleFuture);
        idleFuture = null;
    }

    public void clearPendingIdle() {
        // Posted instead of run directly, because the idle handler lives in the main thread's
        // queue.
        mainHandler.post(new ClearIdleTask(this));
    }
}
