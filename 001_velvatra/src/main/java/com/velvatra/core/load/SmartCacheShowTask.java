/*
 * Shows the winning cached ad of the placement picked by the smart-cache pool. Under the
 * controller's monitor it selects through selectAd, records the adapter as showingAdapter and
 * removes the entry; with nothing selected it returns. The adapter is rewired only when its
 * listener is a MediationManager.MediationAdListener and the placement has an auto-load strategy.
 * In that case a new SmartCacheImpressionListener becomes the strategy's show listener, and the
 * adapter's callback points at the strategy's internal listener. SmartCacheAdapterTask is then
 * posted to the main thread.
 */
package com.velvatra.core.load;

import android.app.Activity;
import android.view.ViewGroup;

import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdListener;
import com.velvatra.core.api.MCAdapterListener;
import com.velvatra.core.api.MCMediationAdapter;
import com.velvatra.core.api.MCSmartCacheListener;
import com.velvatra.core.autoload.AutoLoadManager;
import com.velvatra.core.autoload.AutoLoadStrategy;

import java.util.List;
import java.util.Map;

public class SmartCacheShowTask implements Runnable {
    /**
     * Listeners supplied by the pool's caller; SmartCacheImpressionListener uses these in place of
     * the controller's listeners.
     */
    public final MCAdListener adListener;
    public final MCSmartCacheListener smartCacheListener;
    public final MCAdFormat adFormat;
    public final Activity activity;
    public final ViewGroup group;
    public final Map map;
    public final PlacementAdController outer;

    public SmartCacheShowTask(PlacementAdController outer, MCAdListener adListener,
                       MCSmartCacheListener smartCacheListener, MCAdFormat adFormat,
                       Activity activity, ViewGroup group, Map map) {
        this.outer = outer;
        this.adListener = adListener;
        this.smartCacheListener = smartCacheListener;
        this.adFormat = adFormat;
        this.activity = activity;
        this.group = group;
        this.map = map;
    }

    @Override
    public void run() {
        CacheInfo dimension;

        synchronized (outer) {
            List<CacheInfo> validAds = outer.getLoader().getCachedAds();
            dimension = outer.selectAd(validAds);

            if (dimension != null) {
                outer.showingAdapter = dimension.getMediationAdapter();
                outer.getLoader().removeFromCache(dimension);
            }
        }

        if (dimension == null) {
            return;
        }

        final MCMediationAdapter adapter = dimension.getMediationAdapter();

        MCAdapterListener adapterListener = adapter.getAdapterListener();
        if (adapterListener instanceof MediationManager.MediationAdListener) {
            SmartCacheImpressionListener impressionListener = new SmartCacheImpressionListener(this);
            AutoLoadStrategy autoLoadStrategy = AutoLoadManager.getInstance()
                    .getStrategy(outer.getPlacementId());
            // Without an auto-load strategy nothing is installed here, so the adapter keeps
            // whatever callback it already had.
            if (autoLoadStrategy != null) {
                autoLoadStrategy.setShowListener(impressionListener);
                ((MediationManager.MediationAdListener) adapterListener)
                        .setCallback(autoLoadStrategy.getInternalShowListener());
            }
        }

        SdkManager.getInstance().postToMain(new SmartCacheAdapterTask(this, adapter));
    }
}
