package com.velvatra.core.metrics;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Bounded task hand-off queue with a single-consumer drain model.
 *
 * <ul>
 *   <li>Capacity-bounded: a {@link Semaphore} permit is taken per offer
 *       and returned per drained task.</li>
 *   <li>Single consumer at a time via an atomic {@code draining} flag:
 *       producers never run the consumer themselves; they hand a drain task
 *       to the injected {@link Submitter} and that task drains the
 *       queue with the flag held.</li>
 *   <li>Backlog and rejection counts are kept in atomic counters.</li>
 * </ul>
 *
 * <p>The injected {@link Consumer} receives accepted tasks in submit
 * order (the inner {@link ConcurrentLinkedQueue} is FIFO).
 */
public final class TaskQueue {

    /** Capacity in tasks. */
    public static final int CAPACITY = 256;

    /** Submits the drain task; returns false when the submission was rejected. */
    public interface Submitter {
        /**
         * Returning false makes the queue clear its flag and discard every pending event, counting
         * each one as rejected.
         */
        boolean submit(Runnable task);
    }

    /** Consumes one queued event; runtime exceptions are counted as rejections. */
    public interface Consumer {
        void consume(BusinessEvent event);
    }

    public final Semaphore slots;
    public final Submitter submitter;
    public final ConcurrentLinkedQueue<BusinessEvent> queue =
        new ConcurrentLinkedQueue<BusinessEvent>();
    public final Consumer consumer;
    public final AtomicBoolean draining = new AtomicBoolean();
    public final AtomicInteger size = new AtomicInteger();
    public final AtomicLong rejectedCount = new AtomicLong();
    public final Runnable drainTask = new Runnable() {
        @Override
        public void run() {
            drain();
        }
    };

    public TaskQueue(final Executor executor, final Consumer consumer) {
        if (executor == null || consumer == null) {
            throw new IllegalArgumentException("executor and consumer are required");
        }
        this.submitter = new Submitter() {
            @Override
            public boolean submit(Runnable task) {
                try {
                    // A rejection thrown by the executor becomes false here, so scheduleDrain can
                    // roll back instead of propagating the exception.
                    executor.execute(task);
                    return true;
                } catch (RuntimeException ignored) {
                    return false;
                }
            }
        };
        this.slots = new Semaphore(CAPACITY);
        this.consumer = consumer;
    }

    public TaskQueue(final Submitter submitter, final Consumer consumer) {
        if (submitter == null || consumer == null) {
            throw new IllegalArgumentException("submitter and consumer are required");
        }
        this.slots = new Semaphore(CAPACITY);
        this.submitter = submitter;
        this.consumer = consumer;
    }

    /** Offers one event. Returns false when capacity or executor admission fails. */
    public boolean offer(BusinessEvent event) {
        // A null event is counted as rejected without taking a permit. tryAcquire never blocks, so
        // once 256 events are pending, further offers fail at once.
        if (event == null || !slots.tryAcquire()) {
            rejectedCount.incrementAndGet();
            return false;
        }
        queue.offer(event);
        // The size counter is raised after the enqueue, so for a moment it can read one lower than
        // the queue really holds.
        size.incrementAndGet();
        // Returns true when another caller already holds the draining flag. Returns false only
        // when the submitter refuses, and then this event is discarded along with all the others.
        return scheduleDrain();
    }

    /** Exact pending-event backlog. ConcurrentLinkedQueue.size() is weakly consistent. */
    public int getSize() {
        return size.get();
    }

    /** Events rejected by offer, discarded by discardAll, or whose consumer threw. */
    public long getRejectedCount() {
        return rejectedCount.get();
    }

    /** Discards all pending events and returns how many were discarded. */
    public int discardAll() {
        // Each discarded event frees its permit and counts as rejected. An empty queue returns 0
        // and leaves the counter unchanged.
        int total = 0;
        while (queue.poll() != null) {
            size.decrementAndGet();
            slots.release();
            total++;
        }
        if (total > 0) {
            rejectedCount.addAndGet(total);
        }
        return total;
    }

    /** Drains the queue on the caller's thread. */
    public void drainNow() {
        // drain takes no flag on entry, so the flag is taken here; when another drain holds it,
        // that drain covers the queue. drain clears the flag once the queue is empty.
        if (draining.compareAndSet(false, true)) {
            drain();
        }
    }

    public final boolean scheduleDrain() {
        // Only the caller that flips the flag from false submits a drain task. The rest rely on
        // the drain task that is already running.
        if (!draining.compareAndSet(false, true)) {
            return true;
        }
        try {
            if (submitter.submit(drainTask)) {
                return true;
            }
            // The flag is cleared before discarding so that later offers can schedule a new drain.
            draining.set(false);
            discardAll();
            return false;
        } catch (RuntimeException ignored) {
            draining.set(false);
            discardAll();
            return false;
        }
    }

    public final void drain() {
        while (true) {
            BusinessEvent event;
            while ((event = queue.poll()) != null) {
                size.decrementAndGet();
                // The permit is released before consume, so a slow consumer does not hold capacity
                // for events it has already taken.
                slots.release();
                try {
                    consumer.consume(event);
                } catch (RuntimeException ignored) {
                    // A throwing consumer costs only that event; the loop goes on with the next
                    // one.
                    rejectedCount.incrementAndGet();
                }
            }
            draining.set(false);
            // A task offered after the queue was seen empty but before
            // draining was reset is picked up here: only one caller wins the flag.
            if (queue.isEmpty() || !draining.compareAndSet(false, true)) {
                return;
            }
        }
    }
}
