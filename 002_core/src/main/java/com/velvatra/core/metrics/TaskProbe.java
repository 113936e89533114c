/*
 * Measures how long a marker task posted through poster waits before it runs, with a timeout check
 * posted through delayedPoster. Each round has a ScheduledToken. State moves from IDLE to
 * SCHEDULED in onSample or resumeTask, to RUNNING in dispatch, to DONE in onCompleted, and back to
 * SCHEDULED after probeIntervalMs. Callbacks carrying an outdated token do nothing beyond clearing
 * runningToken or dispatching a newer round. The listener gets onCompleted for an on-time round; a
 * late round gets onDelayed once it passes probeTimeoutMs, then onOverdue when its marker runs.
 */
package com.velvatra.core.metrics;

import com.velvatra.core.anr.AnrMonitorConfig;

public final class TaskProbe {

    /**
     * A snapshot of one round passed to the listener. elapsed is in milliseconds, as returned by
     * elapsedNanos.
     */
    public static final class TaskSample {
        public final long wallTime;
        public final long monotonicTime;
        public final long threadTime;
        public final long elapsed;
        public final boolean overdue;
        public final long requestedAt;

        public TaskSample(long wallTime, long monotonicTime, long threadTime, long elapsed,
                          boolean overdue, long requestedAt) {
            this.wallTime = wallTime;
            this.monotonicTime = monotonicTime;
            this.threadTime = threadTime;
            this.elapsed = elapsed;
            this.overdue = overdue;
            this.requestedAt = requestedAt;
        }

        public long getWallTime() {
            return wallTime;
        }

        public long getMonotonicTime() {
            return monotonicTime;
        }

        public long getStartTime() {
            return threadTime;
        }

        public long getElapsed() {
            return elapsed;
        }

        public boolean isOverdue() {
            return overdue;
        }

        public long getRequestedAt() {
            return requestedAt;
        }
    }

    /**
     * Compared by reference throughout. requestedAt ties the token to the request that created it.
     */
    public static final class ScheduledToken {
        public final long requestedAt;
        public final long sequence;

        public ScheduledToken(long requestedAt, long sequence) {
            this.requestedAt = requestedAt;
            this.sequence = sequence;
        }
    }

    /**
     * A false return means the task was not posted, and the caller then drops or retries the
     * round.
     */
    public interface Poster {
        boolean post(Runnable task);
    }

    public interface DelayedPoster {
        boolean postDelayed(Runnable task, long delayMs);
    }

    public interface TaskListener {
        void onCompleted(TaskSample sample);

        void onDelayed(TaskSample sample, long sequence);

        void onOverdue(TaskSample sample, long sequence);
    }

    public static final int STATE_IDLE = 0;
    public static final int STATE_SCHEDULED = 1;
    public static final int STATE_RUNNING = 2;
    public static final int STATE_DONE = 3;

    public final Clock clock;
    public final Poster poster;
    public final DelayedPoster delayedPoster;
    public final TaskListener listener;
    public final Object lock = new Object();
    /**
     * Held from marking a round overdue until its onDelayed returns, and while onCompleted
     * delivers, so a round's onDelayed always reaches listeners before its onOverdue.
     */
    private final Object deliveryLock = new Object();

    /**
     * Starts at Long.MIN_VALUE, so the first onSample or skipTo is never rejected as older.
     */
    public long lastRequestedAt = Long.MIN_VALUE;
    /**
     * The requestedAt of the active request. isStateMatch also requires the token's requestedAt to
     * equal it.
     */
    public long currentRequest;
    public long tokenCounter;
    /**
     * Numbers each overdue round, and the same number goes to both onDelayed and onOverdue of that
     * round. For example, the third overdue round gives 3 to both.
     */
    public long sequence;
    /**
     * The sequence of the round currently marked overdue, or 0. onCompleted uses it when
     * onDelayElapsed has already marked the round.
     */
    public long pendingSequence;
    public long startNanos;
    public boolean active;
    public int state = STATE_IDLE;
    /**
     * scheduledToken is the current round. runningToken is set while a marker is posted but has
     * not run, and dispatch refuses to post again while it is non-null.
     */
    public ScheduledToken scheduledToken;
    public ScheduledToken runningToken;
    public boolean overdue;
    /**
     * The config of the current request, read for probeTimeoutMs and probeIntervalMs.
     */
    public AnrMonitorConfig sample;

    public TaskProbe(Clock clock, Poster poster, DelayedPoster delayedPoster, TaskListener listener) {
        if (clock == null || poster == null || delayedPoster == null || listener == null) {
            throw new IllegalArgumentException("probe dependencies are required");
        }
        this.clock = clock;
        this.poster = poster;
        this.delayedPoster = delayedPoster;
        this.listener = listener;
    }

    /**
     * A null or disabled config ends probing through skipTo. Otherwise, a request older than the
     * newest one seen, or the same requestedAt while active, is ignored. A newer request replaces
     * the round, so callbacks still holding the old token fail isStateMatch.
     */
    public void onSample(AnrMonitorConfig sample, long requestedAt) {
        if (sample == null || !sample.enabled) {
            skipTo(requestedAt);
            return;
        }

        synchronized (lock) {
            if (requestedAt < lastRequestedAt || (active && requestedAt == currentRequest)) {
                return;
            }

            lastRequestedAt = requestedAt;
            currentRequest = requestedAt;
            this.sample = sample;
            scheduledToken = newToken(requestedAt);
            active = true;
            state = STATE_SCHEDULED;
            overdue = false;
            pendingSequence = 0L;
        }

        // If the previous round's marker is still queued, runningToken is set and dispatch
        // returns. The new round is then posted from onCompleted, when that marker runs and finds
        // its token outdated.
        dispatch();
    }

    /**
     * Rejects only older requests. An equal or newer one records requestedAt and stops the current
     * round, while a marker already queued still clears runningToken when it runs.
     */
    public void skipTo(long requestedAt) {
        synchronized (lock) {
            if (requestedAt < lastRequestedAt) {
                return;
            }
            lastRequestedAt = requestedAt;
            reset();
        }
    }

    /**
     * Claims the scheduled round under the lock, then posts the marker and the timeout check after
     * releasing it, so neither poster is called while the lock is held.
     */
    public final void dispatch() {
        final ScheduledToken token;
        final long timeoutMs;

        synchronized (lock) {
            if (!active || state != STATE_SCHEDULED || scheduledToken == null
                    || runningToken != null) {
                return;
            }

            token = scheduledToken;
            runningToken = token;
            startNanos = clock.monotonicNanos();
            state = STATE_RUNNING;
            // Copied while locked, because onSample on another thread can replace sample.
            timeoutMs = sample.probeTimeoutMs;
        }

        if (!poster.post(new Runnable() {
            @Override
            public void run() {
                onCompleted(token);
            }
        })) {
            // The post failed, so the claim is undone. If this round is still current, it is
            // dropped and probing waits for the next onSample. If onSample installed a newer round
            // meanwhile, whose own dispatch returned early on runningToken, that round is
            // dispatched here instead.
            boolean retry = false;
            synchronized (lock) {
                if (runningToken == token) {
                    runningToken = null;
                }
                if (scheduledToken == token) {
                    dropIfPending(token);
                } else if (active && state == STATE_SCHEDULED && scheduledToken != null
                        && runningToken == null) {
                    retry = true;
                }
            }
            if (retry) {
                dispatch();
            }
            return;
        }

        // The timeout check is posted only while the round is still running, so a marker that
        // already ran skips it. If the check cannot be posted, the round is dropped.
        if (isActiveState(token, STATE_RUNNING)
                && !delayedPoster.postDelayed(new ProbeRunnable(this, token), timeoutMs)) {
            cancelToken(token);
        }
    }

    public final boolean scheduleDelayed(final ScheduledToken token, long delayMs) {
        return delayedPoster.postDelayed( new ProbeRunnable(this, token), delayMs);
    }

    /**
     * If less than probeTimeoutMs has passed since startNanos, for example 4990 ms of 5000, it
     * reposts itself for the remaining 10 ms. Otherwise it marks the round overdue, gives it the
     * next sequence number and reports onDelayed. A round that is already overdue or no longer
     * running is ignored.
     */
    public final void onDelayElapsed(ScheduledToken token) {
        long waitMs = 0L;
        TaskSample delayed = null;
        long delayedSequence = 0L;

        synchronized (deliveryLock) {
            synchronized (lock) {
                if (!isStateMatch(token, STATE_RUNNING) || overdue) {
                    return;
                }

                final long elapsedMs = elapsedNanos() ;
                if (elapsedMs < sample.probeTimeoutMs) {
                    waitMs = sample.probeTimeoutMs - elapsedMs;
                } else {
                    overdue = true;
                    delayedSequence = ++sequence;
                    pendingSequence = delayedSequence;
                    delayed = newSample(token.requestedAt, elapsedMs, true);
                }
            }

            if (waitMs > 0L) {
                if (!delayedPoster.postDelayed(
                        new ProbeRunnable(this, token), waitMs)) {
                    cancelToken(token);
                }
            } else if (delayed != null) {
                listener.onDelayed(delayed, delayedSequence);
            }
        }
    }

    /**
     * Runs when the marker executes. A token other than runningToken is ignored. If the round was
     * replaced, this only clears runningToken and dispatches the newer round. Otherwise the round
     * becomes DONE, and an overdue round gets onOverdue while an on-time one gets onCompleted.
     */
    public final void onCompleted(ScheduledToken token) {
        boolean redispatch = false;
        TaskSample delayed = null;
        TaskSample completed = null;
        long triggerSequence = 0L;
        boolean wasOverdue = false;

        synchronized (lock) {
            if (runningToken != token) {
                return;
            }
            runningToken = null;

            if (!isStateMatch(token, STATE_RUNNING)) {
                redispatch = active && state == STATE_SCHEDULED && scheduledToken != null;
            } else {
                final long elapsedMs = elapsedNanos();
                // This covers a marker that crossed the timeout before the delayed check fired.
                // With a 5000 ms timeout and the marker running at 6200 ms, overdue becomes true
                // here and sequence goes from 2 to 3. The listener then gets onDelayed and
                // onOverdue, both with 3.
                if (!overdue && elapsedMs >= sample.probeTimeoutMs) {
                    overdue = true;
                    triggerSequence = ++sequence;
                    pendingSequence = triggerSequence;
                    delayed = newSample(token.requestedAt, elapsedMs, true);
                }

                // completed carries overdue false even for an overdue round. wasOverdue decides
                // which callback receives it.
                completed = newSample(token.requestedAt, elapsedMs, false);
                state = STATE_DONE;
                if (overdue) {
                    wasOverdue = true;
                    if (triggerSequence == 0L) {
                        triggerSequence = pendingSequence;
                    }
                    // Cleared so the next round of this request starts without an overdue mark.
                    overdue = false;
                    pendingSequence = 0L;
                }
            }
        }

        if (redispatch) {
            dispatch();
            return;
        }
        if (completed == null) {
            return;
        }

        synchronized (deliveryLock) {
            if (delayed != null) {
                listener.onDelayed(delayed, triggerSequence);
            }
            if (wasOverdue) {
                // onOverdue is skipped if the round was replaced or stopped after the lock was
                // released, while onCompleted is delivered without that check.
                if (isActiveState(token, STATE_DONE)) {
                    listener.onOverdue(completed, triggerSequence);
                }
            } else {
                listener.onCompleted(completed);
            }
        }
        // scheduleRestart checks the token again, so a round replaced in the meantime is not
        // restarted.
        scheduleRestart(token);
    }

    /**
     * The interval is counted from completion. A 300 ms wait with a 1000 ms interval starts the
     * next round about 1300 ms after the previous one was posted. If the post fails, probing
     * stops.
     */
    public final void scheduleRestart(final ScheduledToken token) {
        synchronized (lock) {
            if (!isStateMatch(token, STATE_DONE)) {
                return;
            }
        }

        if (!delayedPoster.postDelayed(new Runnable() {
            @Override
            public void run() {
                resumeTask(token);
            }
        }, sample.probeIntervalMs)) {
            cancelToken(token);
        }
    }

    /**
     * Starts a new round for the same request with a fresh token, so late callbacks from the
     * finished round no longer match. Only a round that is still DONE and current is resumed.
     */
    public final void resumeTask(ScheduledToken token) {
        synchronized (lock) {
            if (!isStateMatch(token, STATE_DONE)) {
                return;
            }
            scheduledToken = newToken(currentRequest);
            state = STATE_SCHEDULED;
            overdue = false;
            pendingSequence = 0L;
        }
        dispatch();
    }

    /**
     * Stops probing only if token is still the scheduled one, so a failure from an outdated round
     * leaves the newer round running.
     */
    public final void cancelToken(ScheduledToken token) {
        synchronized (lock) {
            dropIfPending(token);
        }
    }

    public final void dropIfPending(ScheduledToken token) {
        if (scheduledToken == token) {
            reset();
        }
    }

    /**
     * Must be called while holding lock. runningToken, sample and the counters are kept, and a
     * marker still queued clears runningToken when it runs.
     */
    public final void reset() {
        active = false;
        state = STATE_IDLE;
        scheduledToken = null;
        overdue = false;
        pendingSequence = 0L;
    }

    public final boolean isActiveState(ScheduledToken token, int expectedState) {
        synchronized (lock) {
            return isStateMatch(token, expectedState);
        }
    }

    /**
     * Requires lock to be held. The token must be the same object as scheduledToken, probing must
     * be active in the expected state, and the token must come from the current request.
     */
    public final boolean isStateMatch(ScheduledToken token, int expectedState) {
        return active && state == expectedState && scheduledToken == token
                && currentRequest == token.requestedAt;
    }

    public final ScheduledToken newToken(long requestedAt) {
        return new ScheduledToken(requestedAt, ++tokenCounter);
    }

    public final long elapsedNanos() {
        // Clamped so a reading below startNanos never gives a negative value. Returned in
        // milliseconds, the unit its callers compare with probeTimeoutMs.
        return Math.max(0L, clock.monotonicNanos() - startNanos) / 1_000_000L;
    }

    /**
     * threadTime receives startNanos, so getStartTime returns the round's monotonic start.
     * monotonicTime is a new reading, taken after elapsed.
     */
    public final TaskSample newSample(
            long requestedAt,
            long elapsed,
            boolean overdue) {
        return new TaskSample(
                clock.wallTimeMillis(),
                clock.monotonicNanos(),
                startNanos,
                elapsed,
                overdue,
                requestedAt);
    }
}
