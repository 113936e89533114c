/*
 * Holds one resource snapshot as public final fields: an id, a timestamp, a name, three nested
 * blocks (Usage, Span, Status) whose boxed values may each be null, and a list of BidDetail
 * samples. The constructor copies the samples list into an unmodifiable list, so later changes to
 * the caller's list do not show through getSamples. The nested blocks are stored by reference and
 * are not checked for null.
 */
package com.velvatra.core.metrics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Snapshot of a resource's state at a moment in time.
 */
public final class AuctionResult {

    public final long id;

    public final long timestamp;

    public final String name;

    public final Usage usage;

    public final Span span;

    public final Status status;

    /**
     * Never null after construction: a null argument becomes an empty list, and adding or removing
     * through it throws UnsupportedOperationException.
     */
    public final List<BidDetail> samples;

    public AuctionResult(long id,
                         long timestamp,
                         String name,
                         Usage usage,
                         Span span,
                         Status status,
                         List<BidDetail> samples) {
        this.id = id;
        this.timestamp = timestamp;
        this.name = name;
        this.usage = usage;
        this.span = span;
        this.status = status;
        this.samples = copyOf(samples);
    }

    /**
     * Returns the shared empty list for null, otherwise an unmodifiable copy; only the list is
     * copied, so the element objects are still shared with the caller.
     */
    public static <T> List<T> copyOf(List<T> source) {
        return source == null
                ? Collections.<T>emptyList()
                : Collections.unmodifiableList(new ArrayList<T>(source));
    }

    public long getId() {
        return id;
    }

    /**
     * Timestamp of the snapshot.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public String getName() {
        return name;
    }

    public Usage getUsage() {
        return usage;
    }

    public Span getSpan() {
        return span;
    }

    public Status getStatus() {
        return status;
    }

    public List<BidDetail> getSamples() {
        return samples;
    }

    /**
     * Resource usage snapshot; every value may be null.
     */
    public static final class Usage {

        /**
         * Like the other Usage fields, null means no value was supplied, which is distinct from
         * zero.
         */
        public final Double load;

        public final Long bytes;

        public final Long handles;

        public Usage(Double load, Long bytes, Long handles) {
            this.load = load;
            this.bytes = bytes;
            this.handles = handles;
        }

        public Double getLoad() {
            return load;
        }

        public Long getBytes() {
            return bytes;
        }

        public Long getHandles() {
            return handles;
        }

    }

    /**
     * Optional start/end span.
     */
    public static final class Span {

        public final Long start;

        public final Long end;

        public Span(Long start, Long end) {
            this.start = start;
            this.end = end;
        }

        public Long getStart() {
            return start;
        }

        public Long getEnd() {
            return end;
        }

    }

    /**
     * Optional status block (e.g., code, retries, latency).
     */
    public static final class Status {

        public final Long code;

        public final Long attempts;

        public final Long latency;

        public final Boolean ok;

        public Status(Long code, Long attempts, Long latency, Boolean ok) {
            this.code = code;
            this.attempts = attempts;
            this.latency = latency;
            this.ok = ok;
        }

        public Long getCode() {
            return code;
        }

        public Long getAttempts() {
            return attempts;
        }

        public Long getLatency() {
            return latency;
        }

        /**
         * Returns the boxed flag as stored, so it can be null; unboxing it directly in a condition
         * throws NullPointerException when it was never set.
         */
        public Boolean isOk() {
            return ok;
        }

    }

}
