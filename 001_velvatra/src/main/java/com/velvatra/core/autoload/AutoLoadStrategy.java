/*
 * Drives automatic reloads for one placement from load and show events, using per-placement remote
 * settings read once in the constructor. loadListener and internalShowListener are handed out
 * through getters. Their callbacks forward to the caller's callback or show listener and then
 * trigger a reload, a retry or a reset of retry state. A trigger fires only if auto-load is on,
 * its code is in the configured list and a controller exists. It then calls loadAd with its own
 * request code. canLoad records that a triggered request is outstanding until resetLoadState runs.
 */
package com.velvatra.core.autoload;

import com.velvatra.core.listener2.AdLoadListener;
import com.velvatra.core.agent.AgentEventManager;
import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCAdapterError;
import com.velvatra.core.api.MCError;
import com.velvatra.core.api.MCReward;
import com.velvatra.core.config.AnrDynaResolver;
import com.velvatra.core.listener.AdListener;
import com.velvatra.core.load.CacheInfo;
import com.velvatra.core.load.PlacementAdController;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.schedule.PageCache;
import com.velvatra.core.schedule.RetryHandler;
import com.velvatra.core.strategy.RemoteConfig;
import com.velvatra.core.strategy.StrategyConfig;
import com.velvatra.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class AutoLoadStrategy {

    private PlacementAdController adLoader;

    private String placementId;

    /**
     * Forwards each load event to adLoadCallback, which is read at call time, so a callback set
     * after construction still receives events.
     */
    private AdLoadListener loadListener = new AdLoadListener() {
        @Override
        public void onAdLoaded(CacheInfo cacheInfo, boolean isOnlyPublished) {
            Logger.logInfo("AutoLoad", "onCheckToAddCache");

            if (AutoLoadStrategy.this.adLoadCallback != null) {
                AutoLoadStrategy.this.adLoadCallback.onAdLoaded(cacheInfo, isOnlyPublished);
            }
        }

        @Override
        public void onAdCached(CacheInfo cacheInfo, boolean isOnlyPublished) {
            Logger.logInfo("AutoLoad", "onAdLoadSuccess");

            if (AutoLoadStrategy.this.adLoadCallback != null) {
                AutoLoadStrategy.this.adLoadCallback.onAdCached(cacheInfo, isOnlyPublished);
            }

            // Runs after the callback. A successful cache stops any pending retry sequence and
            // clears lastReadyTime, so the next not-ready report can load at once.
            AutoLoadStrategy.this.resetRetry();
        }

        @Override
        public void onAdLoadFailed(MCError error) {
            Logger.logInfo("AutoLoad", "onAllAdLoadFailed");

            // Recorded before the retry starts so that onIsReady's interval check sees the time of
            // this failure.
            AutoLoadStrategy.this.lastFailTime = System.currentTimeMillis();

            if (AutoLoadStrategy.this.adLoadCallback != null) {
                AutoLoadStrategy.this.adLoadCallback.onAdLoadFailed(error);
            }

            AutoLoadStrategy.this.retryOnAllFailed();
        }

        @Override
        public void onAdAdapterError(MCAdapterError error, boolean isOnlyPublished) {
            Logger.logInfo("AutoLoad", "onAdLoadFailed");

            if (AutoLoadStrategy.this.adLoadCallback != null) {
                AutoLoadStrategy.this.adLoadCallback.onAdAdapterError(error, isOnlyPublished);
            }
        }

        @Override
        public void onAdLoadFinished() {
            Logger.logInfo("AutoLoad", "onAdLoadFinished");

            if (AutoLoadStrategy.this.adLoadCallback != null) {
                AutoLoadStrategy.this.adLoadCallback.onAdLoadFinished();
            }

            AutoLoadStrategy.this.noop();
        }
    };

    private AdListener showListener;

    /**
     * Time of the last not-ready report that started a load. 0 means none since the last cached
     * ad, which lets onIsReady load immediately.
     */
    private long lastReadyTime;

    private long lastFailTime;

    private long pollTime;

    private RetryHandler retryTimer;

    /**
     * Set false the moment any trigger requests a load. Only resetLoadState sets it back to true,
     * and isLoadIdle reports it.
     */
    private boolean canLoad = true;

    private boolean autoLoadEnabled;

    private int retryNum;

    private long retryInterval;

    /**
     * Tells the retry timer whether the latest request was itself a retry. Retry loads set it
     * true; every other trigger sets it false.
     */
    private boolean retrying;

    private MCAdFormat adFormat;

    /**
     * Set only for native and banner formats, to 2 or 1; other formats keep 0.
     */
    private int loadType;

    /**
     * Trigger codes enabled by remote config: 2 is-ready, 3 show start, 4 show failed, 5 show
     * close, 6 retry after failure, 7 scheduled poll.
     */
    private List<Integer> loadTypeList;

    private long loadCrossTime;

    private LoadCallback loadCallback;

    private static final long MIN_READY_INTERVAL = 2000;

    private static final long DEFAULT_POLL_TIME = 600000;

    private static final long DEFAULT_RETRY_INTERVAL = 15000;

    private static final int DEFAULT_RETRY_NUM = 6;

    public AutoLoadStrategy(String placementId, PlacementAdController adLoader, MCAdFormat adFormat) {
        this.adLoader = adLoader;
        this.placementId = placementId;
        this.adFormat = adFormat;

        // With no remote config or no rule for this placement, autoLoadEnabled stays false and
        // loadTypeList stays null, so no trigger ever fires.
        RemoteConfig remoteConfig = SdkManager.getInstance().getRemoteConfig();
        if (remoteConfig != null) {
            StrategyConfig cfg = remoteConfig.getSlotRuleByKey(placementId);
            if (cfg != null) {
                autoLoadEnabled = (AnrDynaResolver.getAutoReqSw(placementId, cfg.getAutoRefreshSw()) == 1);

                // Native and banner never auto-load. loadType takes the refresh type, and any
                // value other than 2 becomes 1; for example, 0 or 3 gives 1.
                if ((MCAdFormat.NATIVE == adFormat) || (MCAdFormat.BANNER == adFormat)) {
                    Logger.logInfo("AutoLoad", "Native or Banner can not support auto load");

                    autoLoadEnabled = false;
                    loadType = cfg.getRefreshType();
                    if (loadType != 2) {
                        loadType = 1;
                    }
                }

                loadTypeList = new ArrayList<Integer>();
                List<Integer> autoLoadTypeList = cfg.getAutoloadTimes();
                if (autoLoadTypeList != null) {
                    loadTypeList.addAll(autoLoadTypeList);
                }

                // A non-positive interval or poll time falls back to its default, but only a retry
                // count of exactly 0 does. So a config of 0 yields 15000 and 6.
                retryNum = cfg.getAlfRetryNum();
                retryInterval = cfg.getAlfRetryIvl();
                pollTime = cfg.getAlPollT();
                if (pollTime <= 0) {
                    pollTime = DEFAULT_POLL_TIME;
                }
                if (retryInterval <= 0) {
                    retryInterval = DEFAULT_RETRY_INTERVAL;
                }
                if (retryNum == 0) {
                    retryNum = DEFAULT_RETRY_NUM;
                }

                loadCrossTime = cfg.getLoadCrossT();
                Logger.logInfo("AutoLoad", "loadCrossTime "+ loadCrossTime);

                // Checked last so that a disabled placement overrides the switch and format logic
                // above.
                boolean dis = SdkManager.getInstance().isPlacementDisabled(placementId);
                if (dis) {
                    Logger.logInfo("AutoLoad", "PlacementId " + placementId + " is disable");
                    autoLoadEnabled = false;
                }
            }
        }
        Logger.logInfo("AutoLoad", "create process isOpenAutoLoad: " + autoLoadEnabled + " placementId : " + placementId + " format : " + adFormat + " autoLoadTypeList size : " + (loadTypeList == null ? 0 : loadTypeList.size()) + " alfRetryNum : "+ retryNum + " alfRetryIvl : " + retryInterval + " alPollTime : " + pollTime);

        // Runs at the end, after pollTime and the enable flags are set, because the poll schedule
        // depends on them.
        startScheduledLoad();
    }

    /**
     * A trigger passes only when all three checks hold; a null or empty loadTypeList fails
     * containsLoadType. Each trigger's loadAd argument is its config code plus one; for example,
     * code 3 loads with 4.
     */
    private boolean isLoadTypeEnabled(int loadType) {
        if (!autoLoadEnabled) return false;
        if (!containsLoadType(loadType)) return false;
        if (adLoader == null) return false;
        return true;
    }

    /**
     * Marks a request as outstanding and clears retrying before loading, so the retry timer is
     * told that the latest request was not a retry.
     */
    private void loadOnShowStart() {
        if (!isLoadTypeEnabled(3)) return;
        canLoad = false;
        Logger.logInfo("AutoLoad", "Call Load By Show Start");
        retrying = false;
        adLoader.loadAd(4);
    }

    private void loadOnShowFailed() {
        if (!isLoadTypeEnabled(4)) return;
        canLoad = false;
        Logger.logInfo("AutoLoad", "Call Load By Show Failed");
        retrying = false;
        adLoader.loadAd(5);
    }

    private void loadOnShowClose() {
        if (!isLoadTypeEnabled(5)) return;
        canLoad = false;
        Logger.logInfo("AutoLoad", "Call Load By Show Close");
        retrying = false;
        adLoader.loadAd(6);
    }

    /**
     * Called only from load failure; it creates or advances the retry timer.
     */
    private void retryOnAllFailed() {
        if (!isLoadTypeEnabled(6)) return;
        startRetry();
    }

    private void startScheduledLoad() {
        if (!isLoadTypeEnabled(7)) return;
        Logger.logInfo("AutoLoad", "Start Call Load By scheduled: " );
        // pollTime is both the initial delay and the period. The schedule is keyed by placement so
        // release can cancel it, and each tick skips loading while the controller reports a cached
        // ad.
        PageCache.getInstance().scheduleWithDelay(placementId, this.pollTime, this.pollTime, new PageCache.Callback() {
            @Override
            public void run() {
                if (adLoader.hasCachedAd(3)) return;
                canLoad = false;
                Logger.logInfo("AutoLoad", "Call Load By scheduled: " );
                retrying = false;
                adLoader.loadAd(8);
            }
        });
    }

    /**
     * Drops the timer so that the next failure creates a new RetryHandler.
     */
    private void resetRetry() {
        if (retryTimer != null) {
            retryTimer.reset();
            retryTimer = null;
        }
        resetLastReadyTime();
    }

    private void resetLastReadyTime() {
        lastReadyTime = 0;
    }

    private void noop() {
    }

    private boolean containsLoadType(int loadType) {
        if ((this.loadTypeList == null) ||(this.loadTypeList.isEmpty())) return false;
        for (Integer id : this.loadTypeList) {
            if (id == loadType)
                return true;
        }
        return false;
    }

    /**
     * The timer is created lazily on the first failure and reused for later failures until it
     * finishes or is reset.
     */
    private void startRetry() {
        if (retryTimer == null) {
            Logger.logInfo("AutoLoad", "create retry handler");
            retryTimer = new RetryHandler(new RetryHandler.Listener() {
                @Override
                public void onRetry(int retryCount, boolean isFinish) {
                    Logger.logInfo("AutoLoad", "Call Load By Load Failed retryCount : " + retryCount + " isFinish: "+isFinish);
                    // On the final callback the timer is reset and discarded without loading, and
                    // canLoad stays false.
                    if (isFinish) {
                        Logger.logInfo("AutoLoad", "Call Load By Load Failed finish : " + retryCount + " isFinish: "+isFinish);
                        retryTimer.reset();
                        canLoad = false;
                        retryTimer = null;
                        return;
                    }

                    canLoad = false;
                    Logger.logInfo("AutoLoad", "Call Load By Load Failed");
                    retrying = true;
                    adLoader.loadAd(7);
                }
            }, retryInterval, retryNum);
        }
        // Passes whether the latest request was a retry; a failure after a non-retry load passes
        // false.
        retryTimer.retry(retrying);
    }

    /**
     * Only a not-ready report for a format other than app-open loads. After an earlier is-ready
     * load, a new one needs a recorded failure more than 2000 ms old. Example: after a failure at
     * 10000, a report at 11500 is skipped and logged as an event, and a report at 12500 loads.
     */
    public void onIsReady(boolean ready) {
        if (!isLoadTypeEnabled(2)) return;

        if (adFormat == MCAdFormat.APP_OPEN) {
            return;
        }

        if (ready) {
            return;
        }

        long now = System.currentTimeMillis();
        if (lastReadyTime > 0) {
            // lastFailTime is never cleared, so this skip applies only until the first failure.
            if (lastFailTime == 0) {
                return;
            }
            if ((now - lastFailTime) <= MIN_READY_INTERVAL) {
                Logger.logInfo("AutoLoad", "ivl " + MIN_READY_INTERVAL + "s");
                AgentEventManager.reportIndexedEvent(null, 3, 3, -1, placementId, "");
                return;
            }
        }

        lastReadyTime = now;
        canLoad = false;
        Logger.logInfo("AutoLoad", "Call Load By isReady");
        retrying = false;
        adLoader.loadAd(3);
    }

    public AdLoadListener getLoadListener() {
        return this.loadListener;
    }

    public void setAdLoadCallback(PlacementAdController.AdLoadCallbackProxy callback) {
        this.adLoadCallback = callback;
    }

    private PlacementAdController.AdLoadCallbackProxy adLoadCallback;

    /**
     * Wraps the caller's show listener. Every event is forwarded first; display, display failure
     * and hide then trigger their reload paths.
     */
    private AdListener internalShowListener = new AdListener() {
        @Override
        public void onAdDisplayed(MCAdInfo info) {
            Logger.logInfo("AutoLoad", "onAdShow");

            if (showListener != null) {
                // Copied to a local so the call uses the listener that passed the null check even
                // if the field is replaced meanwhile.
                AdListener userShowListener = showListener;
                userShowListener.onAdDisplayed(info);
            }

            loadOnShowStart();
        }

        @Override
        public void onAdHidden(MCAdInfo info) {
            if (showListener != null) {
                AdListener userShowListener = showListener;
                userShowListener.onAdHidden(info);
            }

            // The hide event, after the user listener has seen it, drives the show-close load path.
            loadOnShowClose();
        }

        @Override
        public void onAdClicked(MCAdInfo info) {
            Logger.logInfo("AutoLoad", "onAdClick");

            if (showListener != null) {
                AdListener userShowListener = showListener;
                userShowListener.onAdClicked(info);
            }
        }

        @Override
        public void onRewardedVideoStarted(MCAdInfo info) {
            if (showListener != null) {
                AdListener userShowListener = showListener;
                userShowListener.onRewardedVideoStarted(info);
            }
        }

        @Override
        public void onRewardedVideoCompleted(MCAdInfo info) {
            if (showListener != null) {
                AdListener userShowListener = showListener;
                userShowListener.onRewardedVideoCompleted(info);
            }
        }

        @Override
        public void onAdDisplayFailed(MCAdInfo info, MCAdapterError error) {
            Logger.logInfo("AutoLoad", "onAdDisplayFailed");

            if (showListener != null) {
                AdListener userShowListener = showListener;
                userShowListener.onAdDisplayFailed(info, error);
            }

            loadOnShowFailed();
        }

        @Override
        public void onUserRewarded(MCAdInfo info, MCReward reward) {
            if (showListener != null) {
                AdListener userShowListener = showListener;
                userShowListener.onUserRewarded(info, reward);
            }
        }

        @Override
        public void onUserRewardFailed(MCAdInfo info) {
            if (showListener != null) {
                AdListener userShowListener = showListener;
                userShowListener.onUserRewardFailed(info);
            }
        }

        @Override
        public void onAdExpanded(MCAdInfo info) {
            if (showListener != null) {
                AdListener userShowListener = showListener;
                userShowListener.onAdExpanded(info);
            }
        }

        @Override
        public void onAdCollapsed(MCAdInfo info) {
            if (showListener != null) {
                AdListener userShowListener = showListener;
                userShowListener.onAdCollapsed(info);
            }
        }

        @Override
        public void onAdRevenuePaid(MCAdInfo info) {
            if (showListener != null) {
                AdListener userShowListener = showListener;
                userShowListener.onAdRevenuePaid(info);
            }
        }
    };

    public void setShowListener(AdListener listener) {
        this.showListener = listener;
    }

    public void setLoadCallback(LoadCallback loadCallback) {
        this.loadCallback = loadCallback;
    }

    /**
     * Hands the current loadType to the registered callback; that value is 0 for formats other
     * than native and banner.
     */
    public void notifyLoadCallback() {
        if (this.loadCallback != null) {
            this.loadCallback.onLoadRetry(this.loadType);
        }
    }

    /**
     * Stops the retry timer and cancels the placement's poll schedule; the manager calls this
     * before removing the strategy.
     */
    public void release() {
        if (this.retryTimer != null) {
            this.retryTimer.reset();
            this.canLoad = false;
            this.retryTimer = null;
        }

        PageCache.getInstance().cancel(placementId);
    }

    public long getLoadCrossTime() {
        return this.loadCrossTime;
    }

    public AdListener getInternalShowListener() {
        return internalShowListener;
    }

    public int getLoadType() {
        return this.loadType;
    }

    /**
     * With auto-load off this always reports idle. Otherwise idle means no trigger has loaded
     * since the last resetLoadState.
     */
    public boolean isLoadIdle() {
        if (!autoLoadEnabled) return true;
        return canLoad;
    }

    public void resetLoadState() {
        retrying = false;
        canLoad = true;
    }

    public interface LoadCallback {
        void onLoadRetry(int loadType);
    }

}
