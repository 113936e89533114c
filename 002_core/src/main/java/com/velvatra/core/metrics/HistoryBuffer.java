/*
 * Keeps a bounded history of event, resource and probe entries, each stamped with a timestamp and
 * a weight from the caller-supplied Sizer. The add methods append at the tail and then evict from
 * the head until both the entry-count and total-weight budgets hold. snapshot first drops head
 * entries older than the window and then splits the rest by kind. Public methods lock on the
 * buffer itself, and mergeInto copies one buffer's live entries into another, taking each lock in
 * turn.
 */
package com.velvatra.core.metrics;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.List;

/**
 * Time-ordered history buffer with a bounded entry count and weight budget.
 */
public final class HistoryBuffer {

    public interface Sizer {

        int measure(Object payload);

    }

    public final long window;

    public final int maxEntries;

    public final int maxWeight;

    public final Sizer sizer;

    public final Deque<Entry> entries = new ArrayDeque<Entry>();

    /**
     * Sum of the weights of the entries currently held; add and expire keep it equal to that sum,
     * and add keeps it at or below maxWeight.
     */
    public int weight;

    /**
     * Counts entries evicted by the budget loop in add; entries removed by expire are not counted.
     */
    public long dropped;

    public long rejected;

    public HistoryBuffer(long window,
                         int maxEntries,
                         int maxWeight,
                         Sizer sizer) {
        // A zero window is allowed, and on expiry it keeps only entries stamped at or after the
        // given time.
        if (window < 0L || maxEntries <= 0 || maxWeight <= 0 || sizer == null) {
            throw new IllegalArgumentException("invalid history budget");
        }
        this.window = window;
        this.maxEntries = maxEntries;
        this.maxWeight = maxWeight;
        this.sizer = sizer;
    }

    /*
     * ---------------------------------------------------------------------------------------------
     * ingestion
     * ---------------------------------------------------------------------------------------------
     */

    public synchronized void addEvent(BusinessEvent event) {
        if (event != null) {
            // Events are placed in time by their end time, resources by their snapshot timestamp.
            add(EntryKind.EVENT, event, event.endTime);
        }
    }

    public synchronized void addResource(AuctionResult resource) {
        if (resource != null) {
            add(EntryKind.RESOURCE, resource, resource.timestamp);
        }
    }

    public synchronized void addProbe(BusinessEvent summary) {
        if (summary != null) {
            add(EntryKind.PROBE, summary, summary.endTime);
        }
    }

    /*
     * ---------------------------------------------------------------------------------------------
     * query
     * ---------------------------------------------------------------------------------------------
     */

    public synchronized Snapshot snapshot(long now) {
        expire(now);

        List<BusinessEvent> events = new ArrayList<BusinessEvent>();
        List<AuctionResult> resources = new ArrayList<AuctionResult>();
        List<BusinessEvent> probes = new ArrayList<BusinessEvent>();

        for (Entry entry : entries) {
            if (entry.kind == EntryKind.EVENT) {
                events.add((BusinessEvent) entry.payload);
                continue;
            }

            if (entry.kind == EntryKind.RESOURCE) {
                resources.add((AuctionResult) entry.payload);
                continue;
            }

            // Any kind other than EVENT or RESOURCE lands here, which with the current enum means
            // PROBE; each list keeps the buffer's insertion order.
            probes.add((BusinessEvent) entry.payload);
        }

        return new Snapshot(
                events,
                resources,
                probes
        );
    }

    /**
     * Copies this buffer's unexpired entries into the sink, which applies its own budget.
     */
    public void mergeInto(HistoryBuffer sink, long now) {
        // Merging into itself is skipped, since it would append a second copy of every entry.
        if (sink == null || sink == this) {
            return;
        }

        // Copies this buffer's entries under its own lock, releases it, then takes the sink's. The
        // sink re-measures entries with its own Sizer and may drop or reject them. This buffer
        // keeps its entries.
        List<Entry> copy;
        synchronized (this) {
            expire(now);
            copy = new ArrayList<Entry>(entries);
        }
        synchronized (sink) {
            for (Entry entry : copy) {
                sink.add(entry.kind, entry.payload, entry.timestamp);
            }
        }
    }

    public final void add(EntryKind kind,
                          Object payload,
                          long timestamp) {
        // Negative measurements count as zero weight. Example with maxWeight 10: a payload
        // measured at 11 is refused and counted in rejected, and the buffer is left as it was.
        int entryWeight = Math.max(0, sizer.measure(payload));
        if (entryWeight > maxWeight) {
            rejected++;
            return;
        }

        entries.addLast(new Entry(kind, payload, timestamp, entryWeight));
        weight += entryWeight;
        // Evicts the oldest entry first. Example with maxEntries 3, maxWeight 10 and held entries
        // weighing 4 and 4: adding a weight-5 entry raises weight to 13, so the first 4 is
        // evicted, leaving two entries weighing 9. Because the new entry alone fits the budget,
        // the loop stops before it can remove that entry.
        while (entries.size() > maxEntries || weight > maxWeight) {
            Entry dropped = entries.removeFirst();
            weight -= dropped.weight;
            this.dropped++;
        }
    }

    public final void expire(long now) {
        // Example with window 1000 and now 5000: cutoff is 4000, so an entry at 3999 is removed
        // and one at 4000 is kept. Removal stops at the first head entry that is not too old, and
        // every entry behind it is kept.
        long cutoff = now - window;
        while (!entries.isEmpty() && entries.peekFirst().timestamp < cutoff) {
            Entry expired = entries.removeFirst();
            weight -= expired.weight;
        }
    }

    public synchronized long getDropped() {
        return dropped;
    }

    public synchronized long getRejected() {
        return rejected;
    }

    /*
     * ---------------------------------------------------------------------------------------------
     * types
     * ---------------------------------------------------------------------------------------------
     */

    public enum EntryKind {
        EVENT,
        RESOURCE,
        PROBE
    }

    public static final class Entry {

        public final EntryKind kind;

        public final Object payload;

        public final long timestamp;

        public final int weight;

        public Entry(EntryKind kind,
                     Object payload,
                     long timestamp,
                     int weight) {
            this.kind = kind;
            this.payload = payload;
            this.timestamp = timestamp;
            this.weight = weight;
        }

    }

    public static final class Snapshot {

        public final List<BusinessEvent> events;

        public final List<AuctionResult> resources;

        public final List<BusinessEvent> probes;

        public Snapshot(List<BusinessEvent> events,
                        List<AuctionResult> resources,
                        List<BusinessEvent> probes) {
            this.events = copyOf(events);
            this.resources = copyOf(resources);
            this.probes = copyOf(probes);
        }

        public static <T> List<T> copyOf(List<T> src) {
            // The source list must not be null, because the ArrayList copy constructor throws
            // NullPointerException; snapshot always passes freshly built lists.
            return Collections.unmodifiableList(new ArrayList<T>(src));
        }

        public List<BusinessEvent> getEvents() {
            return events;
        }

        public List<AuctionResult> getResources() {
            return resources;
        }

        public List<BusinessEvent> getProbes() {
            return probes;
        }
    }

}
