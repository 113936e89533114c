/*
 * Wraps one ad unit in a single facade that picks a loader by format and forwards configuration,
 * loading, showing and teardown to it. The constructor fixes the delegate once: view-based formats
 * get a BannerAdLoadTask, native gets a NativeAdLoader, and any other format a plain
 * PlacementAdController. Calls that only apply to one kind check the delegate's type and otherwise
 * do nothing. Lifecycle calls such as load, destroy, isReady, show and register are recorded
 * through LogUtils under the unit id and format label.
 */
package com.velvatra.core.defaults;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.velvatra.banner.api.MCAdView;
import com.velvatra.banner.api.MCBannerSize;
import com.velvatra.core.api.MCAdExListener;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCAdListener;
import com.velvatra.core.api.MCAdRevenueListener;
import com.velvatra.core.api.MCAdStatusInfo;
import com.velvatra.core.api.MCLoadConfig;
import com.velvatra.core.api.MCNativeAd;
import com.velvatra.core.api.MCNativeAdView;
import com.velvatra.core.api.VELVATRA;
import com.velvatra.core.api.NetworkAdSourceEventListener;
import com.velvatra.core.load.BannerAdLoadTask;
import com.velvatra.core.load.NativeAdLoader;
import com.velvatra.core.load.PlacementAdController;
import com.velvatra.core.util.LogUtils;
import com.velvatra.nativead.api.MCNativeAdListener;

import java.util.List;
import java.util.Map;

public class AdWrapper {
    public String adUnitId;
    public MCAdFormat format;
    public String formatLabel;
    /**
     * Typed as the base class, so format-specific methods below must check instanceof before
     * casting to the banner or native subtype.
     */
    public final PlacementAdController delegate;

    public AdWrapper(Context context, String adUnitId, MCAdFormat format) {
        // Callers without a view pass null, which reaches BannerAdLoadTask unchanged if the format
        // is view-based.
        this(context, adUnitId, format, null);
    }

    public AdWrapper(Context context, String adUnitId, MCAdFormat format, MCAdView adView) {
        this.adUnitId = adUnitId;
        this.format = format;
        // Lowercased once here so every log record for this unit carries the same label.
        formatLabel = format.getLabel()
                .toLowerCase();
        // The view-ad check runs first, so a format reporting isAdViewAd gets the banner task
        // before NATIVE is compared.
        if (format.isAdViewAd()) {
            delegate = new BannerAdLoadTask(context, adUnitId, format, adView);
        } else if (format == MCAdFormat.NATIVE) {
            delegate = new NativeAdLoader(context, adUnitId, format);
        } else {
            delegate = new PlacementAdController(context, adUnitId, format);
        }
    }

    public MCLoadConfig getLoadConfig() {
        return delegate.getLoadConfig();
    }

    public void setLoadTimeout(int timeout) {
        delegate.setCacheCount(timeout);
    }

    public void setBannerSize(MCBannerSize bannerSize) {
        // No-op unless the delegate is a BannerAdLoadTask; for a non-view format the size is
        // dropped without error.
        if (delegate instanceof BannerAdLoadTask) {
            ((BannerAdLoadTask) delegate).setBannerSize(bannerSize);
        }
    }

    public void setAdListener(MCAdListener listener) {
        delegate.setAdListener(listener);
    }

    public void setAdExListener(MCAdExListener listener) {
        delegate.setAdExListener(listener);
    }

    public void setNativeAdListener(MCNativeAdListener listener) {
        // Registers the native-specific listener on the NativeAdLoader, separate from
        // setAdListener; ignored for other formats.
        if (delegate instanceof NativeAdLoader) {
            ((NativeAdLoader) delegate).setAdListener(listener);
        }
    }

    public void setAdRevenueListener(MCAdRevenueListener listener) {
        delegate.setAdRevenueListener(listener);
    }

    public void setNetworkAdSourceEventListener(NetworkAdSourceEventListener listener) {
        delegate.setSourceEventListener(listener);
    }

    public void setExtras(Map<String, Object> extras) {
        delegate.setExtras(extras);
    }

    public void setStringExtras(Map<String, String> extras) {
        delegate.setStringExtras(extras);
    }

    public void load() {
        loadWithDelay(0);
    }

    public void loadWithDelay(int delay) {
        // The record is written before loadAd runs, so it exists even if loading throws.
        LogUtils.logApiRecord(adUnitId, formatLabel, DefaultConfig.AdConstants.API_LOAD, DefaultConfig.AdConstants.RESULT_NONE, "", false);
        delegate.loadAd(delay);
    }

    public void destroy() {
        LogUtils.logApiRecord(adUnitId, formatLabel, DefaultConfig.AdConstants.API_DESTROY, DefaultConfig.AdConstants.RESULT_NONE, "", false);
        delegate.destroy();
    }

    public void destroy(MCNativeAd nativeAd) {
        // Concatenation turns a null ad into "null" instead of failing; the destroy is logged for
        // any format, but the release happens only for a native delegate.
        LogUtils.logApiRecord(adUnitId, formatLabel, DefaultConfig.AdConstants.API_DESTROY, DefaultConfig.AdConstants.RESULT_NONE, "" + nativeAd, false);
        if (delegate instanceof NativeAdLoader) {
            ((NativeAdLoader) delegate).releaseNativeAd(nativeAd);
        }
    }

    public boolean isReady() {
        boolean isReady = delegate.isAdReady();
        LogUtils.logApiRecord(adUnitId, formatLabel, DefaultConfig.AdConstants.API_IS_READY, String.valueOf(isReady), "", false);
        return isReady;
    }

    public MCAdStatusInfo getStatusInfo() {
        MCAdStatusInfo statusInfo = delegate.getAdStatus();
        // The full status text is logged only when debug logging is on; otherwise an empty string
        // is recorded.
        LogUtils.logApiRecord(adUnitId, formatLabel, DefaultConfig.AdConstants.API_STATUS, VELVATRA.isLogDebug() ? statusInfo.toString() : "", "", false);
        return statusInfo;
    }

    public void showInContainer(Activity hostActivity, ViewGroup container, Map<String, Object> extras) {
        // A null extras map is logged as an empty string and still passed to showAd as null.
        LogUtils.logApiRecord(adUnitId, formatLabel, DefaultConfig.AdConstants.API_SHOW, DefaultConfig.AdConstants.RESULT_NONE, extras == null ? "" : extras.toString(), false);
        delegate.showAd(hostActivity, container, extras);
    }

    public void registerNativeView(MCNativeAdView adView, MCAdInfo adInfo) {
        // Recorded under API_SHOW, whereas registerNativeViews records API_REGISTER.
        LogUtils.logApiRecord(adUnitId, formatLabel, DefaultConfig.AdConstants.API_SHOW, DefaultConfig.AdConstants.RESULT_NONE,
                "", false);
        if (delegate instanceof NativeAdLoader) {
            ((NativeAdLoader) delegate).renderAdView(adView, adInfo, true);
        }
    }

    /**
     * Lets the caller supply their own clickable views and creative container instead of an
     * MCNativeAdView; ignored unless the delegate is a NativeAdLoader.
     */
    public void registerNativeViews(List<View> clickableViews, ViewGroup creativeView, MCAdInfo adInfo) {
        LogUtils.logApiRecord(adUnitId, formatLabel, DefaultConfig.AdConstants.API_REGISTER, DefaultConfig.AdConstants.RESULT_NONE, "", false);
        if (delegate instanceof NativeAdLoader) {
            ((NativeAdLoader) delegate).registerClickableViews(clickableViews, creativeView, adInfo);
        }
    }

    public void setPlacement(String placement) {
        delegate.setPlacement(placement);
    }

    public void setCustomData(String customData) {
        delegate.setCustomData(customData);
    }

    public void pauseRefresh() {
        // Auto-refresh exists only on the banner task, so pause and resume do nothing for other
        // formats.
        if (delegate instanceof BannerAdLoadTask) {
            ((BannerAdLoadTask) delegate).pauseAutoRefresh();
        }
    }

    public void resumeRefresh() {
        if (delegate instanceof BannerAdLoadTask) {
            ((BannerAdLoadTask) delegate).resumeAutoRefresh();
        }
    }
}
