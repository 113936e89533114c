/*
 * Carries the parameters for loading one ad from one mediation platform: ids, weight, timeout, two
 * extra-parameter maps and a server configuration map. It is filled either from a placement id
 * alone or from an AdUnitConfig, which supplies the mediation id, placement id and weight. This
 * object owns the two parameter maps: setters copy entries in, and getters hand out fresh HashMap
 * copies, so edits to a returned map never reach the stored one.
 */
package com.velvatra.core.api;

import com.velvatra.core.adconfig.AdUnitConfig;
import com.velvatra.core.util.PlacementUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Contains the various parameters needed to load an advertisement
 */


public class MCLoadInfo {

    public AdUnitConfig mediationUnitInfo; //mediation ad unit information
    public int mediationId; //mediation platform id
    public String placementId; //ad unit id
    /**
     * Stays 1.0 unless an AdUnitConfig supplies its impression weight.
     */
    public double weight = 1.0D; //weight
    public int fetchTimeout; // Ad request timeout in milliseconds
    public Map<String, Object> loadExtraParameter = new HashMap<>(); //The parameters needed to load a specific advertising platform
    public Map<String, String> extraParameter = new HashMap<>(); // additional parameters
    public Map<String, Object> serverMap; //ad server configuration

    /**
     * Sets only the placement id; mediationId stays 0, fetchTimeout 0 and serverMap null.
     */
    public MCLoadInfo(String placementId) {
        this.placementId = placementId;
    }

    public MCLoadInfo(AdUnitConfig unitInfo, Map<String, Object> loadExtraParameter,
                      Map<String, String> extraParameter, int loadTimeout, Map<String, Object> serverMap) {
        // With a null unitInfo, mediationId stays 0, placementId null and weight 1.0, while the
        // timeout, server map and parameters are still applied.
        if (unitInfo != null) {
            this.mediationId = unitInfo.getMediationId();
            // The placement id is parsed out of the unit's content JSON, not read from a field.
            this.placementId = PlacementUtils.getPlacementId(unitInfo.getContentJson());
            this.weight = unitInfo.getImpWeight();
        }

        this.mediationUnitInfo = unitInfo;
        this.fetchTimeout = loadTimeout;
        this.serverMap = serverMap;
        // Runs after the field initializers, so both maps exist before entries are copied into
        // them.
        setLoadExtraParameter(loadExtraParameter);
        setExtraParameter(extraParameter);
    }

    public final void setLoadExtraParameter(Map<String, Object> parameters) {
        // Clears first, so a null argument empties the map instead of keeping old entries.
        loadExtraParameter.clear();
        if (parameters != null) {
            try {
                Iterator iterator = parameters.entrySet().iterator();

                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();

                    try {
                        // The key is cast to String for each entry. A failed put is printed and
                        // skipped, so the remaining entries still copy.
                        loadExtraParameter.put((String) entry.getKey(), entry.getValue());
                    } catch (Throwable putError) {
                        putError.printStackTrace();
                    }
                }
            } catch (Throwable error) {
                error.printStackTrace();
            }
        }
    }

    public final void setExtraParameter(Map<String, String> parameters) {
        extraParameter.clear();
        if (parameters != null) {
            try {
                Iterator iterator = parameters.entrySet().iterator();

                while (iterator.hasNext()) {
                    Map.Entry entry = (Map.Entry) iterator.next();

                    try {
                        // Both key and value are cast here. Since generics are erased, a
                        // non-String value in a raw-typed map fails at this point, and only that
                        // entry is dropped.
                        extraParameter.put((String) entry.getKey(), (String) entry.getValue());
                    } catch (Throwable putError) {
                        putError.printStackTrace();
                    }
                }
            } catch (Throwable error) {
                error.printStackTrace();
            }
        }
    }

    public final Map<String, Object> getLoadExtraParameter() {
        // Returns a copy, so the caller's edits leave the stored map untouched.
        return new HashMap<>(loadExtraParameter);
    }

    public final Map<String, String> getExtraParameter() {
        return new HashMap<>(extraParameter);
    }

    public final String getPlacementId() {
        return placementId;
    }

    public int getMediationId() {
        return mediationId;
    }

    public final double getWeight() {
        return weight;
    }

    public AdUnitConfig getMediationUnitInfo() {
        return mediationUnitInfo;
    }

    public int getFetchTimeout() {
        return fetchTimeout;
    }

    public Map<String, Object> getServerMap() {
        return serverMap;
    }

    @Override
    public String toString() {
        // Uses the runtime class name, so subclasses print their own name; fetch timeout, unit
        // info and server map are not printed.
        return getClass().getSimpleName() +
                "{" +
                "mediationId=" + getMediationId() +
                ", placementId='" + placementId + '\'' +
                ", weight=" + weight +
                ", loadExtraParameter=" + loadExtraParameter +
                ", extraParameter=" + extraParameter +
                '}';
    }

}
