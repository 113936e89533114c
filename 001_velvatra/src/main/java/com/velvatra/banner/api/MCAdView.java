package com.velvatra.banner.api;

import android.content.Context;
import android.graphics.Rect;
import android.widget.RelativeLayout;

import com.velvatra.core.api.MCAdExListener;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdRevenueListener;
import com.velvatra.core.api.MCLoadConfig;
import com.velvatra.core.api.NetworkAdSourceEventListener;
import com.velvatra.core.defaults.AdWrapper;

import java.util.Map;

/**
 * Banner view for one placement. The app adds it to its layout; each loaded banner is placed
 * inside it. Every call forwards to an AdWrapper built for the banner format with this view.
 */
public class MCAdView extends RelativeLayout {

    public AdWrapper coreAd;

    public MCAdView(Context context, String placementId) {
        super(context);
        coreAd = new AdWrapper(context, placementId, MCAdFormat.BANNER, this);
    }

    public void setListener(MCAdViewAdListener listener) {
        coreAd.setAdListener(listener);
    }

    public void setAdExListener(MCAdExListener adExListener) {
        coreAd.setAdExListener(adExListener);
    }

    public void setRevenueListener(MCAdRevenueListener listener) {
        coreAd.setAdRevenueListener(listener);
    }

    public void setNetworkAdSourceEventListener(NetworkAdSourceEventListener networkAdSourceEventListener) {
        coreAd.setNetworkAdSourceEventListener(networkAdSourceEventListener);
    }

    /**
     * Takes effect from the next load.
     */
    public void setBannerSize(MCBannerSize bannerSize) {
        coreAd.setBannerSize(bannerSize);
    }

    public void setLoadExtraParameter(Map<String, Object> loadExtraParameter) {
        coreAd.setExtras(loadExtraParameter);
    }

    public void setExtraParameter(Map<String, String> extraParameter) {
        coreAd.setStringExtras(extraParameter);
    }

    public void loadAd() {
        coreAd.load();
    }

    public void startAutoRefresh() {
        coreAd.resumeRefresh();
    }

    public void stopAutoRefresh() {
        coreAd.pauseRefresh();
    }

    public void destroy() {
        coreAd.destroy();
    }

    public MCLoadConfig getLoadConfig() {
        return coreAd.getLoadConfig();
    }

    /**
     * True while this view is shown in a visible window and some part of it is on screen. Refresh
     * loads are made only then.
     */
    public boolean isInView() {
        return isShown() && getWindowVisibility() == VISIBLE && getGlobalVisibleRect(new Rect());
    }
}
