/*
 * Drives automatic ad reloading for one placement, using settings from the remote per-placement
 * rule. Loads can start from a periodic poll, from show events (display, display failure, hide),
 * from an explicit request, or from a retry loop after a full load failure. Each trigger is gated
 * by canLoad, which needs the switch on, a loader, and the trigger's code in the configured type
 * list. The two listener objects forward every event to the caller's listeners, then feed success,
 * failure and show events back into these triggers. Every load issued clears the ready flag, and
 * only resetFlags sets it again.
 */
package com.velvatra.core.autoload;

import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCAdapterError;
import com.velvatra.core.api.MCError;
import com.velvatra.core.api.MCReward;
import com.velvatra.core.config.AnrDynaResolver;
import com.velvatra.core.load.CacheInfo;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.util.AdLoader;
import com.velvatra.core.util.AdLoader.PlacementListener;
import com.velvatra.core.listener.AdListener;
import com.velvatra.core.listener2.AdLoadListener;
import com.velvatra.core.util.Logger;
import com.velvatra.core.schedule.PageCache;
import com.velvatra.core.schedule.RetryHandler;
import com.velvatra.core.strategy.RemoteConfig;
import com.velvatra.core.strategy.StrategyConfig;
import com.velvatra.core.report.EventReporter;

import java.util.ArrayList;
import java.util.List;

public class AutoLoadController {

    public String placementId;
    public AdLoader loader;
    public MCAdFormat format;
    /**
     * Stays false unless a rule is found and its switch resolves to group 1; native and banner
     * formats and disabled placements force it off.
     */
    public boolean autoLoadEnabled;
    /**
     * Trigger codes checked by canLoad: requestLoad uses 2, show start 3, show failed 4, show
     * close 5, full failure 6, poll 7. It is null until a rule is loaded, and a null or empty list
     * blocks every trigger.
     */
    public List<Integer> autoLoadTypes;
    public int retryCount;
    public long retryInterval;
    public long pollTime;
    /**
     * Time of the last load issued by requestLoad; 0 means requestLoad may load again, and
     * clearRetry and resetLastLoad restore it.
     */
    public long lastLoadTime;
    /**
     * Set on each full load failure and read by requestLoad for its 2-second gap.
     */
    public long lastFailTime;
    public long crossTime;
    /**
     * Set only for native and banner formats, from the rule's refresh type, where it ends up as 2
     * or 1; other formats keep the default 0.
     */
    public int loadType;

    public boolean ready = true;
    /**
     * Passed to RetryHandler.retry; only the retry callback sets it true, and every other load
     * path sets it false.
     */
    public boolean loading;
    public RetryHandler retryScheduler;

    /**
     * Milliseconds that requestLoad waits after a failure before it loads again.
     */
    public final long MIN_RELOAD_INTERVAL = 2000L;

    public final long DEFAULT_POLL_TIME = 600_000L;
    public final long DEFAULT_RETRY_INTERVAL = 15_000L;
    public final int DEFAULT_RETRY_COUNT = 6;

    public interface ReloadListener {
        void onRetry(int mediaType);
    }

    public ReloadListener reloadListener;
    public PlacementListener loadListener;
    public AdListener showListener;

    /**
     * Because scheduleLoad runs here, building a controller with auto-load on already starts the
     * poll job for this placement.
     */
    public AutoLoadController(String placementId, AdLoader loader, MCAdFormat format) {
        this.loader = loader;
        this.placementId = placementId;
        this.format = format;
        loadConfig();
        Logger.info("AutoLoad", "create process isOpenAutoLoad: " + autoLoadEnabled
                + " placementId : " + placementId + " format : " + format
                + " autoLoadTypeList size : " + (autoLoadTypes == null ? 0 : autoLoadTypes.size())
                + " alfRetryNum : " + retryCount
                + " alfRetryIvl : " + retryInterval
                + " alPollTime : " + pollTime);

        scheduleLoad();
    }

    /**
     * With no remote config or no rule for this placement it returns before touching any field, so
     * earlier values stay; on the first call that means disabled with a null type list.
     */
    public final void loadConfig() {
        RemoteConfig abConfig = SdkManager.getInstance().getRemoteConfig();
        if (abConfig == null) return;
        StrategyConfig ab = abConfig.getSlotRuleByKey(placementId);
        if (ab == null) return;

        int group = AnrDynaResolver.getAutoReqSw(placementId, ab.getAutoRefreshSw());
        autoLoadEnabled = (group == 1);
        if (MCAdFormat.NATIVE == format || MCAdFormat.BANNER == format) {
            Logger.info("AutoLoad", "Native or Banner can not support auto load");
            autoLoadEnabled = false;
            loadType = ab.getRefreshType();
            // Any refresh type other than 2 becomes 1, so both 0 and 3 give 1.
            if (loadType != 2) {
                loadType = 1;
            }
        }
        autoLoadTypes = new ArrayList<>();
        List<Integer> typeList = ab.getAutoloadTimes();
        if (typeList != null) autoLoadTypes.addAll(typeList);
        retryCount = ab.getAlfRetryNum();
        retryInterval = ab.getAlfRetryIvl();
        pollTime = ab.getAlPollT();

        // A non-positive poll time or interval falls back to 10 minutes or 15 seconds; only a
        // retry count of exactly 0 falls back to 6, so a negative count is kept.
        if (pollTime <= 0) pollTime = DEFAULT_POLL_TIME;
        if (retryInterval <= 0) retryInterval = DEFAULT_RETRY_INTERVAL;
        if (retryCount == 0) retryCount = DEFAULT_RETRY_COUNT;
        crossTime = ab.getLoadCrossT();
        Logger.info("AutoLoad", "loadCrossTime " + crossTime);
        if (SdkManager.getInstance().isPlacementDisabled(placementId)) {
            Logger.info("AutoLoad", "PlacementId " + placementId + " is disable");
            autoLoadEnabled = false;
        }
    }

    /**
     * Two nulls count as equal and one null as different. Otherwise order is ignored and only size
     * and membership are compared, so [1,2] equals [2,1], and [1,1,2] also equals [1,2,2].
     */
    public static boolean listsEqual(List<Integer> a, List<Integer> b) {
        if (a == null || b == null) return a == b;
        return a.size() == b.size() && a.containsAll(b);
    }


    /**
     * The argument is a trigger code matched against autoLoadTypes, not the loadType field.
     */
    public final boolean canLoad(int loadType) {
        if (!autoLoadEnabled) return false;
        if (!containsLoadType(loadType)) return false;
        if (loader == null) return false;
        return true;
    }

    /**
     * For the show triggers, the code passed to loadAd is one above the trigger code: 3 loads with
     * 4, 4 with 5 and 5 with 6.
     */
    public final void onShowStartLoad() {
        if (!canLoad(3)) return;

        ready = false;
        Logger.info("AutoLoad", "Call Load By Show Start");
        loading = false;
        loader.loadAd(4);
    }

    public final void onShowFailedLoad() {
        if (!canLoad(4)) return;

        ready = false;
        Logger.info("AutoLoad", "Call Load By Show Failed");
        loading = false;
        loader.loadAd(5);
    }

    public final void onShowCloseLoad() {
        if (!canLoad(5)) return;

        ready = false;
        Logger.info("AutoLoad", "Call Load By Show Close");
        loading = false;
        loader.loadAd(6);
    }

    /**
     * Entered from loadCallback.onAdLoadFailed; with code 6 allowed, each full failure feeds the
     * retry loop.
     */
    public final void onAllLoadFailed() {
        if (!canLoad(6)) return;

        startRetry();
    }

    public final synchronized void scheduleLoad() {
        // If poll code 7 is not allowed, no job is scheduled; refreshConfig cancels the previous
        // job by placementId before calling this again.
        if (!canLoad(7)) return;

        Logger.info("AutoLoad", "Start Call Load By scheduled: ");
        // First run and period are both pollTime, so with the default the first load comes after
        // 10 minutes. A tick does nothing while loader.hasAdForType(3) is true.
        PageCache.getInstance().scheduleWithDelay(placementId, pollTime, pollTime, new PageCache.Callback() {
            @Override
            public void run() {
                if (!loader.hasAdForType(3)) {
                    ready = false;
                    Logger.info("AutoLoad", "Call Load By scheduled: ");
                    loading = false;
                    loader.loadAd(8);
                }
            }
        });
    }

    /**
     * Called after a successful cache. Dropping the handler makes the next failure start a fresh
     * retry cycle, and zeroing lastLoadTime lets requestLoad load again.
     */
    public final synchronized void clearRetry() {
        if (retryScheduler != null) {
            retryScheduler.stop();
            retryScheduler = null;
        }
        lastLoadTime = 0;
    }

    public final void resetLastLoad() {
        lastLoadTime = 0;
    }

    public final void noop() {
    }

    public final boolean containsLoadType(int loadTypeTemp) {
        if (autoLoadTypes == null || autoLoadTypes.isEmpty()) return false;

        for (Integer autoLoadType : autoLoadTypes) {
            // The Integer element is unboxed for ==, so values are compared, not object identity.
            if (autoLoadType == loadTypeTemp) {
                return true;
            }
        }

        return false;
    }

    /**
     * The handler is built once per cycle from the current interval and count, and later failures
     * reuse it, each passing the loading flag to retry. When the handler reports finish it stops
     * itself and is dropped, so the next failure begins a new cycle.
     */
    public final synchronized void startRetry() {
        if (retryScheduler == null) {
            Logger.info("AutoLoad", "create retry handler");
            retryScheduler = new RetryHandler(new RetryHandler.Listener() {
                @Override
                public void onRetry(int retryCountTemp, boolean isFinish) {
                    Logger.info("AutoLoad", "Call Load By Load Failed retryCount : " + retryCountTemp + " isFinish: " + isFinish);
                    if (isFinish) {
                        Logger.info("AutoLoad", "Call Load By Load Failed finish : " + retryCountTemp + " isFinish: " + isFinish);
                        retryScheduler.stop();
                        ready = false;
                        retryScheduler = null;
                        return;
                    }
                    ready = false;
                    Logger.info("AutoLoad", "Call Load By Load Failed");
                    // This is the only place that sets loading true, so the next startRetry tells
                    // the handler that the previous load came from a retry.
                    loading = true;
                    loader.loadAd(7);
                }
            }, retryInterval, retryCount);
        }
        retryScheduler.retry(loading);
    }


    /**
     * Takes a snapshot of the fields, reloads them, and rebuilds only what changed. The poll job
     * is rebuilt when the switch, poll time or type list differ, and the retry handler when the
     * interval or count differ.
     */
    public synchronized void refreshConfig() {
        boolean oldAutoLoadEnabled = autoLoadEnabled;
        long oldPollTime = pollTime;
        long oldRetryInterval = retryInterval;
        int oldRetryCount = retryCount;
        List<Integer> oldAutoLoadTypes = autoLoadTypes == null ? null : new ArrayList<Integer>(autoLoadTypes);

        loadConfig();

        boolean scheduleChanged = autoLoadEnabled != oldAutoLoadEnabled
                || pollTime != oldPollTime
                || !listsEqual(oldAutoLoadTypes, autoLoadTypes);

        // If the switch has turned off, the old job is cancelled and scheduleLoad returns at
        // canLoad, which leaves no poll running.
        if (scheduleChanged) {
            PageCache.getInstance().cancel(placementId);
            scheduleLoad();
        }

        // A running handler is stopped and dropped rather than updated, so the next startRetry
        // builds one with the new values.
        if (retryInterval != oldRetryInterval || retryCount != oldRetryCount) {
            if (retryScheduler != null) {
                retryScheduler.stop();
                retryScheduler = null;
            }
        }

        Logger.info("AutoLoad", "refreshConfig: placementId=" + placementId
                + ", scheduledChanged=" + scheduleChanged
                + ", isOpenAutoLoad=" + autoLoadEnabled
                + ", alPollTime=" + pollTime
                + ", autoLoadTypeList size=" + (autoLoadTypes == null ? 0 : autoLoadTypes.size()));
    }

    /**
     * The parameter shadows the field: a true argument skips the load, while the field is set
     * false when a load is issued. The app-open format never loads through this path.
     */
    public void requestLoad(boolean loading) {
        if (!canLoad(2)) return;
        if (format == MCAdFormat.APP_OPEN) return;
        if (loading) return;
        long currentTime = System.currentTimeMillis();

        // 已发起过加载：尚未失败则跳过，失败后 2 秒内也跳过并上报
        if (lastLoadTime > 0) {
            if (lastFailTime == 0) return;
            // Example: a failure at 10,000 ms and a request at 11,500 give 1,500 ≤ 2,000, so the
            // request is reported and skipped; a request at 12,500 proceeds.
            if (currentTime - lastFailTime <= MIN_RELOAD_INTERVAL) {
                Logger.info("AutoLoad", "ivl " + MIN_RELOAD_INTERVAL + "s");
                EventReporter.reportPlacementDetail(null, 3, 3,
                        -1,
                        placementId, "");
                return;
            }
        }
        // Recording the time before loading makes later requests wait for a failure or for
        // clearRetry.
        lastLoadTime = currentTime;
        ready = false;
        Logger.info("AutoLoad", "Call Load By isReady");
        this.loading = false;
        loader.loadAd(3);
    }

    /**
     * Passes the loadType field to the registered listener, and does nothing if none is set.
     */
    public void notifyReload() {
        if (reloadListener != null) {
            reloadListener.onRetry(loadType);
        }
    }

    public void setReloadListener(ReloadListener listener) {
        this.reloadListener = listener;
    }

    public void setLoadListener(PlacementListener listener) {
        this.loadListener = listener;
    }

    /**
     * Given to the loader through getLoadCallback. Each event goes to loadListener first; then a
     * cached ad clears the retry cycle, and a full failure records its time and may start a retry.
     */
    public AdLoadListener loadCallback = new AdLoadListener() {
        @Override
        public void onAdLoaded(CacheInfo adItem, boolean fillCache) {
            Logger.info("AutoLoad", "onCheckToAddCache");
            if (loadListener != null) {
                loadListener.onAdLoaded(adItem, fillCache);
            }

        }

        @Override
        public void onAdCached(CacheInfo adItem, boolean fillCache) {
            Logger.info("AutoLoad", "onAdLoadSuccess");
            if (loadListener != null) {
                loadListener.onAdCached(adItem, fillCache);
            }
            clearRetry();
        }

        @Override
        public void onAdLoadFailed(MCError error) {
            Logger.info("AutoLoad", "onAllAdLoadFailed");
            // The time is stored before onAllLoadFailed runs, so requestLoad sees this failure
            // when it checks its 2-second gap.
            lastFailTime = System.currentTimeMillis();
            if (loadListener != null) {
                loadListener.onAdLoadFailed(error);
            }
            onAllLoadFailed();
        }

        @Override
        public void onAdAdapterError(MCAdapterError error, boolean fillCache) {
            Logger.info("AutoLoad", "onAdLoadFailed");
            if (loadListener != null) {
                loadListener.onAdAdapterError(error, fillCache);
            }
        }

        @Override
        public void onAdLoadFinished() {
            Logger.info("AutoLoad", "onAdLoadFinished");
            if (loadListener != null) {
                loadListener.onAdLoadFinished();
            }
            noop();
        }
    };

    /**
     * Only display, hide and display failure drive reloads; the other events are just forwarded.
     */
    public AdListener showCallback = new AdListener() {
        @Override
        public void onAdDisplayed(MCAdInfo adInfo) {
            Logger.info("AutoLoad", "onAdShow");
            if (showListener != null) {
                showListener.onAdDisplayed(adInfo);
            }
            onShowStartLoad();
        }

        @Override
        public void onAdClicked(MCAdInfo adInfo) {
            Logger.info("AutoLoad", "onAdClick");
            if (showListener != null) {
                showListener.onAdClicked(adInfo);
            }
        }

        @Override
        public void onAdHidden(MCAdInfo adInfo) {
            if (showListener != null) {
                showListener.onAdHidden(adInfo);
            }
            onShowCloseLoad();
        }

        @Override
        public void onRewardedVideoStarted(MCAdInfo adInfo) {
            if (showListener != null) {
                showListener.onRewardedVideoStarted(adInfo);
            }
        }

        @Override
        public void onRewardedVideoCompleted(MCAdInfo adInfo) {
            if (showListener != null) {
                showListener.onRewardedVideoCompleted(adInfo);
            }
        }

        @Override
        public void onAdDisplayFailed(MCAdInfo adInfo, MCAdapterError error) {
            Logger.info("AutoLoad", "onAdDisplayFailed");
            if (showListener != null) {
                showListener.onAdDisplayFailed(adInfo, error);
            }
            onShowFailedLoad();
        }

        @Override
        public void onUserRewarded(MCAdInfo adInfo, MCReward reward) {
            if (showListener != null) {
                showListener.onUserRewarded(adInfo, reward);
            }
        }

        @Override
        public void onUserRewardFailed(MCAdInfo adInfo) {
            if (showListener != null) {
                showListener.onUserRewardFailed(adInfo);
            }
        }

        @Override
        public void onAdExpanded(MCAdInfo adInfo) {
            if (showListener != null) {
                showListener.onAdExpanded(adInfo);
            }
        }

        @Override
        public void onAdCollapsed(MCAdInfo adInfo) {
            if (showListener != null) {
                showListener.onAdCollapsed(adInfo);
            }
        }

        @Override
        public void onAdRevenuePaid(MCAdInfo adInfo) {
            if (showListener != null) {
                showListener.onAdRevenuePaid(adInfo);
            }
        }
    };

    public AdLoadListener getLoadCallback() {
        return loadCallback;
    }

    public void setShowListener(AdListener listener) {
        this.showListener = listener;
    }

    public AdListener getShowCallback() {
        return showCallback;
    }

    /**
     * With auto-load off it always answers true; otherwise it reports the flag that every issued
     * load clears and only resetFlags or field initialisation sets.
     */
    public boolean isReady() {
        if (!autoLoadEnabled) return true;
        return ready;
    }

    public void resetFlags() {
        loading = false;
        ready = true;
    }

    public long getCrossTime() {
        return crossTime;
    }

    /**
     * Stops the retry cycle and cancels the poll job for this placement; it clears ready only when
     * a retry handler existed.
     */
    public synchronized void release() {
        if (retryScheduler != null) {
            retryScheduler.stop();
            ready = false;
            retryScheduler = null;
        }
        PageCache.getInstance().cancel(placementId);
    }

    public int getLoadType() {
        return loadType;
    }

}
