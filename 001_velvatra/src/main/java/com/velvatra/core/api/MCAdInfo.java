/*
 * Read-only view of one ad: pricing values, mediation and placement ids, show id, native content
 * and load parameters.
 */
package com.velvatra.core.api;

import java.util.Map;

/**
 * Ad information interface
 */

public interface MCAdInfo extends IAdInfo {

    double getEcpm();

    int getMediationId();

    MCNativeAd getNativeAd();

    Map<String, Object> getLoadExtraParameter();

    double getEstimatePrice();

    double getStrategyPrice();

    int getNetworkPriceType();

    String getShowId();

    String getPlacementId();
}
