/*
 * Collects the mediation platforms to initialize and the init timeout. The Builder keeps each
 * MCMediationInfo both in an ordered list and in a map keyed by mediation id. build() hands both
 * to the config by reference, so iterating in add order and looking up by id read the same
 * entries.
 */
package com.velvatra.core.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Contains various mediated platform information for initializing the SDK.
 */

public class MCMediationConfig {

    /**
     * List of mediation Info Configurations
     */
    public List<MCMediationInfo> mediationInfoList;

    /**
     * Convenience hashmap to query mediation config and mediation id
     */
    public Map<Integer, MCMediationInfo> mediationInfoMap;

    /**
     * Initialization timeout for the mediated platforms
     */
    public long initTimeout;

    private MCMediationConfig(Builder builder) {
        this.mediationInfoList = builder.mediationInfoList;
        this.mediationInfoMap = builder.mediationInfoMap;
        this.initTimeout = builder.initTimeout;
    }

    public List<MCMediationInfo> getMediationInfoList() {
        return mediationInfoList;
    }

    public MCMediationInfo getMediationInfo(int mediationId) {
        // Returns null for an id that was never added.
        return mediationInfoMap.get(mediationId);
    }

    public Set<Integer> getMediationIdSet() {
        // Returns the map's live key set, not a copy.
        return mediationInfoMap.keySet();
    }

    public long getInitTimeout() {
        return initTimeout;
    }

    @Override
    public String toString() {
        return "MCMediationConfig{" +
                "mediationInfoList=" + mediationInfoList +
                ", mediationInfoMap=" + mediationInfoMap +
                ", initTimeout=" + initTimeout +
                '}';
    }

    /**
     * A builder class used to construct {@link MCMediationConfig}
     */
    public static final class Builder {

        public List<MCMediationInfo> mediationInfoList = Collections.synchronizedList(new ArrayList<MCMediationInfo>());
        public Map<Integer, MCMediationInfo> mediationInfoMap = new ConcurrentHashMap<>();
        /**Maximum time to initialize the mediation configuration (milliseconds) */
        public long initTimeout = 5000L;

        public Builder addMediationInfo(MCMediationInfo info) {
            if (info != null) {
                // Ids of zero or below are rejected. The duplicate check uses List.contains, and
                // MCMediationInfo does not override equals, so only the same instance is caught. A
                // second info with an existing id is appended to the list and replaces the map
                // entry, after which the list and map differ in size.
                if (info.getMediationId() > 0 && !mediationInfoList.contains(info)) {
                    mediationInfoList.add(info);
                    mediationInfoMap.put(info.getMediationId(), info);
                }
            }
            return this;
        }

        public Builder initTimeout(long timeout) {
            // A timeout of zero or less keeps the 5000L default.
            if (timeout > 0) {
                initTimeout = timeout;
            }
            return this;
        }

        public MCMediationConfig build() {
            return new MCMediationConfig(Builder.this);
        }
    }
}
