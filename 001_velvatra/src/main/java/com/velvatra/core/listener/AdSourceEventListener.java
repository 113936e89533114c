package com.velvatra.core.listener;

import com.velvatra.core.api.AdSourceError;
import com.velvatra.core.api.AdSourceEvent;
import com.velvatra.core.api.IAdInfo;

/**
 * Receives the ad source events an adapter reports through MCMediationAdapter.notifyAdSourceEvent.
 */
public interface AdSourceEventListener {

    void onAdSourceEvent(AdSourceEvent event, IAdInfo adInfo, AdSourceError error);
}
