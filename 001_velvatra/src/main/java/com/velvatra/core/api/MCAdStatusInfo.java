/*
 * Snapshot of an ad's state: whether it is loading, whether it is ready, and its ad info list, all
 * set by the constructor and read through getters or toString.
 */
package com.velvatra.core.api;

import java.util.List;

/**
 * Advertising state information
 */

public class MCAdStatusInfo {

    public boolean ready;
    public boolean loading;
    public List<MCAdInfo> adInfoList;

    /**
     * Arguments come as loading then ready, the reverse of the field order, so callers must keep
     * this order.
     */
    public MCAdStatusInfo(boolean loading, boolean ready, List<MCAdInfo> adInfoList) {
        this.loading = loading;
        this.ready = ready;
        this.adInfoList = adInfoList;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isLoading() {
        return loading;
    }

    public List<MCAdInfo> getAdInfoList() {
        return adInfoList;
    }

    @Override
    public String toString() {
        return "MCAdStatusInfo{" +
                "isReady=" + ready +
                ", isLoading=" + loading +
                ", adInfoList=" + adInfoList +
                '}';
    }
}
