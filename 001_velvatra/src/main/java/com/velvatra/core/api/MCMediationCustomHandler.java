package com.velvatra.core.api;

/**
 * Set by the app to price ads of mediation id 4 from the network's own ad object.
 */
public interface MCMediationCustomHandler {

    /**
     * @param adInfo the filled ad
     * @param adObj  the network's ad object ("ad_obj" of the mediation extra map)
     * @return the price to use for this ad
     */
    double getCustomHandlerPrice(MCAdInfo adInfo, Object adObj);
}
