/*
 * Read-only description of one filled ad that adapters pass to MCAdapterListener callbacks, from
 * load success through show, click and revenue events.
 */
package com.velvatra.core.api;

import java.util.Map;

/**
 * Ad information as reported by a mediation adapter.
 */
public interface IAdInfo {

    int getNetworkFirmId();

    String getMediationPlacementId();

    String getScenarioId();

    String getNetworkPlacementId();

    MCAdFormat getFormat();

    double getRevenue();

    String getRevenuePrecision();

    String getCountry();

    String getNetworkFirmName();

    String getCurrency();

    String getMediationEncEcpmInfo();

    int getMediationSecretId();

    String getMediationName();

    int getBiddingType();

    String getNetworkTransId();

    /**
     * Its "ad_obj" entry holds the network's ad object that MCMediationCustomHandler prices.
     */
    Map<String, Object> getMediationExtraMap();

    String getOriginJsonString();
}
