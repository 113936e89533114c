/*
 * Keeps the ad caches for one placement and picks which cached ad to show. Loaded ads wait in a
 * temporary list until changeToRealCache moves them into the real list through addToCache. On the
 * way in, addToCache keeps only the highest-priced ad per mediation source and unit. Reads go
 * through collectCachedAds, which first refreshes prices and then returns a sorted copy, so
 * callers can change that copy without touching the cache. fetchReadyCache and
 * getWinMediationAdapter filter the copy by frequency and rate rules and by readiness. They drop
 * stale entries from the real list, report what they checked, and send win/loss notices to the
 * adapters.
 */
package com.velvatra.core.tracking;

import android.content.Context;
import android.text.TextUtils;

import com.velvatra.core.adconfig.AdRequestInfo;
import com.velvatra.core.adconfig.AdUnitConfig;
import com.velvatra.core.agent.AdTrackingManager;
import com.velvatra.core.agent.AgentEventManager;
import com.velvatra.core.api.IAdInfo;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCLoadInfo;
import com.velvatra.core.api.MCMediationAdapter;
import com.velvatra.core.api.MCNativeAd;
import com.velvatra.core.api.VELVATRA;
import com.velvatra.core.bidding.BidManager;
import com.velvatra.core.bidding.BidRequest;
import com.velvatra.core.defaults.DefaultConfig.MetricsHelper;
import com.velvatra.core.ecpm.MediationFilter;
import com.velvatra.core.frequency.LoadRateLimiter;
import com.velvatra.core.load.CacheInfo;
import com.velvatra.core.load.MediationAdInfo;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.strategy.RemoteConfig;
import com.velvatra.core.strategy.StrategyConfig;
import com.velvatra.core.thread.ThreadManager;
import com.velvatra.core.util.AdPriceCalculator;
import com.velvatra.core.util.AdUtils;
import com.velvatra.core.util.CommonUtils;
import com.velvatra.core.util.LogUtils;
import com.velvatra.core.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 广告缓存
 */
public class AdCache  {

    /**
     * 缓存模式
     */
    public static class CacheMode {
        /**
         * Values for cacheMode; isRealCache only tests for MODE_REAL.
         */
        public static final int MODE_NONE = 0;
        public static final int MODE_TEMP = 1;
        public static final int MODE_REAL = 2;
    }

    /**
     *  缓存后的广告列表
     */
    public final List<CacheInfo> cacheList;
    /**
     * Holds ads that are not yet in cacheList; addTempCache fills it and drainTempCache empties
     * it.
     */
    public final List<CacheInfo> tempCacheList;
    /**
     * Set from the constructor's third argument; isRealCache compares it with CacheMode.MODE_REAL.
     */
    public int cacheMode;
    public Context context;
    public String placementId;
    public MCAdFormat adFormat;

    /**
     * Both lists are wrapped with Collections.synchronizedList, so single calls are atomic, but
     * iteration and copying still need a synchronized block on the list itself.
     */
    public AdCache(Context context,String placementId,int cacheCount, MCAdFormat adFormat) {
        this.context = context;
        this.placementId = placementId;
        this.cacheMode = cacheCount;
        this.adFormat = adFormat;
        // The integer argument is stored unchanged as cacheMode.
        tempCacheList = Collections.synchronizedList(new ArrayList<CacheInfo>());
        cacheList = Collections.synchronizedList(new ArrayList<CacheInfo>());
    }

    /**
     * 从列表中移除被频控规则拦截的缓存
     */
    public static void removeBlockedCache(List<CacheInfo> cachedList, MCAdFormat adFormat, String placementId, StrategyConfig strategyConfig) {
        // A null or empty list is left alone.
        if (cachedList == null || cachedList.isEmpty()) {
            return;
        }
        // Walks by index instead of using an iterator, so that remove(index) moves the next
        // element into the same slot; that is why index is not advanced after a removal.
        int index = 0;
        while (index < cachedList.size()) {
            MCLoadInfo loadInfo = cachedList.get(index).loadInfo;
            // Entries without load info are kept and skipped.
            if (loadInfo == null) {
                index++;
                continue;
            }
            AdUnitConfig mUnitInfo = loadInfo.getMediationUnitInfo();
            // The placement cap and placement rate checks do not depend on the entry, so if either
            // returns anything other than -1, every entry that has load info is removed.
            if (MediationFilter.getInstance().checkPlacementCap(placementId, strategyConfig) != -1) {
                cachedList.remove(index);
                continue;
            }
            if (LoadRateLimiter.getInstance(SdkManager.getInstance().getContext()).checkPlacementRate(strategyConfig, placementId) != -1) {
                cachedList.remove(index);
                continue;
            }
            // The format cap and the unit rate check use this entry's unit config, so they can
            // drop some entries and keep others.
            if (MediationFilter.getInstance().checkFormatCap(adFormat, mUnitInfo) != -1) {
                cachedList.remove(index);
                continue;
            }
            if (LoadRateLimiter.getInstance(SdkManager.getInstance().getContext())
                    .checkUnitRate("", mUnitInfo, MetricsHelper.getFormatType(adFormat)) != -1) {
                cachedList.remove(index);
                continue;
            }
            index++;
        }
    }

    public int getCacheMode() {
        return cacheMode;
    }

    /**
     * 是否正常处理缓存的广告
     */
    public boolean isRealCache() {
        // True only when the mode is exactly 2; MODE_NONE and MODE_TEMP both return false.
        return cacheMode == CacheMode.MODE_REAL;
    }

    public void addToCache(CacheInfo cacheInfo) {
        //此处需要使用强制刷新
        List<CacheInfo> cachedList = getCachedAds();
        MCAdInfo adInfo = cacheInfo.getAdInfo();
        MCMediationAdapter adapter = cacheInfo.getMediationAdapter();
        MCNativeAd mcNativeAd = cacheInfo.getNativeAd();
        boolean needAdd = true;
        // Only formats that are neither native nor ad-view have their not-ready entries pruned
        // here; the list is then fetched again so the pruned entries do not take part in the
        // duplicate check.
        if (adFormat != MCAdFormat.NATIVE && !adFormat.isAdViewAd()){
            //只处理非native的过期缓存
            removeUnusableCache(cachedList);
            cachedList = getCachedAds();
        }
        //移除同一个id的低价
        List<CacheInfo> needRemoveCacheInfoList = new ArrayList<>();
        if (cachedList.size() > 0) {
            Iterator<CacheInfo> it = cachedList.iterator();
            while (it.hasNext()) {
                CacheInfo cache = it.next();
                // Expired entries are never used as the duplicate to compare against.
                if (cache.isExpired()) {
                    continue;
                }
                MCAdInfo cachedAdInfo = cache.getAdInfo();
                MCMediationAdapter cacheAdapter = cache.getMediationAdapter();
                // A duplicate means the same mediation id and the same mediation placement id;
                // only the first non-expired match is compared, because of the break.
                if (adInfo.getMediationId() == cachedAdInfo.getMediationId() && TextUtils.equals(adInfo.getMediationPlacementId(), cachedAdInfo.getMediationPlacementId())) {
                    double price = AdPriceCalculator.getPrice(adInfo);
                    double cachePrice = AdPriceCalculator.getPrice(cachedAdInfo);
                    // Ties keep the cached ad: with cached 0.5 and new 0.5, cachePrice < price is
                    // false, so the new ad is not added. With cached 0.5 and new 0.8, the cached
                    // adapter is destroyed, the entry is removed, and the new ad is added.
                    if (cachePrice < price) {//缓存的价格低于当前的广告价格，是删除缓存，再缓存现在的
                        if (cacheAdapter != null) {
                            try {
                                // The losing adapter is destroyed right away on the calling
                                // thread; any failure is caught, so the replacement still goes
                                // ahead.
                                cacheAdapter.destroy();
                            } catch (Throwable throwable) {
                                throwable.printStackTrace();
                            }
                        }
                        needRemoveCacheInfoList.add(cache);
                        needAdd = true;
                    } else {//缓存的价格高于现在的广告，则不add
                        needAdd = false;
                    }
                    break;
                }
            }
        }
        if (!needRemoveCacheInfoList.isEmpty()) {
            // Removals are done under the list lock so they do not interleave with snapshot copies
            // made in collectCachedAds.
            synchronized (cacheList) {
                cacheList.removeAll(needRemoveCacheInfoList);
            }
        }
        if (needAdd) {
            LogUtils.logIfEnabled("velvatra", "add cache, ad info=" + adInfo + ", adapter=" + adapter + (mcNativeAd != null ? ", mcNativeAd=" + mcNativeAd : ""));
            cacheList.add(cacheInfo);
        }
        // The list is sorted again after every add, so index 0 always follows CacheInfo's natural
        // ordering.
        if (cacheList.size() > 1) {
            Collections.sort(cacheList);
        }
    }

    public void removeUnusableCache(List<CacheInfo> cachedList) {
        // Same pruning as removeOutdatedCache, but with no report array, so nothing is recorded.
        removeOutdatedCache(cachedList, null);
    }

    /**
     * 清理过期的缓存
     */
    public void removeOutdatedCache(List<CacheInfo> cachedList, final JSONArray cacheArray) {
        // Ad-view formats are never pruned here.
        if (adFormat.isAdViewAd()) {
            return;
        }
        if (cachedList.size() == 0) {
            return;
        }
        List<CacheInfo> needRemoveCacheInfoList = new ArrayList<>();
        Iterator<CacheInfo> iterator = cachedList.iterator();
        while (iterator.hasNext()) {
            try {
                CacheInfo cacheInfo = iterator.next();
                final MCMediationAdapter adapter = cacheInfo.getMediationAdapter();
                // Not-ready entries are reported with result 0 and reason 0, destroyed on the
                // mediation thread, and removed from cacheList. The caller's list, which may be a
                // copy, keeps them.
                if (!adapter.isAdReady()) {
                    if (VELVATRA.isLogDebug()) {
                        LogUtils.logIfEnabled("velvatra", "removeOutdatedCache: " + cacheInfo.getAdInfo());
                    }

                    if (cacheArray != null) {
                        // A null report array turns reporting off; ready entries are recorded with
                        // result 1 and no reason field.
                        appendReport(cacheArray, adapter.getTrackingInfo(), false, 0);
                    }
                    needRemoveCacheInfoList.add(cacheInfo);
                    // Destroying happens asynchronously, so the adapter may still be alive when
                    // this method returns; errors thrown by destroy are swallowed.
                    ThreadManager.getInstance().executeMediation(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                adapter.destroy();
                            } catch (Throwable throwable) {

                            }
                        }
                    });
                } else if (cacheArray != null) {
                    //record
                    appendReport(cacheArray, adapter.getTrackingInfo(), true, -1);
                }
            } catch (Throwable throwable) {
                // A failure on one entry, such as a null adapter, is caught, and that entry is
                // neither reported nor removed.
                throwable.printStackTrace();
            }
        }
        if (!needRemoveCacheInfoList.isEmpty()) {
            synchronized (cacheList) {
                cacheList.removeAll(needRemoveCacheInfoList);
            }
        }
    }


    /**
     * 添加临时广告缓存
     *
     * @param adCache 广告缓存
     */
    public synchronized void addTempCache(CacheInfo adCache) {
        LogUtils.logIfEnabled("velvatra", "add temp cache, " + adCache);
        // Null entries are ignored; the method is synchronized on this object, while other code
        // locks the list itself.
        if (adCache != null && tempCacheList != null) {
            tempCacheList.add(adCache);
        }
    }

    /**
     * 将临时缓存转入正式缓存
     */
    public void changeToRealCache() {
        // Each drained entry goes through addToCache, so duplicate-price filtering and expiry
        // pruning also apply to entries promoted from the temporary list.
        List<CacheInfo> list = drainTempCache();
        if (list != null && !list.isEmpty()) {
            Logger.logError("velvatra", "changeToRealCache, handle temp cache");
            for (CacheInfo cacheInfo : list) {
                addToCache(cacheInfo);
            }
        }
    }

    /**
     * 获取缓存，不包括临时缓存
     *
     * @return 缓存广告
     */
    public List<CacheInfo> getCachedAds() {
        // False means the temporary list is not merged in.
        return collectCachedAds(false);
    }

    /**
     * Returns -1 when nothing blocks the whole placement. Otherwise it returns the placement cap
     * code or the placement rate code, and the list is left untouched. An empty or null list
     * always returns -1 without running any check.
     */
    public int checkBlockedByRules(List<CacheInfo> cachedList, MCAdFormat adFormat, String placementId, StrategyConfig strategyConfig, JSONArray cacheArray) {
        if (cachedList == null || cachedList.isEmpty()) {
            return -1;
        }

        // Placement-wide checks run first and stop the method early; the per-unit checks below run
        // only if both pass.
        int triggerRes = MediationFilter.getInstance().checkPlacementCap(placementId, strategyConfig);
        if (triggerRes != -1) {
            return triggerRes;
        }

       triggerRes = LoadRateLimiter.getInstance(SdkManager.getInstance().getContext())
                .checkPlacementRate(strategyConfig, placementId);
        if (triggerRes != -1) {
            return triggerRes;
        }

        final List<CacheInfo> needRemoveCacheInfoList = new ArrayList<>();
        Iterator<CacheInfo> iterator = cachedList.iterator();
        int position = 0;
        while (iterator.hasNext()) {
            // position is taken before next(), so the priority reported equals the entry's index
            // in the list being scanned.
            int priority = position++; // 广告逐条核对，序号从0开始
            try {
                CacheInfo cacheInfo = iterator.next();
                MCMediationAdapter adapter = cacheInfo.getMediationAdapter();
                AdUnitConfig mUnitInfo = adapter.getLoadInfo().getMediationUnitInfo();

                // The unit rate check runs before the format cap check; an entry that fails the
                // first is reported once and skipped, so it is never checked against the second.
                triggerRes = LoadRateLimiter.getInstance(SdkManager.getInstance().getContext())
                        .checkUnitRate("", mUnitInfo,
                                MetricsHelper.getFormatType(adFormat));

                if (triggerRes != -1) {
                    // The raw check code is passed through mapErrorCode before it goes into the
                    // report; with a null report array, appendReport does nothing.
                    appendReport(cacheArray, adapter.getTrackingInfo(), false, mapErrorCode(triggerRes), priority, mUnitInfo.getUnitId() + "");
                    needRemoveCacheInfoList.add(cacheInfo);
                    continue;
                }

                triggerRes = MediationFilter.getInstance().checkFormatCap(adFormat, mUnitInfo);
                if (triggerRes != -1) {
                    appendReport(cacheArray, adapter.getTrackingInfo(), false, mapErrorCode(triggerRes), priority, mUnitInfo.getUnitId() + "");
                    needRemoveCacheInfoList.add(cacheInfo);
                }
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        if (!needRemoveCacheInfoList.isEmpty()) {
            synchronized (cacheList) {
                // Blocked entries are removed from the caller's list, not from cacheList, so they
                // stay in the real cache. The method still returns -1 after such removals.
                cachedList.removeAll(needRemoveCacheInfoList);
            }
        }

        return -1;
    }


    public List<CacheInfo> collectCachedAds(boolean addTemp) {
        //强制刷新缓存
        refreshCachePrices();
        List<CacheInfo> reallyCache = null;
        synchronized (cacheList) {
            // A fresh ArrayList is returned, so callers can remove entries from it without
            // changing the cache.
            reallyCache =new ArrayList<>(cacheList);
        }
        if (addTemp) {
            synchronized (tempCacheList) {
                reallyCache.addAll(tempCacheList);
            }
        }
        // Sorting again is needed when temporary entries were merged in, because they are not in
        // sorted order.
        Collections.sort(reallyCache);
        return reallyCache;
    }

    public void destroyAll() {
        // Temporary entries are destroyed first; if one destroy throws, the rest of that loop and
        // the clear are skipped, and the error is reported as a code event.
        try {
            //销毁临时缓存
            for (CacheInfo cacheInfo : tempCacheList) {
                if (cacheInfo != null) {
                    MCMediationAdapter mediationAdapter = cacheInfo.getMediationAdapter();
                    LogUtils.logIfEnabled("velvatra", "the destroy method is called, start to destroy temp cached ad, " + mediationAdapter.getLoadInfo());
                    mediationAdapter.destroy();
                }
            }
            tempCacheList.clear();
        } catch (Throwable t) {
            AgentEventManager.reportCodeEvent("unexpected temp destroy error", t.getMessage() + ", " + CommonUtils.join(t.getStackTrace()), SdkManager.getInstance().getAppId(), "");
        }
        try {
            // The real cache is walked through a copy, and each destroy has its own catch, so one
            // failing adapter does not stop the rest; cacheList is cleared only after the loop.
            List<CacheInfo> cachedList = getCachedAds();
            if (cachedList == null) {
                return;
            }
            if (cachedList.size() <= 0) {
                return;
            }
            Iterator<CacheInfo> iterator = cachedList.iterator();
            while (iterator.hasNext()) {
                CacheInfo cacheInfo = iterator.next();
                try {
                    MCMediationAdapter mediationAdapter = cacheInfo.getMediationAdapter();
                    LogUtils.logIfEnabled("velvatra", "the destroy method is called, start to destroy cached ad, " + mediationAdapter.getLoadInfo());
                    mediationAdapter.destroy();
                } catch (Throwable ft) {
                    LogUtils.logThrowable("velvatra", "destroy error", ft);
                    ft.printStackTrace();
                }
            }
            cacheList.clear();
        } catch (Throwable e) {
            AgentEventManager.reportCodeEvent("unexpected destroy error", e.getMessage() + ", " + CommonUtils.join(e.getStackTrace()), SdkManager.getInstance().getAppId(), "");
        }
    }

    /**
     * 销毁缓存中的 MCNativeAd 及其对应的广告
     */
    public void destroyNativeAd(MCNativeAd mcNativeAd) {
        if (mcNativeAd == null) {
            return;
        }
        // The native ad is marked expired before any matching adapter is destroyed.
        LogUtils.logVelvatraPlain("[call] destroy, destroying native ad, mcNativeAd=" + mcNativeAd);
        //标记为过期
        mcNativeAd.setExpired();

        List<CacheInfo> cachedList = getCachedAds();
        List<CacheInfo> removeList = new ArrayList<>();
        if (cachedList != null && cachedList.size() > 0) {
            Iterator<CacheInfo> iterator = cachedList.iterator();
            while (iterator.hasNext()) {
                CacheInfo cacheInfo = iterator.next();
                // Matching uses object identity, so only entries that hold this exact native ad
                // instance are destroyed and removed.
                if (cacheInfo.getNativeAd() == mcNativeAd) {
                    try {
                        MCMediationAdapter mediationAdapter = cacheInfo.getMediationAdapter();
                        LogUtils.logIfEnabled("velvatra", "the destroy method is called, start to destroy ad, " + mediationAdapter.getLoadInfo());
                        mediationAdapter.destroy();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                    //将销毁的广告放入需要删除的列表
                    removeList.add(cacheInfo);
                }
            }
        }

        //删除已经销毁的广告
        if (!removeList.isEmpty()) {
            synchronized (cacheList) {
                cacheList.removeAll(removeList);
            }
        }
    }

    public void removeFromCache(CacheInfo firstReadyInfo) {
        if (firstReadyInfo != null) {
            // Removal relies on CacheInfo's equals; a null argument does nothing.
            cacheList.remove(firstReadyInfo);
        }
    }

    /**
     * 获取ready的缓存
     */
    public List<CacheInfo> fetchReadyCache(boolean jumpDirectly, StrategyConfig config, final int tryCount) {
        // When jumpDirectly is false, the result holds at most one ad, the first ready one in
        // sorted order. When it is true, every ready entry that passes the checks is returned.
        List<CacheInfo> cachedList = getCachedAds();
        final List<CacheInfo> needRemoveCacheInfoList = new ArrayList<>();
        final JSONArray cacheArray = new JSONArray();
        List<CacheInfo> readyAdList = new ArrayList<>();
        // A null report array is passed here, so entries removed by the per-unit rules leave only
        // this copy and are not reported. A non-(-1) result skips the scan and leaves the returned
        // list empty.
        int blockReason = checkBlockedByRules(cachedList, adFormat, placementId, config, null);
        if (cachedList.size() > 0 && blockReason == -1) {
            Iterator<CacheInfo> iterator = cachedList.iterator();
            int position = 0;
            while (iterator.hasNext()) {
                int priority = position++;
                try {
                    CacheInfo cacheInfo = iterator.next();
                    final MCMediationAdapter adapter = cacheInfo.getMediationAdapter();
                    AdUnitConfig mUnitInfo = adapter.getLoadInfo().getMediationUnitInfo();

                    int triggerRes = LoadRateLimiter.getInstance(SdkManager.getInstance().getContext())
                            .checkUnitRate("", mUnitInfo,
                                    MetricsHelper.getFormatType(adFormat));

                    // The unit rules are checked again for each remaining entry, and failures are
                    // reported to cacheArray with their mapped reason and index; such entries are
                    // skipped but stay in the real cache.
                    if (triggerRes != -1) {
                        appendReport(cacheArray, adapter.getTrackingInfo(), false, mapErrorCode(triggerRes), priority, mUnitInfo.getUnitId() + "");
                        continue;
                    }

                    triggerRes = MediationFilter.getInstance().checkFormatCap(adFormat, mUnitInfo);
                    if (triggerRes != -1) {
                        appendReport(cacheArray, adapter.getTrackingInfo(), false, mapErrorCode(triggerRes), priority, mUnitInfo.getUnitId() + "");
                        continue;
                    }

                    if (adapter.isAdReady()){
                        LogUtils.logVelvatraPlain("is ad ready? true\n " + cacheInfo.getAdInfo());
                        readyAdList.add(cacheInfo);
                        appendReport(cacheArray, adapter.getTrackingInfo(), true, -1);
                        // When breaking on the first ready ad, the entries after it are neither
                        // reported nor pruned.
                        if (!jumpDirectly) {
                            break;
                        }
                    } else {
                        if (VELVATRA.isLogDebug()) {
                            LogUtils.logIfEnabled("velvatra", "isAdReady removeOutdatedCache: " + cacheInfo.getAdInfo());
                        }

                        appendReport(cacheArray, adapter.getTrackingInfo(), false, 0);
                        // A not-ready entry is reported with reason 0, removed from cacheList
                        // afterwards, and destroyed on the mediation thread.
                        needRemoveCacheInfoList.add(cacheInfo);
                        ThreadManager.getInstance().executeMediation(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    adapter.destroy();
                                } catch (Throwable throwable) {

                                }
                            }
                        });
                    }
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
            if (!needRemoveCacheInfoList.isEmpty()) {
                synchronized (cacheList) {
                    cacheList.removeAll(needRemoveCacheInfoList);
                }
            }
        }

        //上报缓存检查结果
        if (tryCount > 0) {
            try {
                if (readyAdList.size() > 0 && blockReason == -1) {
                    // The success report uses the tracking info of the first ready ad.
                    AdTrackingInfo mrt = readyAdList.get(0).getMediationAdapter().getTrackingInfo();
                    AgentEventManager.reportLoadResult(true, -1, mrt, cacheArray, tryCount);
                } else {
                    RemoteConfig remoteConfig = SdkManager.getInstance().getRemoteConfig();
                    AdTrackingInfo mrt = AdUtils.createTrackingInfo("", placementId, remoteConfig, 0, adFormat);
                    mrt.setReason(blockReason);
                    // The failure code is 1 when a remote config exists and 4 when it is null; the
                    // block reason is attached to the tracking info. If the placement was blocked,
                    // cacheArray is empty.
                    AgentEventManager.reportLoadResult(false, remoteConfig != null ? 1 : 4, mrt, cacheArray, tryCount);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return readyAdList;
    }

    /**
     * 确定获胜广告源
     *
     * @param session
     * @return 确定后的获胜广告源，如果没有获胜的广告源，则返回null
     */
    public CacheInfo getWinMediationAdapter(String session, List<CacheInfo> cachedList, boolean refreshWithCache, StrategyConfig config) {
        // Every rule and readiness result below is collected in this array for the event reported
        // on failure.
        JSONArray cacheArray = new JSONArray();

        //检查该广告对应的三方广告源加载的广告仍然可用
        int blockReason = checkBlockedByRules(cachedList, adFormat, placementId, config, cacheArray);

        removeOutdatedCache(cachedList, cacheArray);
        // removeOutdatedCache takes not-ready ads out of the real cache only; they leave this
        // list too, so none of them is picked to show.
        if (!adFormat.isAdViewAd()) {
            // Walking backwards lets remove(i) drop entries without shifting the indices still to
            // be visited. A check that throws leaves its entry in place.
            for (int i = cachedList.size() - 1; i >= 0; i--) {
                try {
                    if (!cachedList.get(i).getMediationAdapter().isAdReady()) {
                        cachedList.remove(i);
                    }
                } catch (Throwable ignore) {
                }
            }
        }

        // No winner is returned when the list ends up empty or the placement is blocked. The event
        // is reported only when refreshWithCache is set: it uses the block reason if there is one,
        // and otherwise 1 or 4 depending on whether a remote config exists.
        if (cachedList.size() == 0 || blockReason != -1) {
            if (refreshWithCache) {
                RemoteConfig remoteConfig = SdkManager.getInstance().getRemoteConfig();
                AdTrackingInfo mrt = AdUtils.createTrackingInfo(session == null ? "" : session, placementId, remoteConfig, 0, adFormat);
                mrt.setReason(blockReason);
                AgentEventManager.reportEventCode(mrt,
                        blockReason == -1 ? (remoteConfig != null ? 1 : 4) : blockReason,
                        cacheArray.toString());
            }
            return null;
        }
        // The same price id is set on the winner and on every loser, and is also passed to a bid
        // task cancellation.
        String priceCpId = AdPriceCalculator.createPriceCpId(session);

        CacheInfo firstInfo = cachedList.get(0);
        MCMediationAdapter winAdapter = firstInfo != null ? firstInfo.getMediationAdapter() : null;
        MCAdInfo winAdInfo = firstInfo != null ? firstInfo.getAdInfo() : null;
        if (winAdapter != null && winAdInfo != null) {
            try {
                AdTrackingInfo adTrackingInfo = winAdapter.getTrackingInfo();
                // The show id is built from the session, the winner's request id and the current
                // time, and is stored on the winner's tracking info before notifyWin.
                String showId =  AdPriceCalculator.createShowId(session, adTrackingInfo.getRequestId(),System.currentTimeMillis());
                Logger.logInfo("showId", "showId = "+showId);
                adTrackingInfo.setShowId(showId);
                adTrackingInfo.setPriceCpId(priceCpId);
                String waterfallInfo = null;
                AdTrackingInfo secondTracking = null;
                Map<String, Object> info = new HashMap<>();
                info.put("weight", winAdapter.getLoadInfo().getWeight());
                // Second-price data exists only when at least two entries survive; with one entry,
                // no loser is notified.
                boolean useSecond = cachedList.size() > 1;
                if (useSecond) {  // use second price
                    MCAdInfo secondAdInfo = cachedList.get(1).getAdInfo();
                    secondTracking = cachedList.get(1).getMediationAdapter().getTrackingInfo();
                    // The price is multiplied by 1000 before it is sent; a second price of 0.0025
                    // is sent as 2.5.
                    info.put("second_price", AdPriceCalculator.getPrice(secondAdInfo) * 1000);
                    info.put("origin_irld", secondAdInfo.getOriginJsonString());
                    info.put("bidding_name", cachedList.get(1).getMediationAdapter().getMediationName());
                    waterfallInfo = buildWaterfallInfo(cachedList);
                    // The waterfall info is attached only for a winner with mediation id 1, and
                    // buildWaterfallInfo leaves out entries with that id.
                    if (winAdInfo.getMediationId() == 1 && waterfallInfo != null) {
                        info.put("waterfall_info", waterfallInfo);
                    }
                }
                LogUtils.logIfEnabled("velvatra", "getWinMediationAdapter, notify win ad info=" + winAdInfo + "\n, notifyExtra=" + info + "\n " + winAdapter.getLoadInfo());
                // The win event is tracked before the winning adapter is notified, and losers are
                // notified after the winner.
                reportWinEvent(adTrackingInfo, secondTracking);
                winAdapter.notifyWin(info);//竞价胜利，告诉赢家
                if (useSecond) {
                    notifyLosers(cachedList, winAdapter, winAdInfo, adTrackingInfo, priceCpId, waterfallInfo);
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            // Cancelling the bid task needs both the switch in the config and at least one cached
            // entry with mediation id 4. hasBiddingCache reads the real cache, not this filtered
            // list.
            if (config.isAmBpSw() && hasBiddingCache()) {
                BidRequest bidRequest = new BidRequest();
                bidRequest.requestId = session;
                bidRequest.placementId = placementId;
                bidRequest.priceCpId = priceCpId;
                bidRequest.config = config;
                bidRequest.items = cachedList;
                BidManager.getInstance(context).cancelTask(bidRequest);
            }
        } else {
            LogUtils.logVelvatraPlain("getWinMediationAdapter, winAdapter or winAdInfo is null.");
            return null;
        }
        return firstInfo;
    }

    /**
     * 获取第一缓存的数据
     */
    public CacheInfo getFirstCache() {
        // Reads cacheList directly, without refreshing prices or sorting again, so the order is
        // the one left by the last sort.
        return cacheList.isEmpty() ? null : cacheList.get(0);
    }

    public boolean isCacheEmpty() {
        return cacheList.isEmpty();
    }

    /**
     * True when any real-cache entry has mediation id 4; getCachedAds also refreshes prices as a
     * side effect.
     */
    public boolean hasBiddingCache() {
        boolean hasBiddingWF = false;
        List<CacheInfo> list = getCachedAds();
        for (CacheInfo info : list) {
            if (info.getAdInfo().getMediationId() == 4) {
                hasBiddingWF = true;
                break;
            }
        }
        return hasBiddingWF;
    }

    /**
     * Does nothing when jsonArray is null. A non-empty unitId overwrites the unit id taken from
     * the tracking info. A position or reason of -1 leaves that field out, and result is 1 when
     * hasVideo is true and 0 otherwise.
     */
    public final void appendReport(JSONArray jsonArray, AdTrackingInfo mrt, boolean hasVideo, int reason, int position, String unitId) {
        if (jsonArray == null) {
            return;
        }
        JSONObject obj = new JSONObject();
        try {
            if (mrt != null) {
                obj.put("mediation_id", mrt.getMediationId());
                obj.put("unit_id", mrt.getUnitId());
                obj.put("nw_firm_id", mrt.getNwFirmId());
                obj.put("nw_firm_name", mrt.getNwFirmName());
                obj.put("mm_nw_ver", mrt.getMmNwVer());
            }
            if (position != -1) {
                obj.put("priority", position);
            }
            if (!TextUtils.isEmpty(unitId)){
                obj.put("unit_id", unitId);
            }
            obj.put("result", hasVideo ? 1 : 0);
            if (reason != -1) {
                obj.put("reason", reason);
            }
        } catch (Exception e) {
            // A JSON error is logged, and the object is still appended, perhaps with only some of
            // its fields.
            e.printStackTrace();
        }
        jsonArray.put(obj);
    }

    public final void appendReport(JSONArray jsonArray, AdTrackingInfo mrt, boolean hasVideo, int reason) {
        // Leaves out priority and keeps the tracking info's unit id.
        appendReport(jsonArray, mrt, hasVideo, reason, -1, "");
    }


    /**
     * 取出并清空临时缓存
     *
     * @return 临时缓存，为空时返回null
     */
    public final List<CacheInfo> drainTempCache() {
        // Returns null for an empty list. Because this check runs outside the lock, a list emptied
        // at the same moment can yield an empty copy instead.
        if (tempCacheList.isEmpty()) {
            return null;
        }
        // This local variable hides the cacheList field; the field is not touched here.
        List<CacheInfo> cacheList = null;
        // Copying and clearing under one lock means an entry added at the same moment is either
        // drained or left for the next drain, never lost.
        synchronized (tempCacheList) {
            cacheList = new ArrayList<>(tempCacheList);
            tempCacheList.clear();
        }
        return cacheList;
    }

    /**
     * 更新一下缓存中的数据，不在这里做其他的业务
     */
    public final synchronized void refreshCachePrices() {
        //把广告里面配置的广告价格刷新，进行下重排
        if (cacheList == null || cacheList.isEmpty()) {
            return;
        }
        List<CacheInfo> items;
        synchronized (cacheList) {
            items = new ArrayList<>(cacheList);
        }
        for (int i = 0; i < items.size(); i++) {
            CacheInfo cache = items.get(i);
            MCAdInfo cachedInfo = cache.getAdInfo();
            MCMediationAdapter adapter = cache.getMediationAdapter();
            // Only MediationAdInfo entries can be repriced; any other ad info keeps its price.
            if (cachedInfo instanceof MediationAdInfo) {
                double oldPrice = ((MediationAdInfo) cache.getAdInfo()).getUsdRevenue();
                //主要为了更新价格，所以需要使用前一个的nativeAd
                MCNativeAd nativeAd = cache.getAdInfo().getNativeAd();
                // A null result from the adapter means no new price, and the entry stays as it is.
                IAdInfo realCachePriceInfo = adapter.getRealCachePriceInfo();
                if (realCachePriceInfo != null) {
                    MediationAdInfo mediationAdInfo = new MediationAdInfo(adapter, cache.loadInfo, realCachePriceInfo, adFormat, nativeAd);
                    double newPrice = mediationAdInfo.revenue;
                    // An entry is replaced only when the new revenue differs exactly from the old
                    // USD revenue.
                    if (oldPrice != newPrice) {
                        Logger.logInfo("checkPriceWithMoreHighPriceCache", "new cache info update,old price = " + oldPrice + " new price = " + newPrice);
                        cache.setAdInfo(mediationAdInfo);
                        AdTrackingInfo adTrackingInfo = adapter.getTrackingInfo();
                        double oldUsdRevenue= adTrackingInfo.getRevenue();
                        // The tracking info is rebuilt from the new ad info, but its previous
                        // revenue value is put back afterwards, so only the other fields change.
                        AdUtils.updateTrackingInfo(adTrackingInfo, cache.getAdInfo());
                        adTrackingInfo.setRevenue(oldUsdRevenue);
                    }
                }
            }
        }
        Collections.sort(cacheList);
    }

    /**
     * 错误码映射表
     */
    public final int mapErrorCode(int errorCode) {
        // Codes 4, 5, 7, 8, 10 and 11 are renumbered; any other code passes through unchanged. For
        // example, 7 becomes 10, while 6 stays 6.
        int reason = errorCode;
        switch (errorCode) {
            case 4: {
                reason = 8;
                break;
            }
            case 5: {
                reason = 9;
                break;
            }
            case 7: {
                reason = 10;
                break;
            }
            case 8: {
                reason = 11;
                break;
            }
            case 10: {
                reason = 12;
                break;
            }
            case 11: {
                reason = 13;
                break;
            }
        }
        return reason;
    }

    /**
     * 对败者发送lose事件
     */
    public final void notifyLosers(List<CacheInfo> cachedList, MCMediationAdapter winAdapter, MCAdInfo winAdInfo, AdTrackingInfo adTrackingInfo, String priceCpId, String waterfallInfo) {
        // 上报 Bidding lose 信息
        double biddingPrice = AdPriceCalculator.getPrice(winAdInfo);
        // Starts at index 1 because index 0 is the winner; a failure for one loser is caught, and
        // the remaining losers are still notified.
        for (int index = 1; index < cachedList.size(); ++index) {
            try {
                CacheInfo cacheInfo = cachedList.get(index);
                MCAdInfo cachedInfo = cacheInfo.getAdInfo();
                MCMediationAdapter loseAdapter = cacheInfo.getMediationAdapter();

                //给lose设置price_cp_id
                AdTrackingInfo loseMrt = loseAdapter.getTrackingInfo();
                loseMrt.setPriceCpId(priceCpId);

                Map<String, Object> params = new HashMap<>();
                params.put("bidding_name", winAdapter.getMediationName());
                params.put("origin_irld", winAdInfo.getOriginJsonString());
                params.put("weight", loseAdapter.getLoadInfo().getWeight());
                // Only losers with mediation id 1 receive the waterfall info.
                if (cachedInfo.getMediationId() == 1 && waterfallInfo != null) {
                    params.put("waterfall_info", waterfallInfo);
                }
                // The loss reason is "102" when the winner's revenue precision is exactly "exact",
                // and "103" otherwise; it is used for both the tracked loss event and the adapter
                // notice.
                String loseReason = TextUtils.equals(winAdInfo.getRevenuePrecision(), "exact") ? "102" : "103";
                reportLossEvent(adTrackingInfo, loseMrt, loseReason);
                loseAdapter.notifyLoss(loseReason, biddingPrice * 1000, params);
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
    }

    public final void reportWinEvent(AdTrackingInfo tracking, AdTrackingInfo secondTracking) {
        // Nothing is tracked without tracking info; secondTracking may be null when only one ad
        // survived.
        if (tracking == null) {
            return;
        }
        tracking.setWinDetails(BidPayload.createBid(tracking,secondTracking));
        // The tracking info is cast to AdRequestInfo, so it must be an instance of that type, or
        // the cast throws.
        AdTrackingManager.getInstance(context).track(22, (AdRequestInfo) tracking);
    }

    public final void reportLossEvent(AdTrackingInfo winTracking, AdTrackingInfo loseTracking, String auction) {
        // Both tracking infos are required; if either is null, nothing is tracked.
        if (winTracking == null || loseTracking == null) {
            return;
        }
        // The loser's tracking info receives the loss details and is the one tracked, with event
        // code 23.
        loseTracking.setLossDetails(BidPayload.createBidLoss(winTracking,loseTracking,  auction));
        AdTrackingManager.getInstance(context).track(23, (AdRequestInfo) loseTracking);
    }

    public final String buildWaterfallInfo(List<CacheInfo> cached) {
        JSONArray array = new JSONArray();
        for (CacheInfo cacheInfo : cached) {
            try {
                MCAdInfo adInfo = cacheInfo.getAdInfo();
                // Entries with mediation id 1 are skipped, so the waterfall describes only the
                // other sources.
                if (adInfo.getMediationId() == 1) {
                    continue;
                }
                MCMediationAdapter adapter = cacheInfo.getMediationAdapter();
                JSONObject wfJSONObject = adapter.getWfJSONObject();
                if (wfJSONObject != null) {
                    array.put(wfJSONObject);
                }
            } catch (Throwable throwable) {
            }
        }
        // Returns null instead of an empty array when nothing was collected; the callers check for
        // null before attaching the info.
        if (array.length() == 0) {
            return null;
        }
        return array.toString();
    }
}
