/*
 * Native listener variant that also requires handlers for video start and end events.
 */
package com.velvatra.nativead.api;

import com.velvatra.core.api.MCAdInfo;

public abstract class MCNativeAdExListener implements MCNativeAdListener {
    public abstract void  onAdVideoStarted(MCAdInfo adInfo);
    public abstract void onAdVideoEnd(MCAdInfo adInfo);
}
