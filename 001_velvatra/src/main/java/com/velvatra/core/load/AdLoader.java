/*
 * Runs one ad-load round for a placement. It filters the configured load entries, picks a first
 * batch according to the load mode, and starts one AdLoadTask per entry, either all at once or one
 * at a time from a queue with a delay between starts. Adapter callbacks come in through
 * LoadCallback and are posted to the mediation thread. There they update shared counters
 * (requestingCount, cachedCount, errorMap), and these decide when the next batch starts and when
 * the round is finished. loadAd must run first, because it builds waitingLoadInfoList and errorMap
 * and sets the mode that every later step reads.
 */
package com.velvatra.core.load;

import android.text.TextUtils;

import com.velvatra.core.agent.AgentEventManager;
import com.velvatra.core.api.IAdInfo;
import com.velvatra.core.api.MCAdapterError;
import com.velvatra.core.api.MCLoadConfig;
import com.velvatra.core.api.MCLoadInfo;
import com.velvatra.core.api.MCMediationAdapter;
import com.velvatra.core.api.MCMediationConfig;
import com.velvatra.core.api.MCMediationInfo;
import com.velvatra.core.autoload.AutoLoadManager;
import com.velvatra.core.listener2.AdLoadListener;
import com.velvatra.core.config.AnrDynaResolver;
import com.velvatra.core.listener.MediationListener;
import com.velvatra.core.thread.ThreadManager;
import com.velvatra.core.tracking.AdTrackingInfo;
import com.velvatra.core.adconfig.AdRequestInfo;
import com.velvatra.core.util.AdLoadConfigUtils;
import com.velvatra.core.util.CommonUtils;
import com.velvatra.core.util.LoadRequest;
import com.velvatra.core.util.LogUtils;
import com.velvatra.core.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class AdLoader {
    public static final String TAG = "ad_loader";
    public LoaderConfig config;
    /**
     * Entries not yet started. getNeedLoadList and getNextLoadList remove the entries they hand
     * out, and a success or failure removes the task's entry again.
     */
    public List<MCLoadInfo> waitingLoadInfoList;
    /**
     * Used only when coldStartInterval is nonzero. Each run of loadTask polls one entry from it.
     */
    public Queue<MCLoadInfo> taskQueue = new LinkedList<>();
    /**
     * In-flight tasks keyed by taskId, created lazily in startAdapterLoad. Removing a task on
     * success or failure turns any later callback for the same key into a no-op.
     */
    public Map<String, AdLoadTask> loadingAdapters;
    /**
     * Keyed by the failing task's placement id, so two failures with the same id count once.
     * checkFinishStatus compares its size with totalAdapterCount.
     */
    public Map<String, MCAdapterError> errorMap;
    public AdLoadListener listener;
    /**
     * Bidding adapters still loading (isPs 1 and bidType 1). notifyPriceToWaiting sends each of
     * them a price when another ad fills.
     */
    public final Map<String, MCMediationAdapter> waitingAdapters;
    /**
     * Incremented in startAdapterLoad and decremented in onAdapterFinished, and only for a task
     * that is still running.
     */
    public final AtomicInteger requestingCount = new AtomicInteger();
    public final AtomicInteger cachedCount = new AtomicInteger();
    public int totalAdapterCount; // 总的适配器数
    public int requestNumber; // 最大并发请求数
    public int cacheCount; // 最大缓存数
    /**
     * Set by startLoad when there is nothing to load, by checkFinishStatus, and by onTimeout. Once
     * it is true, getNextLoadList starts nothing more.
     */
    public volatile boolean loadFinished;
    public volatile boolean timedOut; // Flag for load placement timeout
    public boolean finishNotified;
    /**
     * Set either by the timeout branch of checkFinishStatus or from onTimeout's argument. When
     * true, that timeout branch reports no failure.
     */
    public boolean failNotified;
    public String placementId;
    /**
     * Either 1 (fill up to requestNumber parallel slots) or 2 (load one weight tier at a time). It
     * is set in computeLoadCrossTime.
     */
    public int loadMode;
    /**
     * Delay passed to scheduleMediation between queued starts. A value of 0 makes startLoad start
     * the whole first batch immediately.
     */
    public long coldStartInterval;
    public boolean coldStartFirstLoad;
    /**
     * In mode 2, the number of requests from the current weight tier that have not finished.
     * getNextLoadList refuses a new tier while it is above 0.
     */
    public int samePriceRequestTypeNumber;

    /**
     * LoadCallback implements MediationListener.
     * Keeps the onXXX functions close to the callbacks of adapter,
     * and just calls the member functions of outer class inside.
     */
    public class LoadCallback implements MediationListener {

        /**
         * The taskId of the AdLoadTask this callback serves. It is the key into loadingAdapters.
         */
        public String placementKey;

        public LoadCallback(String placementKey) {
            this.placementKey = placementKey;
        }

        /**
         * notifyPriceToWaiting runs on the calling thread before anything is posted. The posted
         * runnable advances the cold-start queue first and then records the success.
         */
        @Override
        public void onItemLoaded(final CacheInfo cacheInfo) {//存入缓存成功
            notifyPriceToWaiting(cacheInfo);
            ThreadManager.getInstance().executeMediation(new Runnable() {
                @Override
                public void run() {
                    Logger.logInfo(TAG,"coldstart onAdLoadSuccess to call startloadByQueue");
                    startLoadByQueue();
                    onAdapterSuccess(placementKey, cacheInfo);
                }
            });
        }

        /**
         * The queue advances on failure as well, so a sequential cold-start load keeps going
         * whatever the outcome.
         */
        @Override
        public void onAdapterFailed(final MCAdapterError error) {
            ThreadManager.getInstance().executeMediation(new Runnable() {
                @Override
                public void run() {
                    Logger.logInfo(TAG,"coldstart onAdLoadFailed to call startloadByQueue");
                    startLoadByQueue();
                    AdLoader.this.onAdapterFailed(placementKey, error);
                }
            });
        }

        @Override
        public void onAdapterLoaded(MCMediationAdapter adapter) {
            if (adapter != null) {
                AdRequestInfo eventReporter = adapter.getTrackingInfo();
                if (eventReporter != null && eventReporter.getIsPs() == 1 && eventReporter.getBidType() == 1) { // 参竞者 && 普通竞价 记录，待 Finished 通知价格
                    Logger.logInfo(TAG, "record loading adapter for wait notify, mediationPlacementId=" + eventReporter.getMediationPlId() + ", " + adapter);
                    waitingAdapters.put(eventReporter.getMediationPlId(), adapter);
                }
            }
        }

        /**
         * Runs on SdkManager's executor instead of the mediation thread. onAdapterTimeout leaves
         * the task in loadingAdapters.
         */
        @Override
        public void onFinished() {
            SdkManager.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    onAdapterTimeout(placementKey);
                }
            });
        }
    }

    /**
     * Every other collection except taskQueue is created in loadAd or startAdapterLoad, so loadAd
     * must be called before callbacks can be handled.
     */
    public AdLoader(LoaderConfig config) {
        this.config = config;
        waitingAdapters = new ConcurrentHashMap<>(2);
    }

    public final void startLoad() {
        MCMediationConfig mediationConfig = config.mediationConfig;
        List<MCLoadInfo> needLoadList = getNeedLoadList();
        if(needLoadList!=null&&needLoadList.size()>0){
            Logger.logInfo(TAG,"coldstart needLoadList size = "+needLoadList.size());
            // With no interval, every entry starts at once. Otherwise the entries are queued and
            // the first loadTask run starts one of them and chains the rest.
            if(coldStartInterval == 0){
                for (MCLoadInfo loadInfo : needLoadList){
                    startAdapterLoad(mediationConfig.getMediationInfo(loadInfo.getMediationId()), loadInfo);
                }
            }else{
                taskQueue.addAll(needLoadList);
                if(!taskQueue.isEmpty()){
                    ThreadManager.getInstance().executeMediation(loadTask);
                }
            }
            return ;
        }
        // Nothing to load, for example when every entry was filtered out. When called from loadAd,
        // errorMap is still empty here, so the failure carries no adapter errors.
        loadFinished = true;
        AdapterError adLoadFailed = MCAdapterError.AD_LOAD_FAILED;
        SdkError sdkError = new SdkError(adLoadFailed.getErrorCode(), adLoadFailed.getErrorMessage(), errorMap);
        AgentEventManager.reportError(config.eventReporter, sdkError);
        if (listener != null) {
            listener.onAdLoadFailed(sdkError);
        }
        notifyFinishedIfNeeded();
    }

    /**
     * A cold start forces mode 1 and takes its interval from AnrDynaResolver, with 5000 passed as
     * the default. Otherwise the mode comes from config.loadTimeout and the interval from
     * AutoLoadManager. loadAd stores the result in coldStartInterval.
     */
    public final long computeLoadCrossTime() {
        coldStartFirstLoad = ColdStartManager.getInstance().isColdStart(placementId);
        Logger.logInfo(TAG,"coldstart coldStartFirstLoad = "+coldStartFirstLoad);
        long crossTime = 0;
        if(coldStartFirstLoad){
            loadMode = 1;
            crossTime = AnrDynaResolver.getCsLoadTimeout(placementId, 5000);
        }else{
            loadMode = normalizeLoadMode(config.loadTimeout);
            crossTime = AutoLoadManager.getInstance().getLoadCrossTime(placementId);
        }
        Logger.logInfo(TAG,"coldstart loadCrossTime = "+crossTime);
        return crossTime;
    }

    /**
     * Only 2 maps to mode 2. For example 1 gives 1, and 0 or 3 give 1.
     */
    public final int normalizeLoadMode (int loadTimeout) {
        return (loadTimeout == 1)? 1 : (loadTimeout == 2)? 2: 1;
    }

    public final Runnable loadTask = new Runnable() {
        @Override
        public void run() {
            startLoadByQueue();
        }
    };

    /**
     * Starts one queued entry and reschedules itself while entries remain. Callbacks also call
     * this, so a finished load can start the next entry before the delay runs out, and the delayed
     * run then takes whatever entry is next.
     */
    public final void startLoadByQueue() {
        Logger.logInfo(TAG,"coldstart taskQueue.isEmpty() = "+taskQueue.isEmpty());
        LoaderConfig currentConfig = config;
        // config is null after release, so queued or delayed runs stop here.
        if (currentConfig == null) {
            return;
        }
        if(!taskQueue.isEmpty()){
            MCLoadInfo loadInfo = taskQueue.poll();
            Logger.logInfo(TAG,"coldstart startloadByQueue getMediationId = "+loadInfo.getMediationId());
            startAdapterLoad(currentConfig.mediationConfig.getMediationInfo(loadInfo.getMediationId()), loadInfo);
            if(!taskQueue.isEmpty()){
                Logger.logInfo(TAG,"coldstart delay to next getMediationId time = "+coldStartInterval);
                ThreadManager.getInstance().scheduleMediation(loadTask, coldStartInterval);
            }
        }
    }

    /**
     * Only loadType 4 filters, dropping entries whose mediation AutoLoadManager disallows. Any
     * other type returns a copy of every entry, and a null or empty list gives an empty result.
     */
    public final List<MCLoadInfo> filterLoadInfos(MCLoadConfig loadConfig,int loadType, String placementId) {
        List<MCLoadInfo> loadInfoList = loadConfig.getLoadInfoList();
        List<MCLoadInfo> filteredInfoList = new ArrayList<>();
        if (loadInfoList != null && loadInfoList.size() > 0) {
            for (MCLoadInfo mcLoadInfo : loadInfoList) {
                if(4 == loadType){ //show start
                    boolean mediationAllowed = AutoLoadManager.getInstance().isMediationAllowed(mcLoadInfo.getMediationId());
                    if(!mediationAllowed){
                        String message = "[placement] filter mediation id by autoload show start, placement id = " + placementId
                                + ", mediation id = " + mcLoadInfo.getMediationId();
                        reportFilteredInfo(mcLoadInfo, message, loadType);
                        continue;
                    }
                }
                filteredInfoList.add(mcLoadInfo);
            }
        }
        return filteredInfoList;
    }

    public final void reportFilteredInfo(MCLoadInfo mcLoadInfo, String message, int loadType) {
        AdTrackingInfo eventReporter = config.eventReporter;
        // Reason 3 is written on the shared tracking object before the -5103 error and the indexed
        // event with code 4 are reported.
        eventReporter.setReason(3);
        SdkError bySpecialRule = new SdkError(-5103, message);
        AgentEventManager.reportAdapterErrorDetail(eventReporter, null, String.valueOf(mcLoadInfo.getMediationId()), true, bySpecialRule);
        AgentEventManager.reportIndexedEvent(config.eventReporter, loadType, 4,
                mcLoadInfo.getMediationId(), "", "");
    }

    /**
     * Picks the first batch. On a cold start, Collections.sort is stable, so entries with
     * mediation id 2 move to the front and keep their order.
     */
    public final List<MCLoadInfo> getNeedLoadList() {
        List<MCLoadInfo> needToLoad = new ArrayList<>();
        if(coldStartFirstLoad){
            Collections.sort(waitingLoadInfoList, new Comparator<MCLoadInfo>() {
                @Override
                public int compare(MCLoadInfo o1, MCLoadInfo o2) {
                    if(o1.getMediationId() == 2 && o2.getMediationId() != 2){
                        return -1;
                    }else if(o1.getMediationId() != 2 && o2.getMediationId() == 2){
                        return 1;
                    }
                    return 0;
                }
            });
        }
        if(loadMode == 1){
            // Mode 1 takes the first requestNumber entries. For example, with requestNumber 3 and
            // 5 entries it takes entries 0 to 2.
            int indexMax = Math.min(requestNumber, waitingLoadInfoList.size());
            for (int index = 0; index < indexMax; index++) {
                needToLoad.add(waitingLoadInfoList.get(index));
            }
        }else if(loadMode == 2){
            double weight = -1.0;
            // Mode 2 sorts the list by weight, highest first, and takes every entry tied with the
            // top weight. For weights 5, 5, 3 it takes two entries and samePriceRequestTypeNumber
            // becomes 2. The sort persists, so getNextLoadList sees the list ordered.
            Collections.sort(waitingLoadInfoList, new Comparator<MCLoadInfo>() {
                @Override
                public int compare(MCLoadInfo o1, MCLoadInfo o2) {
                    return Double.compare(o2.getWeight(), o1.getWeight());
                }
            });
            MCLoadInfo loadInfo;
            for(int index = 0; index< waitingLoadInfoList.size(); index++){
                loadInfo = waitingLoadInfoList.get(index);
                if(weight == loadInfo.getWeight() || weight == -1){
                    needToLoad.add(loadInfo);
                    weight = loadInfo.getWeight();
                    samePriceRequestTypeNumber ++;
                }
            }
        }
        if(needToLoad.size() > 0){
            // Handed-out entries leave the waiting list, so they are never started twice.
            waitingLoadInfoList.removeAll(needToLoad);
        }
        return needToLoad;
    }

    /**
     * Returns null whenever loading must stop: timeout, finish, an empty list, the cache quota
     * being reached, or an unfinished mode-2 tier.
     */
    public final List<MCLoadInfo> getNextLoadList() {
        if (timedOut) {
            LogUtils.logModuleDetail(TAG, "getNextLoadList, no need to load ads due to timeout, load has finished");
            return null;
        }
        if (loadFinished) {
            LogUtils.logModuleDetail(TAG, "getNextLoadList, no need to load next ad, load has finished");
            return null;
        }
        if (waitingLoadInfoList.size() == 0) {
            LogUtils.logModuleDetail(TAG, "getNextLoadList, no need to load next ad, waitingLoadInfoList.size()=0");
            return null;
        }
        if (cachedCount.get() >= cacheCount) {
            LogUtils.logModuleDetail(TAG, "getNextLoadList, no need to load next ad, meet cache count, currentCacheNum="
                    + cachedCount.get() + ", cacheCount =" + cacheCount);
            return null;
        }
        if(loadMode == 2 && samePriceRequestTypeNumber > 0){
            LogUtils.logModuleDetail(TAG, "getNextLoadList, no need to load next ad, samePriceRequestTypeNumber > 0, samePriceRequestTypeNumber=" + samePriceRequestTypeNumber);
            return null;
        }
        List<MCLoadInfo> nextLoadList = new ArrayList<>();
        if(loadMode == 1){
            // Fills only the free slots. With requestNumber 3, 1 request running and 4 waiting, it
            // takes 2 entries. A cold start caps this at one entry per completion.
            int indexMax = Math.min(requestNumber - requestingCount.get(), waitingLoadInfoList.size());
            if (indexMax > 0) {
                if(coldStartFirstLoad){
                    indexMax = 1;
                }
                for (int index = 0; index < indexMax; index++) {
                    nextLoadList.add(waitingLoadInfoList.get(index));
                }
            }
        }else if(loadMode == 2){
            // Takes the leading entries that share the first entry's weight and stops at the first
            // different one. For weights 3, 3, 1 it takes two entries.
            double weight = 0;
            for(int index = 0; index< waitingLoadInfoList.size(); index++){
                MCLoadInfo loadInfo = waitingLoadInfoList.get(index);
                if(weight == loadInfo.getWeight() || weight == 0){
                    nextLoadList.add(loadInfo);
                    weight = loadInfo.getWeight();
                    samePriceRequestTypeNumber ++;
                }else{
                    break;
                }
            }
        }
        if(nextLoadList.size() > 0){
            waitingLoadInfoList.removeAll(nextLoadList);
        }
        return nextLoadList;
    }

    /**
     * The task is registered and counted before its load is posted, so a callback always finds it.
     * setFloorPrice may add m_cache_floor to the load info's server map before the params are
     * built.
     */
    public final void startAdapterLoad(final MCMediationInfo mediationInfo, final MCLoadInfo loadInfo) {
        final AdLoadTask adLoadTask = new AdLoadTask();
        if (loadingAdapters == null) {
            loadingAdapters = new ConcurrentHashMap<>();
        }
        loadingAdapters.put(adLoadTask.taskId, adLoadTask);
        requestingCount.incrementAndGet();
        setFloorPrice(loadInfo);
        LoadRequest loadParams = new LoadRequest();
        loadParams.config = config;
        loadParams.mediationInfo = mediationInfo;
        loadParams.loadInfo = loadInfo;
        adLoadTask.setLoadParams(loadParams);
        adLoadTask.callback = new LoadCallback(adLoadTask.taskId);
        // The actual load starts later on the mediation thread, through destroyAdapter, which only
        // calls adLoadTask.startLoad().
        ThreadManager.getInstance().executeMediation(() -> destroyAdapter(adLoadTask));
    }

    public final void closeAdapter(AdLoadTask adLoadTask) {
        adLoadTask.startLoad();
    }

    /**
     * 请求适配器 onAdLoadSuccess 回调
     *
     */
    public final void onAdapterSuccess(String placementKey, CacheInfo cacheInfo) {
        // Removal returns null for an unknown or already handled key, so duplicate callbacks do
        // nothing.
        AdLoadTask adLoadTask = loadingAdapters.remove(placementKey);
        if (adLoadTask == null) {
            return;
        }
        waitingAdapters.remove(adLoadTask.getLoadInfo().getPlacementId());
        waitingLoadInfoList.remove(adLoadTask.getLoadInfo());
        // This may set loadFinished, so the listener calls below receive the updated flag.
        recordAdapterResult(adLoadTask, cacheInfo);

        if (listener != null) {
            listener.onAdCached(cacheInfo, loadFinished);
        }
        // The next batch may start before the finished notification is attempted.
        onAdapterFinished(adLoadTask);
        notifyFinishedIfNeeded();
    }

    /**
     * 请求适配器 onAdapterFailed 回调
     *
     * @param placementKey
     * @param error
     */
    public final void onAdapterFailed(String placementKey, MCAdapterError error) {
        AdLoadTask adLoadTask = loadingAdapters.remove(placementKey);
        if (adLoadTask == null) {
            return;
        }
        waitingAdapters.remove(adLoadTask.getLoadInfo().getPlacementId());
        waitingLoadInfoList.remove(adLoadTask.getLoadInfo());
        // The error is stored under the task's placement id and counts toward the all-failed check
        // in checkFinishStatus.
        errorMap.put(adLoadTask.getPlacementId(), error);
        recordAdapterResult(adLoadTask, null);

        if (listener != null) {
            listener.onAdAdapterError(error, loadFinished);
        }
        onAdapterFinished(adLoadTask);
        notifyFinishedIfNeeded();
    }

    /**
     * Uses get rather than remove, so the task stays registered and a later success or failure for
     * it is still handled.
     */
    public final void onAdapterTimeout(String mediationVal) {
        AdLoadTask task = loadingAdapters.get(mediationVal);
        if (task == null) {
            return;
        }

        recordAdapterResult(task, null);

        onAdapterFinished(task);
        notifyFinishedIfNeeded();
    }

    public final void recordAdapterResult(AdLoadTask task, CacheInfo cacheInfo) {
        // A null result counts as not loaded. Only Boolean.TRUE adds 1 to cachedCount.
        boolean isAdLoaded = task.getResult() != null && task.getResult();
        int cacheSize = isAdLoaded ? 1 : 0;
        cachedCount.addAndGet(cacheSize);
        // Checked before onAdLoaded, so the loadFinished passed to the listener already includes
        // this result.
        checkFinishStatus();

        if (isAdLoaded && listener != null) {
            listener.onAdLoaded(cacheInfo, loadFinished);
        }
    }

    /**
     * A task whose isRunning() returns false changes no counter and starts no new batch.
     */
    public final void onAdapterFinished(AdLoadTask task) {
        if (!task.isRunning()) {
            return;
        }
        requestingCount.decrementAndGet();
        if(loadMode == 2){
            samePriceRequestTypeNumber --;
        }
        List<MCLoadInfo> needLoadList = getNextLoadList();
        if(needLoadList!=null&&needLoadList.size()>0){
            for (MCLoadInfo loadInfo : needLoadList) {
                startAdapterLoad(config.mediationConfig.getMediationInfo(loadInfo.getMediationId()), loadInfo);
            }
        }
    }

    /**
     * Rules apply in order. After a timeout that finished the load, the failure is reported once.
     * If errorMap holds totalAdapterCount entries, for example 3 of 3, the load fails and
     * finishes. The other rules only mark the load finished.
     */
    public final void checkFinishStatus() {
        if (loadFinished && timedOut && !failNotified) {
            failNotified = true;
            AdapterError adLoadFailed = MCAdapterError.AD_LOAD_FAILED;
            SdkError sdkError = new SdkError(adLoadFailed.getErrorCode(), adLoadFailed.getErrorMessage(), errorMap);
            AgentEventManager.reportError(config.eventReporter, sdkError);
            if (listener != null) {
                listener.onAdLoadFailed(sdkError);
            }
            return;
        }
        if (errorMap.size() == totalAdapterCount) {
            loadFinished = true;
            AdapterError adLoadFailed = MCAdapterError.AD_LOAD_FAILED;
            SdkError sdkError = new SdkError(adLoadFailed.getErrorCode(), adLoadFailed.getErrorMessage(), errorMap);
            AgentEventManager.reportError(config.eventReporter, sdkError);
            if (listener != null) {
                listener.onAdLoadFailed(sdkError);
            }
            return;
        }
        // For example, with cacheCount 2 and 2 cached, the load finishes even if entries are still
        // waiting.
        if (cachedCount.get() >= cacheCount) {
            LogUtils.logModuleDetail(TAG, "checkFinishStatus, meet cache count, load has finished");
            loadFinished = true;
        }
        int errorCount = errorMap.size();
        // For example, with 4 adapters, 1 cached and 3 errors, the load is finished.
        if (cachedCount.get() + errorCount >= totalAdapterCount) {
            loadFinished = true;
        }
        if (waitingLoadInfoList.size() == 0 && requestingCount.get() == 0) {
            LogUtils.logModuleDetail(TAG, "checkFinishStatus, no valid requesting num, load has finished");
            loadFinished = true;
        }
    }

    /**
     * If the listener is null, finishNotified stays false, so a later call made with a listener
     * can still fire.
     */
    public final void notifyFinishedIfNeeded() {
        if (finishNotified) { //避免重复回调
            return;
        }
        if (loadFinished && listener != null) {
            finishNotified = true;
            listener.onAdLoadFinished();
        }
    }

    /**
     * 等待列表的 adapter，通知比价
     *
     * @param cacheInfo
     */
    public final void notifyPriceToWaiting(final CacheInfo cacheInfo) {
        // 没有其他参竞者，直接返回
        if (waitingAdapters.isEmpty()) {
            return;
        }
        // Only MediationAdInfo fills are priced to the other bidders.
        if (cacheInfo.getAdInfo() instanceof MediationAdInfo) {
            final MediationAdInfo mediationAdInfo = (MediationAdInfo) cacheInfo.getAdInfo();
            final MCLoadInfo filledLoadInfo = cacheInfo.getMediationAdapter().getLoadInfo(); // 参竞 LoadInfo
            final Map<String, MCMediationAdapter> currentWaitingAdapters;
            // A snapshot is iterated so that concurrent puts and removes cannot disturb the loop.
            synchronized (waitingAdapters) {
                currentWaitingAdapters = new HashMap<>(waitingAdapters);
            }

            for (Map.Entry<String, MCMediationAdapter> entry : currentWaitingAdapters.entrySet()) {
                try {
                    String placementId = entry.getKey();
                    MCMediationAdapter adapter = entry.getValue();
                    // Skips the adapter that produced this fill.
                    if (TextUtils.equals(mediationAdInfo.getMediationPlacementId(), placementId)) {
                        continue;
                    }
                    MCLoadInfo loadingLInfo = adapter.getLoadInfo();
                    // The fill's price is scaled by AdLoadConfigUtils.scaleByRatio from the filled
                    // entry's weight to the waiting entry's weight, then sent as event 1 under
                    // m_n_price.
                    double currentImpEcpm = AdLoadConfigUtils.scaleByRatio(mediationAdInfo, filledLoadInfo.getWeight(), loadingLInfo.getWeight());
                    Logger.logInfo(TAG, "ad filled, start to notify price, mediationPlacementId=" + placementId + ", " +
                            "impEcpm=" + currentImpEcpm);
                    Map<String, Object> map = new HashMap<>();
                    map.put("m_n_price", currentImpEcpm);
                    adapter.notifyEvent(1, map);
                } catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Only mediation id 1 gets a floor. It comes from the first cached MediationAdInfo whose
     * placement differs, scaled between the two weights. Any exception is reported as a code event
     * instead of being thrown.
     */
    public final void setFloorPrice(MCLoadInfo currentLoadInfo) {
        try {
            if (currentLoadInfo == null) {
                return;
            }
            if (config == null || config.trackingManager == null) {
                return;
            }
            if (currentLoadInfo.getMediationId() != 1) {
                return;
            }
            String currentLoadingMediationId = currentLoadInfo.getPlacementId();
            List<CacheInfo> list = config.trackingManager.collectCachedAds(true);
            if (list == null || list.isEmpty()) {
                return;
            }
            for (CacheInfo cacheInfo : list) {
                IAdInfo adInfo = cacheInfo.getAdInfo();
                MCLoadInfo filledLoadInfo = cacheInfo.getMediationAdapter().getLoadInfo();
                if (adInfo instanceof MediationAdInfo) {
                    String filledMediationId = adInfo.getMediationPlacementId();
                    if (TextUtils.equals(currentLoadingMediationId, filledMediationId)) {
                        continue;
                    }
                    double cacheFloorPrice = AdLoadConfigUtils.scaleByRatio((MediationAdInfo) adInfo,
                            filledLoadInfo.getWeight(), currentLoadInfo.getWeight());
                    Map<String, Object> serverMap = currentLoadInfo.getServerMap();
                    serverMap.put("m_cache_floor", cacheFloorPrice);
                    return;
                }
            }
        } catch (Throwable error) {
            AgentEventManager.reportCodeEvent("wait cache error", error.getMessage()
                    + ", " + CommonUtils.join(error.getStackTrace()), SdkManager.getInstance().getPsid(), "");
        }
    }

    /**
     * Starts the task's load. startAdapterLoad runs it on the mediation thread.
     */
    public final void destroyAdapter(AdLoadTask adLoadTask) {
        adLoadTask.startLoad();
    }

    public String getPlacementId() {
        // Returns null after release.
        return config != null ? config.placementIdValue : null;
    }

    public void setListener(AdLoadListener listener) {
        this.listener = listener;
    }

    /**
     * 开始请求
     */
    public void loadAd(int loadType) {
        MCMediationConfig mediationConfig = config.mediationConfig;
        placementId = config.placementIdValue;
        MCLoadConfig loadConfig = config.loadConfig;
        List<MCLoadInfo> infoList = filterLoadInfos(loadConfig, loadType, placementId);
        // recalculateConfigValues
        totalAdapterCount = infoList.size();
        // A resolved value of 0 or less means no limit. For example, with 5 adapters, a value of 3
        // gives requestNumber 3 and a value of 0 gives 5.
        int realRequestCount = AnrDynaResolver.getParallelReqNum(config.placementIdValue, loadConfig.getRequestCount());
        if (realRequestCount <= 0) {
            requestNumber = totalAdapterCount;
        } else {
            requestNumber = Math.min(totalAdapterCount, realRequestCount);
        }
        // Capped by the adapter count. For example, 2 adapters and a configured 3 give 2.
        cacheCount = Math.min(totalAdapterCount, loadConfig.getCacheCount());
        waitingLoadInfoList = Collections.synchronizedList(new ArrayList<>(infoList));
        errorMap = new ConcurrentHashMap<>();
        LogUtils.logModule(TAG, "loadAd: devCacheCount=" + loadConfig.getCacheCount() + ", devRequestCount=" + loadConfig.getRequestCount() + ", "
                + "devPlacementTimeout=" + loadConfig.getNextAdInterval()
                + "\n" + "realCacheCount=" + cacheCount + ", realRequestCount=" + requestNumber + ", realPlacementTimeout"
                + "=" + loadConfig.getNextAdInterval());
        // Must run before startLoad, because it sets loadMode and coldStartFirstLoad, which
        // getNeedLoadList reads.
        coldStartInterval = computeLoadCrossTime();
        startLoad();
    }

    /**
     * @param requestFinished markFailNotified
     */
    public void onTimeout(boolean requestFinished) {
        // With no in-flight tasks, only timedOut changes.
        timedOut = true;
        if (loadingAdapters != null && !loadingAdapters.isEmpty()) {
            failNotified = requestFinished;
            Iterator<Map.Entry<String, AdLoadTask>> iterator = loadingAdapters.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, AdLoadTask> next;
                if ((next = iterator.next()) == null) {
                    continue;
                }
                AdLoadTask value;
                if ((value = next.getValue()) == null) {
                    continue;
                }
                // loadFinished is false during every notifyTimeout except the one for the last
                // entry the iterator returns.
                loadFinished = !iterator.hasNext();
                value.notifyTimeout();
            }
        }
    }

    public boolean isLoadFinished() {
        // Also true when nothing is requesting, including before any load has started.
        return loadFinished || requestingCount.get() == 0;
    }

    public boolean isTimedOut() {
        return timedOut;
    }

    /**
     * After release, queued runs stop on the null config and callbacks find no task in
     * loadingAdapters.
     */
    public void release() {
        listener = null;
        config = null;
        if (loadingAdapters != null) {
            loadingAdapters.clear();
        }
        if (waitingLoadInfoList != null) {
            waitingLoadInfoList.clear();
        }
        waitingAdapters.clear();
    }
}
