/*
 * Describes one ad load: the per-platform load requests, a request count, the interval between
 * repeated requests and how many ads to cache. Values are gathered in the Builder, whose interval
 * and cache setters ignore invalid input and keep their defaults. build() then passes the builder
 * into the private constructor.
 */
package com.velvatra.core.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Contains various parameters needed to load an advertisement.
 */

public class MCLoadConfig {
    /**
     * The load requests for each platform
     */
    public List<MCLoadInfo> loadInfoList;
    /**
     * load request count
     */
    public int requestCount;
    /**
     * The request intervals for this load
     */
    public long nextAdInterval;

    /**
     * The number of ads to cache
     */
    public int cacheCount;

    /**
     * Takes the builder's list by reference, so later changes to that builder's list show up in
     * every config it already built.
     */
    private MCLoadConfig(Builder builder) {
        this.loadInfoList = builder.loadInfoList;
        this.requestCount = builder.requestCount;
        this.nextAdInterval = builder.nextAdInterval;
        this.cacheCount = builder.cacheCount;
    }

    public List<MCLoadInfo> getLoadInfoList() {
        return loadInfoList;
    }

    public int getRequestCount() {
        return requestCount;
    }

    public long getNextAdInterval() {
        return nextAdInterval;
    }

    public int getCacheCount() {
        return cacheCount;
    }

    @Override
    public String toString() {
        // Only the load list is printed; request count, interval and cache count are left out.
        return "MCLoadConfig{" +
                "loadInfoList=" + loadInfoList +
                '}';
    }

    /**
     * A builder class used to construct {@link MCLoadConfig}
     */
    public final static class Builder {
        /**
         * A synchronized wrapper lets threads add entries without corrupting the list. Because the
         * field is final, setLoadInfoList refills it instead of replacing it.
         */
        public final List<MCLoadInfo> loadInfoList = Collections.synchronizedList(new ArrayList<MCLoadInfo>());
        /** * The number of loading,-1 indicating default */
        public int requestCount = -1;
        /** * Intervals between the same load requests */
        public long nextAdInterval = 10000L;

        /**
         * Defaults to caching one ad, and setCacheCount accepts only values above zero.
         */
        public int cacheCount = 1;

        /**
         * @see MCLoadInfo
         */
        @Deprecated
        public Builder addLoadInfo(MCLoadInfo loadInfo) {
            // Null entries are dropped silently.
            if (loadInfo != null) {
                loadInfoList.add(loadInfo);
            }
            return this;
        }

        /**
         * @see #addLoadInfo(MCLoadInfo)
         */
        public Builder setLoadInfoList(List<MCLoadInfo> infoList) {
            // Replaces rather than appends: existing entries are cleared first, so a null list
            // leaves the builder empty.
            loadInfoList.clear();
            if (infoList != null) {
                for (MCLoadInfo info : infoList) {
                    if (info == null) {
                        continue;
                    }
                    loadInfoList.add(info);
                }
            }

            return this;
        }

        public Builder setRequestCount(int count) {
            // Unlike the interval and cache setters, this one has no range check, so -1 (the
            // default) or any other value passes through.
            this.requestCount = count;
            return this;
        }

        public Builder setNextAdInterval(long interval) {
            // Zero or negative intervals are ignored; for example, setNextAdInterval(0) keeps
            // 10000L.
            if (interval > 0) {
                this.nextAdInterval = interval;
            }
            return this;
        }

        public Builder setCacheCount(int cacheCount) {
            if (cacheCount > 0) {
                this.cacheCount = cacheCount;
            }
            return this;
        }

        public MCLoadConfig build() {
            return new MCLoadConfig(Builder.this);
        }
    }
}
