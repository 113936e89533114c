/*
 * Holds the three objects an ad adapter reports through: the callback listener, the ad-source
 * event listener and the tracking info. Each is stored and returned as given with no checks, so
 * any of them stays null until it is set.
 */
package com.velvatra.core.defaults;

import com.velvatra.core.api.MCAdapterListener;
import com.velvatra.core.listener.AdSourceEventListener;
import com.velvatra.core.tracking.AdTrackingInfo;

public class AdapterDelegate {
    public MCAdapterListener adapterListener;
    /**
     * Protected and with only a setter here, so reads come from subclasses or from this package.
     */
    protected AdSourceEventListener adSourceEventAdapterListener;
    public AdTrackingInfo trackingInfo;

    /**
     * Set listener
     */
    public final void setAdapterListener(MCAdapterListener adapterListener) {
        this.adapterListener = adapterListener;
    }

    public final MCAdapterListener getAdapterListener() {
        return adapterListener;
    }

    public AdTrackingInfo getTrackingInfo() {
        return trackingInfo;
    }

    public void setTrackingInfo(AdTrackingInfo trackingInfo) {
        this.trackingInfo = trackingInfo;
    }

    public final void setAdSourceEventAdapterListener(AdSourceEventListener adSourceEventAdapterListener) {
        this.adSourceEventAdapterListener = adSourceEventAdapterListener;
    }
}
