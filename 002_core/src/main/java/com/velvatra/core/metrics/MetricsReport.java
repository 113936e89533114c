/*
 * Gathers report values into one object built from a ConfigBuilder: nullable scalar statistics, a
 * source config, and nested sections for window, interval, probe summaries, subsystem settings,
 * quota, timing and aggregate. Each builder setter stores its value and marks the builder
 * modified. The report constructor copies the builder's fields, so later builder changes do not
 * alter reports already built, though nested section objects are shared by reference. A report
 * built without any setter call returns true from isDefault, which is how DEFAULT is made. Lists
 * and the quota map are copied into unmodifiable containers, with null becoming empty.
 */
package com.velvatra.core.metrics;

import com.velvatra.core.anr.AnrMonitorConfig;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Immutable metrics bundle. Provides a shared default instance, a builder and
 * defensive copies.
 */
public final class MetricsReport {

    /**
     * Built from a fresh builder, so every scalar and section is null, probes is an empty list and
     * isDefault returns true.
     */
    public static final MetricsReport DEFAULT = new MetricsReport(new ConfigBuilder());

    /*
     * ---------------------------------------------------------------------------------------------
     * top-level scalar fields
     * ---------------------------------------------------------------------------------------------
     */

    public final boolean defaultInstance;

    /**
     * Like the other boxed scalars, null means the builder never set it.
     */
    public final String label;

    public final Long minTime;

    public final Long maxTime;

    public final Long avgTime;

    public final Long count;

    public final String tag;

    public final Long sum;

    public final Long sumSq;

    public final Long minValue;

    public final Long maxValue;

    public final Long lastValue;

    /*
     * ---------------------------------------------------------------------------------------------
     * nested sections
     * ---------------------------------------------------------------------------------------------
     */

    public final AnrMonitorConfig source;

    public final Window window;

    public final Interval interval;

    public final List<MetricsSummary> probes;

    public final SubsystemSettings subsystems;

    public final Quota quota;

    public final Timing timing;

    public final Aggregate aggregate;

    public MetricsReport(ConfigBuilder builder) {
        // The flag reflects whether any setter ran, not which values were set: setLabel(null)
        // still marks the builder modified, so the report is not default even though its content
        // matches DEFAULT.
        this.defaultInstance = !builder.modified;
        this.label = builder.label;
        this.minTime = builder.minTime;
        this.maxTime = builder.maxTime;
        this.avgTime = builder.avgTime;
        this.count = builder.count;
        this.tag = builder.tag;
        this.sum = builder.sum;
        this.sumSq = builder.sumSq;
        this.minValue = builder.minValue;
        this.maxValue = builder.maxValue;
        this.lastValue = builder.lastValue;
        this.source = builder.source;
        this.window = builder.window;
        this.interval = builder.interval;
        // setProbes already stores an unmodifiable copy; copying again here also covers direct
        // assignment to the public builder field, and turns null into an empty list.
        this.probes = copyOf(builder.probes);
        this.subsystems = builder.subsystems;
        this.quota = builder.quota;
        this.timing = builder.timing;
        this.aggregate = builder.aggregate;
    }

    /**
     * Null yields the shared empty list; otherwise an unmodifiable copy whose elements are still
     * shared with the source.
     */
    public static <T> List<T> copyOf(List<T> source) {
        return source == null
                ? Collections.<T>emptyList()
                : Collections.unmodifiableList(new ArrayList<T>(source));
    }

    /*
     * ---------------------------------------------------------------------------------------------
     * basics
     * ---------------------------------------------------------------------------------------------
     */

    /**
     * Shared instance built from an untouched builder.
     */
    public static MetricsReport getDefault() {
        return DEFAULT;
    }

    /**
     * Each call returns an independent builder. Building it untouched gives a new instance with
     * the same content as DEFAULT but not the same object, so use isDefault rather than comparing
     * references.
     */
    public static ConfigBuilder builder() {
        return new ConfigBuilder();
    }

    public boolean isDefault() {
        return defaultInstance;
    }

    public String getLabel() {
        return label;
    }

    public Long getMinTime() {
        return minTime;
    }

    public Long getMaxTime() {
        return maxTime;
    }

    public Long getAvgTime() {
        return avgTime;
    }

    public Long getCount() {
        return count;
    }

    public String getTag() {
        return tag;
    }

    public Long getSum() {
        return sum;
    }

    public Long getSumSq() {
        return sumSq;
    }

    public Long getMinValue() {
        return minValue;
    }

    public Long getMaxValue() {
        return maxValue;
    }

    public Long getLastValue() {
        return lastValue;
    }

    /*
     * ---------------------------------------------------------------------------------------------
     * nested getters
     * ---------------------------------------------------------------------------------------------
     */

    public AnrMonitorConfig getSource() {
        return source;
    }

    public Window getWindow() {
        return window;
    }

    public Interval getInterval() {
        return interval;
    }

    public List<MetricsSummary> getProbes() {
        return probes;
    }

    public SubsystemSettings getSubsystems() {
        return subsystems;
    }

    public Quota getQuota() {
        return quota;
    }

    public Timing getTiming() {
        return timing;
    }

    public Aggregate getAggregate() {
        return aggregate;
    }

    /**
     * Fluent builder for {@link MetricsReport}.
     */
    public static final class ConfigBuilder {

        /**
         * Every setter sets this to true and nothing resets it, so once any setter has run, every
         * later build from this builder is non-default.
         */
        public boolean modified;

        public String label;

        public Long minTime;

        public Long maxTime;

        public Long avgTime;

        public Long count;

        public String tag;

        public Long sum;

        public Long sumSq;

        public Long minValue;

        public Long maxValue;

        public Long lastValue;

        public AnrMonitorConfig source;

        public Window window;

        public Interval interval;

        /**
         * Public, so code may assign it without going through setProbes; the report constructor
         * copies it either way.
         */
        public List<MetricsSummary> probes;

        public SubsystemSettings subsystems;

        public Quota quota;

        public Timing timing;

        public Aggregate aggregate;

        public ConfigBuilder() {
        }

        public ConfigBuilder setLabel(String value) {
            modified = true;
            label = value;
            return this;
        }

        /**
         * The primitive arguments are boxed, so both bounds are non-null after this call; they are
         * stored as given without being compared.
         */
        public ConfigBuilder setTimeBounds(long min, long max) {
            modified = true;
            minTime = min;
            maxTime = max;
            return this;
        }

        /**
         * Both values are stored as passed; the average is not derived from the count.
         */
        public ConfigBuilder setAvgAndCount(long avg, long cnt) {
            modified = true;
            avgTime = avg;
            count = cnt;
            return this;
        }

        /**
         * Stores the tag and five statistics in one call; the numbers arrive as primitives and are
         * boxed, so they are non-null afterwards, while the tag may still be null.
         */
        public ConfigBuilder setStats(String tag, long sum, long sumSq, long min, long max, long last) {
            modified = true;
            this.tag = tag;
            this.sum = sum;
            this.sumSq = sumSq;
            minValue = min;
            maxValue = max;
            lastValue = last;
            return this;
        }

        public ConfigBuilder setSource(AnrMonitorConfig value) {
            modified = true;
            source = value;
            return this;
        }

        public ConfigBuilder setWindow(Window value) {
            modified = true;
            window = value;
            return this;
        }

        public ConfigBuilder setInterval(Interval value) {
            modified = true;
            interval = value;
            return this;
        }

        /**
         * Null leaves probes as an empty list rather than null, and the builder is still marked
         * modified.
         */
        public ConfigBuilder setProbes(List<MetricsSummary> value) {
            modified = true;
            probes = copyOf(value);
            return this;
        }

        public ConfigBuilder setSubsystems(SubsystemSettings value) {
            modified = true;
            subsystems = value;
            return this;
        }

        public ConfigBuilder setQuota(Quota value) {
            modified = true;
            quota = value;
            return this;
        }

        public ConfigBuilder setTiming(Timing value) {
            modified = true;
            timing = value;
            return this;
        }

        public ConfigBuilder setAggregate(Aggregate value) {
            modified = true;
            aggregate = value;
            return this;
        }

        /**
         * May be called more than once; each call makes a new report from the builder's current
         * fields, and reports built from the same builder share the nested section objects set on
         * it.
         */
        public MetricsReport build() {
            return new MetricsReport(this);
        }
    }

    /*
     * ---------------------------------------------------------------------------------------------
     * composites
     * ---------------------------------------------------------------------------------------------
     */

    public static final class Window {

        public final Long start;

        public final Long end;

        public final Long step;

        public final Dimensions bucket;

        /**
         * The two-argument form leaves step and bucket null; start and end are taken as
         * primitives, so neither constructor can leave them null.
         */
        public Window(long start, long end) {
            this(start, end, null, null);
        }

        public Window(long start, long end, Long step, Dimensions bucket) {
            this.start = start;
            this.end = end;
            this.step = step;
            this.bucket = bucket;
        }

        public Long getStart() {
            return start;
        }

        public Long getEnd() {
            return end;
        }

        public Dimensions getBucket() {
            return bucket;
        }

        public Long getStep() {
            return step;
        }
    }

    public static final class Interval {

        public final Long start;

        public final Long end;

        public final Long step;

        /**
         * Start and end arrive as primitives and are boxed, so only step can be null.
         */
        public Interval(long start, long end, Long step) {
            this.start = start;
            this.end = end;
            this.step = step;
        }

        public Long getStart() {
            return start;
        }

        public Long getEnd() {
            return end;
        }

        public Long getStep() {
            return step;
        }
    }

    public static final class SubsystemSettings {

        public final Moments moments;

        public final Statistics statistics;

        public final Counters counters;

        public SubsystemSettings(Moments moments, Statistics statistics, Counters counters) {
            this.moments = moments;
            this.statistics = statistics;
            this.counters = counters;
        }

        /**
         * Creates new empty Moments, Statistics and Counters on each call rather than sharing one
         * instance.
         */
        public static SubsystemSettings defaults() {
            return new SubsystemSettings(Moments.empty(), Statistics.empty(), Counters.empty());
        }

        public Moments getMoments() {
            return moments;
        }

        public Statistics getStatistics() {
            return statistics;
        }

        public Counters getCounters() {
            return counters;
        }
    }

    public static final class Moments {

        public final long count;

        public final Double mean;

        public final Double skew;

        public final Double variance;

        public Moments(long count, Double mean, Double skew, Double variance) {
            this.count = count;
            this.mean = mean;
            this.skew = skew;
            this.variance = variance;
        }

        /**
         * Zero count with null mean, skew and variance.
         */
        public static Moments empty() {
            return new Moments(0L, null, null, null);
        }

        public long getCount() {
            return count;
        }

        public Double getMean() {
            return mean;
        }

        public Double getSkew() {
            return skew;
        }

        public Double getVariance() {
            return variance;
        }
    }

    public static final class Statistics {

        public final long samples;

        public final Long p50;

        public final Long p90;

        public final Long p99;

        public final Double mean;

        public final Double stdDev;

        public final Double peak;

        /**
         * Leaves p99, mean, stdDev and peak null.
         */
        public Statistics(long samples, Long p50, Long p90) {
            this(samples, p50, p90, null, null, null, null);
        }

        public Statistics(long samples, Long p50, Long p90, Long p99, Double mean, Double stdDev, Double peak) {
            this.samples = samples;
            this.p50 = p50;
            this.p90 = p90;
            this.p99 = p99;
            this.mean = mean;
            this.stdDev = stdDev;
            this.peak = peak;
        }

        /**
         * Zero samples with null p50 and p90; the three-argument constructor leaves the remaining
         * fields null as well.
         */
        public static Statistics empty() {
            return new Statistics(0L, null, null);
        }

        public long getSamples() {
            return samples;
        }

        public Long getP50() {
            return p50;
        }

        public Long getP90() {
            return p90;
        }

        public Long getP99() {
            return p99;
        }

        public Double getMean() {
            return mean;
        }

        public Double getStdDev() {
            return stdDev;
        }

        public Double getPeak() {
            return peak;
        }
    }

    public static final class Counters {

        public final long hits;

        public final Long misses;

        public final Long evictions;

        public final Long errors;

        public final Long retries;

        public final Long timeouts;

        public final Long drops;

        public final Long skips;

        /**
         * Overload for a primitive drops value. With a literal such as 5L, Java picks this
         * constructor because that argument needs no boxing, while a null or Long drops selects
         * the other one. Both end in the same fields.
         */
        public Counters(long hits,
                        Long misses,
                        Long evictions,
                        Long errors,
                        Long retries,
                        Long timeouts,
                        long drops,
                        Long skips) {
            // Long.valueOf boxes the value, so this call resolves to the Long-drops constructor
            // rather than to this one.
            this(hits, misses, evictions, errors, retries, timeouts, Long.valueOf(drops), skips);
        }

        public Counters(long hits,
                        Long misses,
                        Long evictions,
                        Long errors,
                        Long retries,
                        Long timeouts,
                        Long drops,
                        Long skips) {
            this.hits = hits;
            this.misses = misses;
            this.evictions = evictions;
            this.errors = errors;
            this.retries = retries;
            this.timeouts = timeouts;
            this.drops = drops;
            this.skips = skips;
        }

        /**
         * Zero hits and null for every boxed counter; the literal null for drops selects the
         * Long-drops constructor.
         */
        public static Counters empty() {
            return new Counters(0L, null, null, null, null, null, null, null);
        }

        public long getHits() {
            return hits;
        }

        public Long getMisses() {
            return misses;
        }

        public Long getEvictions() {
            return evictions;
        }

        public Long getErrors() {
            return errors;
        }

        public Long getRetries() {
            return retries;
        }

        public Long getTimeouts() {
            return timeouts;
        }

        public Long getDrops() {
            return drops;
        }

        public Long getSkips() {
            return skips;
        }
    }

    public static final class Quota {

        public final long limit;

        public final Metric metric;

        /**
         * Never null; see the constructor.
         */
        public final Map<String, Metric> metrics;

        public Quota(long limit,
                     Metric metric,
                     Map<String, Metric> metrics) {
            this.limit = limit;
            this.metric = metric;
            // Null and empty maps both become the shared empty map. Otherwise the entries are
            // copied into a LinkedHashMap, keeping the caller's iteration order, and wrapped so
            // the map cannot be changed through getMetrics. The single metric is kept as given and
            // may be null.
            if (metrics == null || metrics.isEmpty()) {
                this.metrics = Collections.emptyMap();
            } else {
                this.metrics = Collections.unmodifiableMap(new LinkedHashMap<String, Metric>(metrics));
            }
        }

        /**
         * The metric has zero count and total with null mean and deviation, and the per-name map
         * is empty.
         */
        public static Quota ofLimit(long limit) {
            return new Quota(limit, new Metric(0L, 0L, null, null), null);
        }

        public long getLimit() {
            return limit;
        }

        public Metric getMetric() {
            return metric;
        }

        public Map<String, Metric> getMetrics() {
            return metrics;
        }
    }

    public static final class Metric {

        public final long count;

        public final long total;

        public final Double mean;

        public final Double deviation;

        public Metric(long count, long total, Double mean, Double deviation) {
            this.count = count;
            this.total = total;
            this.mean = mean;
            this.deviation = deviation;
        }

        public long getCount() {
            return count;
        }

        public long getTotal() {
            return total;
        }

        public Double getMean() {
            return mean;
        }

        public Double getDeviation() {
            return deviation;
        }
    }

    public static final class Timing {

        public final long period;

        public final Dimensions dimensions;

        /**
         * Leaves dimensions null.
         */
        public Timing(long period) {
            this(period, null);
        }

        public Timing(long period, Dimensions dimensions) {
            this.period = period;
            this.dimensions = dimensions;
        }

        public long getPeriod() {
            return period;
        }

        public Dimensions getDimensions() {
            return dimensions;
        }
    }

    public static final class Dimensions {

        public final int width;

        public final int height;

        public final int depth;

        public final int left;

        public final int top;

        public final int right;

        public Dimensions(int width, int height, int depth, int left, int top, int right) {
            this.width = width;
            this.height = height;
            this.depth = depth;
            this.left = left;
            this.top = top;
            this.right = right;
        }

        public int getWidth() {
            return width;
        }

        public int getHeight() {
            return height;
        }

        public int getDepth() {
            return depth;
        }

        public int getLeft() {
            return left;
        }

        public int getTop() {
            return top;
        }

        public int getRight() {
            return right;
        }
    }

    public static final class Aggregate {

        public final Long min;

        public final Long max;

        /**
         * Primitive, so always set, unlike min and max, which may be null.
         */
        public final long total;

        public final long sampleCount;

        public final List<BusinessEvent> buckets;

        public final List<AuctionResult> resources;

        public final List<BusinessEvent> extra;

        /**
         * Passes null for extra; the seven-argument constructor turns that into an empty list.
         */
        public Aggregate(Long min,
                         Long max,
                         long total,
                         long sampleCount,
                         List<BusinessEvent> buckets,
                         List<AuctionResult> resources) {
            this(min, max, total, sampleCount, buckets, resources, null);
        }

        public Aggregate(Long min,
                         Long max,
                         long total,
                         long sampleCount,
                         List<BusinessEvent> buckets,
                         List<AuctionResult> resources,
                         List<BusinessEvent> extra) {
            this.min = min;
            this.max = max;
            this.total = total;
            this.sampleCount = sampleCount;
            // Uses the outer copyOf, so none of the three lists is ever null and none can be
            // modified; null arguments become empty lists.
            this.buckets = copyOf(buckets);
            this.resources = copyOf(resources);
            this.extra = copyOf(extra);
        }

        /**
         * Min and max stay null and all three lists are empty; only total and sampleCount carry
         * values.
         */
        public static Aggregate ofRange(long total, long count) {
            return new Aggregate(null, null, total, count, null, null, null);
        }

        public Long getMin() {
            return min;
        }

        public Long getMax() {
            return max;
        }

        public long getTotal() {
            return total;
        }

        public long getSampleCount() {
            return sampleCount;
        }

        public List<BusinessEvent> getBuckets() {
            return buckets;
        }

        public List<AuctionResult> getResources() {
            return resources;
        }

        public List<BusinessEvent> getExtra() {
            return extra;
        }
    }
}
