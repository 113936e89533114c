/*
 * Starts showing a cached ad. Under the loader's lock it reads the cache, picks the winning entry,
 * stores its adapter on the loader and removes the entry from the cache. With no winner it reports
 * AD_NOT_READY as a display failure and a show timeout. Otherwise it creates a show record,
 * reports "show_request", sets the impression listener and posts a ShowAdapterTask to the main
 * thread.
 */
package com.velvatra.core.util;

import android.app.Activity;
import android.view.ViewGroup;

import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCAdapterError;
import com.velvatra.core.api.MCMediationAdapter;
import com.velvatra.core.load.CacheInfo;
import com.velvatra.core.load.SdkManager;

import java.util.List;
import java.util.Map;

public class RemoveCacheShowTask implements Runnable {

    public final Activity activity;
    public final ViewGroup group;
    /**
     * Per-source adapter errors, passed unchanged to MediationManager.showAd.
     */
    public final Map mcAdapterErrorMap;
    public final AdLoader loader;

    public RemoveCacheShowTask(AdLoader loader, Activity activity, ViewGroup groupView, Map mcAdapterErrorMap) {
        this.loader = loader;
        this.activity = activity;
        this.group = groupView;
        this.mcAdapterErrorMap = mcAdapterErrorMap;
    }

    @Override
    public void run() {
        MCMediationAdapter adapter = null;
        CacheInfo adItem = null;
        // Selecting and removing under one lock keeps two shows that both lock the loader from
        // taking the same cached entry.
        synchronized (loader) {
            List<CacheInfo> adItems = loader.adLoader.getCachedAds(); //缓存队列
            loader.trackAds(adItems);
            adItem = loader.selectWinningAd(adItems);
            if (adItem != null) {
                loader.mediationAdapter = adItem.getMediationAdapter();
                LogUtils.logIfEnabled("velvatra", "remove cache, " + adItem);
                loader.adLoader.removeFromCache(adItem);
            }
        }
        // Recorded as true or false before either branch, so both outcomes are counted.
        loader.recordPubShowState(null != adItem);
        if (null == adItem) {
            // Null ad info here makes ShowFailedTask send an empty error map and
            // ShowFailedDispatch build a fallback ad info.
            loader.onAdDisplayFailed(null, MCAdapterError.AD_NOT_READY);
            loader.notifyShowTimeout();
            return;
        }
        adapter = adItem.getMediationAdapter();
        MCAdInfo adInfo = adItem.getAdInfo();
        loader.createShowRecord(adInfo,true);
        loader.reportShowEvent("show_request", adInfo);
        loader.setImpressionListenerFor(adapter);
        // The adapter's show runs as a separate task posted to the main thread.
        SdkManager.getInstance().postToMain(new ShowAdapterTask(this,adapter));
    }
}
