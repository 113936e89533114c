/*
 * Pairs a mediation platform id with its init parameter map and the adapter class name. The
 * constructor sets all three, and getters expose them.
 */
package com.velvatra.core.api;

import java.util.Map;

/**
 * Contains various information about mediation platforms
 */

public class MCMediationInfo {

    /**
     * Mediation platform ID
     */
    public int mediationId;

    /**
     * The init data required for the mediation platform
     */
    public Map<String, Object> initParamsMap;

    /**
     * Mediation adapter type
     */
    public String mediationAdapterClass;

    /**
     * Stores the map as given, without copying or null checks, so the caller's later edits to it
     * show up here.
     */
    public MCMediationInfo(int mediationId, Map<String, Object> initParamsMap,
                           String mediationAdapterClass) {
        this.mediationId = mediationId;
        this.initParamsMap = initParamsMap;
        this.mediationAdapterClass = mediationAdapterClass;
    }

    public int getMediationId() {
        return mediationId;
    }

    public Map<String, Object> getInitParamsMap() {
        return initParamsMap;
    }

    public String getMediationAdapterClass() {
        return mediationAdapterClass;
    }

    @Override
    public String toString() {
        // Prints through the getters, so a subclass that overrides them changes this output.
        return this.getClass().getSimpleName() + "{" +
                "mediationId=" + getMediationId() +
                ", initParamsMap=" + getInitParamsMap() +
                ", mediationAdapterClass='" + getMediationAdapterClass() + '\'' +
                '}';
    }
}
