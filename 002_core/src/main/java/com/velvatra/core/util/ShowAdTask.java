package com.velvatra.core.util;

import android.app.Activity;
import android.view.ViewGroup;

import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCAdListener;
import com.velvatra.core.api.MCAdapterListener;
import com.velvatra.core.api.MCMediationAdapter;
import com.velvatra.core.api.MCSmartCacheListener;
import com.velvatra.core.autoload.AutoLoadManager;
import com.velvatra.core.autoload.AutoLoadStrategy;
import com.velvatra.core.load.CacheInfo;
import com.velvatra.core.load.MediationAdInfo;
import com.velvatra.core.load.MediationManager;
import com.velvatra.core.load.SdkError;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.metrics.EventManager;

import java.util.List;
import java.util.Map;

// Runnable that selects an ad from loader state, assigns an event listener to tracking layer, and loads it via adapter
public class ShowAdTask implements Runnable {
    public final MCAdListener listener;
    public final MCAdFormat format;
    public final MCSmartCacheListener smartCacheListener;
    public final Activity activity;
    public final ViewGroup container;
    public final Map extras;
    public final AdLoader loader;


    public ShowAdTask(AdLoader loader, MCAdListener listener, MCAdFormat format, 
                      MCSmartCacheListener mallListener, Activity activity, ViewGroup container, Map extras) {
        this.loader = loader;
        this.listener = listener;
        this.format = format;
        this.smartCacheListener = mallListener;
        this.activity = activity;
        this.container = container;
        this.extras = extras;
    }

    @Override
    public void run() {
        CacheInfo selected;
        // Listing, picking and removing the ad share the loader's lock, so another show task can't
        // interleave between selectWinningAdFlagged and removeFromCache.
        synchronized (loader) {
            List<CacheInfo> ads = loader.adLoader.getCachedAds();
            loader.trackAds(ads);
            selected = loader.selectWinningAdFlagged(ads, true, true);
            if (selected != null) {
                loader.mediationAdapter = selected.getMediationAdapter();
                loader.adLoader.removeFromCache(selected);
            }
        }
        // The pub show state mirrors whether an ad was picked.
        loader.recordPubShowState(selected != null);

        // With nothing to show, the app gets onAdDisplayFailed on the main thread and the loader's
        // show timeout runs. No adapter is loaded.
        if (selected == null) {
            loader.sendDevShowTracking(false);
            SdkManager.getInstance().postToMain(()->{
                postNoValidAd(listener, format);
            });
            loader.notifyShowTimeout();
            return;
        }

        MCMediationAdapter adapter = selected.getMediationAdapter();
        MCAdInfo adInfo = selected.getAdInfo();
        // The show record and the show_request event are created before the adapter load is
        // posted.
        loader.createShowRecord(adInfo, true);
        loader.reportShowEvent("show_request", adInfo);

        // Route the adapter's show callbacks through an AdEventForwarder
        MCAdapterListener adapterLis = adapter.getAdapterListener();
        // Only mediation listeners get the forwarder. Without an auto-load strategy for the
        // placement, the callback is left unchanged and this task forwards no show events.
        if (adapterLis instanceof MediationManager.MediationAdListener) {
            AdEventForwarder wrapper = new AdEventForwarder(this);
            AutoLoadStrategy handler = AutoLoadManager.getInstance().getStrategy(loader.placementId);
            if (handler != null) {
                handler.setShowListener(wrapper);
                ((MediationManager.MediationAdListener) adapterLis).setCallback(handler.getInternalShowListener());
            }
        }
        SdkManager.getInstance().postToMain(new AdapterLoadTask(this, adapter));
    }

    public final void postNoValidAd(MCAdListener l, MCAdFormat fmt) {
        if (l != null) {
            EventManager.getInstance().tracker.runWithTracking("show_failed", () -> notifyNoValidAd(l, fmt));
        }
    }

    /**
     * No ad was selected, so the info is a placeholder built from the format and placement id.
     */
    public final void notifyNoValidAd(MCAdListener l, MCAdFormat fmt) {
        l.onAdDisplayFailed(
                new MediationAdInfo(fmt, loader.placementId),
                new SdkError(-5205, "Smart cache has no valid ad to show")
        );
    }
}
