/*
 * Runs one placement's ad load across its mediation load infos and reports each scheduling step.
 * loadAd filters the infos and derives the request limit, the cache limit and the strategy:
 * strategy 1 takes infos in order up to the request limit, and strategy 2 takes the leading group
 * of equal weight. It then starts the first batch at once, or one by one through loadQueue. Each
 * started AdLoadTask reports back through a LoaderListener, whose callbacks land in
 * onAdLoadSuccess, onAdLoadFailed or onTaskTimeout. Those update the shared counters, let
 * checkFinishStatus set loadFinished, and pull the next batch through getNextLoadList until
 * destroy, which runs once, tears the state down.
 */
package com.velvatra.core.util;

import android.text.TextUtils;

import com.velvatra.core.adconfig.AdRequestInfo;
import com.velvatra.core.api.IAdInfo;
import com.velvatra.core.api.MCAdapterError;
import com.velvatra.core.api.MCLoadConfig;
import com.velvatra.core.api.MCLoadInfo;
import com.velvatra.core.api.MCMediationAdapter;
import com.velvatra.core.api.MCMediationConfig;
import com.velvatra.core.api.MCMediationInfo;
import com.velvatra.core.autoload.AutoLoadManager;
import com.velvatra.core.config.AnrDynaResolver;
import com.velvatra.core.listener.MediationListener;
import com.velvatra.core.listener2.AdLoadListener;
import com.velvatra.core.load.CacheInfo;
import com.velvatra.core.load.ColdStartManager;
import com.velvatra.core.load.LoaderConfig;
import com.velvatra.core.load.MediationAdInfo;
import com.velvatra.core.load.SdkError;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.metrics.EventManager;
import com.velvatra.core.metrics.Ticket;
import com.velvatra.core.thread.ServiceHub;
import com.velvatra.core.report.EventReporter;
import com.velvatra.core.task.AdManager;
import com.velvatra.core.task.AdRequest;
import com.velvatra.core.tracking.AdTrackingInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AdLoader2 {
	/**
	 * Per-task callback bound to one taskId, so each result is matched to its entry in
	 * inFlightTasks. Success and failure are posted to the mediation thread, while onFinished goes
	 * through SdkManager.execute instead.
	 */
	public class LoaderListener
		 implements MediationListener {

		public String taskId;
		
		public LoaderListener(String taskId) {
			this.taskId = taskId;
		}

		/**
		 * Treated as a timeout for the task: onTaskTimeout counts it as unfilled but leaves it in
		 * inFlightTasks.
		 */
		@Override
		public void onFinished() {
			SdkManager.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					onTaskTimeout(taskId);
				}
			});
		}

		@Override
		public void onItemLoaded(final CacheInfo item) {
			// Runs on the calling thread, before the work posted below, so waiting adapters
			// receive this fill's price first.
			notifyPriceToWaiting(item);
			ServiceHub.getInstance().executeMediation(new Runnable() {
				@Override
				public void run() {
					Logger.info(LOG_TAG, "coldstart onAdLoadSuccess to call startloadByQueue");
					loadNextFromQueue();
					onAdLoadSuccess(taskId, item);
				}
			});
		}

		@Override
		public void onAdapterFailed(final MCAdapterError error) {
			ServiceHub.getInstance().executeMediation(new Runnable() {
				@Override
				public void run() {
					Logger.info(LOG_TAG, "coldstart onAdLoadFailed to call startloadByQueue");
					loadNextFromQueue();
					onAdLoadFailed(taskId, error);
				}
			});
		}

		/**
		 * Records only adapters with mediation id 1 whose tracking info has the wait-price switch
		 * at 1. They are keyed by mediation placement id, so notifyPriceToWaiting can later send
		 * them the price of another placement's fill.
		 */
		@Override
		public void onAdapterLoaded(MCMediationAdapter adapter) {
			AdRequestInfo info;
			if ((adapter != null) && ((info = adapter.getTrackingInfo()) != null)
					&& (info.getMediationId() == 1) && (info.getWaitPriceSw() == 1)) {
				Logger.info(LOG_TAG, "record loading adapter for wait notify, mediationPlacementId=" + info.getMediationPlId()+", "+adapter);
				
				waitingAdapters.put(info.getMediationPlId(), adapter);
			}
		}
	}

	public static final long DESTROY_DELAY_MS = 30000l;
	public static final String LOG_TAG = "ad_loader";
	/**
	 * Number of fills needed before the load counts as finished. loadAd sets it to the smaller of
	 * the total load infos and the configured cache count.
	 */
	public int cacheLimit;
	/**
	 * Fills counted so far by onTaskFilled; getNextLoadList and checkFinishStatus compare it
	 * against cacheLimit.
	 */
	public final AtomicInteger cacheCount;
	public AdRequest pendingDestroyTask;
	public LoaderConfig params;
	/**
	 * Adapters awaiting a competing price, keyed by mediation placement id; a task's success or
	 * failure removes the entry for its load info's placement id.
	 */
	public final Map<String, MCMediationAdapter> waitingAdapters;
	/**
	 * Errors of failed tasks, keyed by placement id; when its size reaches totalAdapterCount, the
	 * whole load fails.
	 */
	public Map<String, MCAdapterError> failedErrors;
	public final AtomicInteger dispatchBatchNum = new AtomicInteger(0);
	public final AtomicBoolean settleSent = new AtomicBoolean(false);
	/**
	 * Gap in milliseconds between queued first-batch loads, taken from prepareColdStart; 0 starts
	 * the whole first batch at once.
	 */
	public long nextLoadDelay;
	public Queue<MCLoadInfo> loadQueue = new LinkedList<>();
	public final Runnable loadNextRunnable = new Runnable() {
		@Override
		public void run() {
			loadNextFromQueue();
		}
	};
	public AdLoadListener listener;
	public final AtomicBoolean destroyed = new AtomicBoolean(false);
	/**
	 * Tasks started and not yet reported, keyed by taskId. startLoad creates the map lazily, so it
	 * is null until the first load.
	 */
	public Map<String, AdLoadTask> inFlightTasks;
	/**
	 * Tasks currently loading; strategy 1 refills only the slots that requestLimit minus this
	 * count leaves free.
	 */
	public final AtomicInteger loadingCount = new AtomicInteger();
	public String placementId;
	public int requestLimit;
	public boolean coldStartFirstLoad;
	public int totalAdapterCount;
	/**
	 * Set by finishLoad; once it is true, getNextLoadList starts nothing more.
	 */
	public volatile boolean loadTimedOut;
	public boolean destroyFinishing;
	public int loadStrategy;
	/**
	 * Size of the equal-weight group still outstanding under strategy 2; the next group is
	 * released only when this drops to 0.
	 */
	public int samePriceCount;
	public List<MCLoadInfo> waitingLoadInfos;
	/**
	 * Set once checkFinishStatus, finishLoad or an empty first batch decides the load is over; it
	 * stops queue steps and refills.
	 */
	public volatile boolean loadFinished;
	public boolean finishNotified;
	/**
	 * Tracking ticket of this load; SPENT means there is nothing left to end.
	 */
	public Ticket loaderState;
	public volatile boolean destroyWhenIdle;
	/**
	 * Set by AdLoader.startLoadRequest from the strategy's lscb alternate flag; sendScheduleDecision
	 * reports it.
	 */
	public boolean specialMode;
	/**
	 * The load session's settled flag, shared with AdLoader, so only one settle report goes out.
	 */
	public AtomicBoolean destroyFlag;

	public AdLoader2(LoaderConfig loadContext) {
		cacheCount = new AtomicInteger();
		loaderState = Ticket.SPENT;
		params = loadContext;
		waitingAdapters = new ConcurrentHashMap<>(2);
	}

	/**
	 * Returns the strategy not in use: 2 gives 1, and 1 or any other value gives 2.
	 */
	public final int getOtherStrategy() {
		return loadStrategy == 2 ? 1 : 2;
	}

	public final AdTrackingInfo getReporter() {
		return params != null ? params.eventReporter : null;
	}

	/**
	 * Returns an empty string when there is no reporter or its request id is null, so the report
	 * calls never receive null.
	 */
	public final String getRequestId() {
		AdRequestInfo reporter = getReporter();
		String requestId = reporter != null ? reporter.getReqId() : "";
		if (requestId == null) {
			return "";
		}
		return requestId;
	}

	public String getPlacement() {
		return params != null ? params.placementIdValue : null;
	}

	/**
	 * Chooses the strategy and returns the delay that loadAd stores as nextLoadDelay. A cold start
	 * forces strategy 1 and reads its timeout from AnrDynaResolver, with 5000 as the fallback.
	 * Otherwise the strategy comes from params.loadTimeout and the delay from AutoLoadManager.
	 */
	public final long prepareColdStart() {
		coldStartFirstLoad = ColdStartManager.getInstance().isColdStart(placementId);
		Logger.info(LOG_TAG, "coldstart coldStartFirstLoad = " + coldStartFirstLoad);

		long loadCrossTime;
		if (coldStartFirstLoad) {
			loadStrategy = 1;
			loadCrossTime = AnrDynaResolver.getCsLoadTimeout(placementId, 5000);
		} else {
			loadStrategy = normalizeStrategy(params.loadTimeout);
			loadCrossTime = AutoLoadManager.getInstance().getLoadCrossTime(placementId);
		}

		Logger.info(LOG_TAG, "coldstart loadCrossTime = " + loadCrossTime);
		return loadCrossTime;
	}

	/**
	 * Anything but 1 or 2 falls back to 1; for example, 0 and 3 both become 1.
	 */
	public final int normalizeStrategy(int loadStrategy) {
		if ((loadStrategy != 1) && (loadStrategy != 2)) {
			loadStrategy = 1;
		}
		return loadStrategy;
	}

	public final void startColdStartLoad() {
		MCMediationConfig mediationConfig = params.mediationConfig;

		List<MCLoadInfo> needLoadList = pickFirstLoadList();
		// Nothing to load, for example when showtype 4 filtered out every info. The load ends at
		// once as failed, carrying whatever errors failedErrors holds, and the finish callback
		// fires.
		if ((needLoadList == null) || (needLoadList.size() <= 0)) {
			loadFinished = true;
			MCAdapterError base = MCAdapterError.AD_LOAD_FAILED;
			SdkError error = new SdkError(base.getErrorCode(), base.getErrorMessage(), failedErrors);
			EventReporter.reportSdkError(params.eventReporter, error);
			if (listener != null) {
				listener.onAdLoadFailed(error);
			}
			notifyLoadFinished();
			return;
		}

		Logger.info(LOG_TAG, "coldstart needLoadList size = " + needLoadList.size());

		// The batch is reported before any load starts, so its batch number precedes that of any
		// refill.
		sendDispatchBatch(needLoadList);

		// With no delay, every first-batch load starts now. Otherwise the queue is drained one
		// item per step: the first step is posted here, and loadNextFromQueue spaces the later
		// ones nextLoadDelay apart.
		if (nextLoadDelay == 0l) {
			for (MCLoadInfo loadInfo : needLoadList) {
				MCMediationInfo mediationInfo = mediationConfig.getMediationInfo(loadInfo.getMediationId());
				startLoad(mediationInfo, loadInfo);
			}
		} else {
			loadQueue.addAll(needLoadList);
			if (!(loadQueue.isEmpty())) {
				ServiceHub.getInstance().executeMediation(loadNextRunnable);
			}
		}
	}

	/**
	 * Starts one queued load per call and schedules the next step if more remain. The timer and
	 * each task result both call this, so the queue can empty sooner than the delay alone would
	 * allow.
	 */
	public final void loadNextFromQueue() {
		if (loadFinished || destroyed.get()) {
			return;
		}

		Logger.info(LOG_TAG, "coldstart taskQueue.isEmpty() = " + loadQueue.isEmpty());
		if (!(loadQueue.isEmpty())) {
			MCLoadInfo loadInfo = loadQueue.poll();
			Logger.info(LOG_TAG, "coldstart startloadByQueue getMediationId = " + loadInfo.getMediationId());
			startLoad(params.mediationConfig.getMediationInfo(loadInfo.getMediationId()), loadInfo);
			if (!(loadQueue.isEmpty())) {
				Logger.info(LOG_TAG, "coldstart delay to next getMediationId time = " + nextLoadDelay);
				ServiceHub.getInstance().scheduleMediation(loadNextRunnable, nextLoadDelay);
			}
		}
	}

	/**
	 * Only showtype 4 filters: infos whose mediation id AutoLoadManager disallows are dropped and
	 * reported, and any other showtype keeps every info. A null or empty list yields an empty
	 * list, which makes totalAdapterCount 0.
	 */
	public final List<MCLoadInfo> filterLoadInfos(MCLoadConfig loadConfig, int showtype, String placementId) {
		List<MCLoadInfo> loadInfoList = loadConfig.getLoadInfoList();
		List<MCLoadInfo> filterList = new ArrayList<>();
		if ((loadInfoList != null) && (loadInfoList.size() > 0)) {
			for (MCLoadInfo loadInfo : loadInfoList) {
				if (4 == showtype) {
					if (AutoLoadManager.getInstance().isMediationAllowed(loadInfo.getMediationId())) {
						filterList.add(loadInfo);
					} else {
						String logMsg = "[placement] filter mediation id by autoload show start, placement id = "
									  + placementId + ", mediation id = " + loadInfo.getMediationId();
						reportFilteredMediation(loadInfo,logMsg,showtype);
					}
				} else {
					filterList.add(loadInfo);
				}
			}
		}
		return filterList;
	}

	/**
	 * Marks the tracking info with reason 3, then sends an adapter error with code -5103 and a
	 * placement detail for the dropped mediation id.
	 */
	public final void reportFilteredMediation(MCLoadInfo loadInfo, String msg,int showtype) {

		AdTrackingInfo requestInfo = params.eventReporter;
		requestInfo.setReason(3);

		SdkError error = new SdkError(-5103, msg);

		EventReporter.reportAdapterErrorDetail(requestInfo,
			null,
			String.valueOf(loadInfo.getMediationId()),
			true,
			error);

		EventReporter.reportPlacementDetail(params.eventReporter, showtype, 4, loadInfo.getMediationId(), "", "");

	}

	/**
	 * Picks the first batch and removes it from waitingLoadInfos. Collections.sort is stable, so
	 * the cold-start reorder keeps the other infos in their relative order.
	 */
	public final List<MCLoadInfo> pickFirstLoadList() {
		List<MCLoadInfo> needLoadList = new ArrayList<>();
		if (coldStartFirstLoad) {
			// On the first cold start load, mediation id 2 goes first.
			Collections.sort(waitingLoadInfos, new Comparator<MCLoadInfo>() {
				@Override
				public int compare(MCLoadInfo a, MCLoadInfo b) {
					if ((a.getMediationId() == 2) && (b.getMediationId() != 2)) {
						return -1;
					}

					if ((a.getMediationId() != 2) && (b.getMediationId() == 2)) {
						return 1;
					}
					return 0;
				}
			});
		}

		// Strategy 1 takes the head of the list: with requestLimit 3 and five infos, the first
		// three load.
		if (loadStrategy == 1) {
			int maxCount = Math.min(requestLimit, waitingLoadInfos.size());
			for (int i = 0; i < maxCount; i++) {
				needLoadList.add(waitingLoadInfos.get(i));
			}
		} else if (loadStrategy == 2) {
			// Strategy 2 sorts by weight, highest first, and takes every info equal to the top
			// weight. Weights 5, 5, 3 pick the two fives and raise samePriceCount by 2. The list
			// stays sorted afterwards, which getNextLoadList relies on.
			double latestWeight = -1.0D;
			Collections.sort(waitingLoadInfos, new Comparator<MCLoadInfo>() {
				@Override
				public int compare(MCLoadInfo a, MCLoadInfo b) {
					return Double.compare(b.getWeight(), a.getWeight());
				}
			});
			for (int i = 0; i < waitingLoadInfos.size(); i++) {
				MCLoadInfo loadInfo = (MCLoadInfo) waitingLoadInfos.get(i);
				if ((latestWeight == loadInfo.getWeight()) || (latestWeight == -1.0D)) {
					needLoadList.add(loadInfo);
					latestWeight = loadInfo.getWeight();
					samePriceCount++;
				}
			}
		}

		// Picked infos leave the waiting list, so later refills never pick them again.
		if (needLoadList.size() > 0) {
			waitingLoadInfos.removeAll(needLoadList);
		}
		return needLoadList;
	}

	/**
	 * Returns the next batch to load, or null with a decision code that says why none was chosen:
	 * 3 timed out, 4 finished, 0 nothing waiting, 2 cache limit met, 5 an equal-weight group still
	 * loading. The checks run in that order, so a timeout is reported as 3 even when nothing is
	 * waiting.
	 */
	public final List<MCLoadInfo> getNextLoadList() {
		List<MCLoadInfo> needLoadList = new ArrayList<>();
		if (loadTimedOut) {
			LogUtils.logModuleDetail(LOG_TAG, "getNextLoadList, no need to load ads due to timeout, load has finished");
			sendCandidateDecision(3);
			return null;
		}

		if (loadFinished) {
			LogUtils.logModuleDetail(LOG_TAG, "getNextLoadList, no need to load next ad, load has finished");
			sendCandidateDecision(4);
			return null;
		}

		if (waitingLoadInfos.size() == 0) {
			LogUtils.logModuleDetail(LOG_TAG, "getNextLoadList, no need to load next ad, waitingLoadInfoList.size()=0");
			sendCandidateDecision(0);
			return null;
		}

		if (cacheCount.get() >= cacheLimit) {
			LogUtils.logModuleDetail(LOG_TAG, "getNextLoadList, no need to load next ad, meet cache count, currentCacheNum=" + cacheCount.get() + ", cacheCount =" +  cacheLimit);
			sendCandidateDecision(2);
			return null;
		}

		if ((loadStrategy == 2) && (samePriceCount > 0)) {
			LogUtils.logModuleDetail(LOG_TAG, "getNextLoadList, no need to load next ad, samePriceRequestTypeNumber > 0, samePriceRequestTypeNumber=" + samePriceCount);
			sendCandidateDecision(5);
			return null;
		}

		if (loadStrategy == 1) {
			// Free slots are requestLimit minus the tasks still loading, capped by the number
			// waiting. With requestLimit 3, two loading and four waiting, one more starts.
			int leftLoadCount = Math.min(requestLimit - loadingCount.get(), waitingLoadInfos.size());
			if (leftLoadCount > 0) {
				int loopCount = leftLoadCount;
				// During a cold-start first load, refills go one at a time.
				if (coldStartFirstLoad) {
					loopCount = 1;
				}
				for (int i = 0; i < loopCount; i++) {
					needLoadList.add(waitingLoadInfos.get(i));
				}
			}
		} else if (loadStrategy == 2) {
			// Takes the leading run of equal weight from the list that pickFirstLoadList already
			// sorted, stopping at the first lower weight.
			double latestWeight = 0.0D;
			for (int i = 0; (i < waitingLoadInfos.size()); i++) {
				MCLoadInfo loadInfo = (MCLoadInfo) waitingLoadInfos.get(i);
				if ((latestWeight == loadInfo.getWeight()) || (latestWeight == 0.0D)) {
					needLoadList.add(loadInfo);
					latestWeight = loadInfo.getWeight();
					samePriceCount++;
				} else {
					break;
				}
			}
		}

		if (needLoadList.size() > 0) {
			waitingLoadInfos.removeAll(needLoadList);
		}
		// Code 1 is sent even when no slot was free and the list is empty.
		sendCandidateDecision(1);
		return needLoadList;
	}

	/**
	 * Registers the task first, so a fast callback can find it by taskId. It then counts the task
	 * as loading, sets the cache floor on the load info, and posts the actual start to the
	 * mediation thread.
	 */
	public final void startLoad(MCMediationInfo mediationInfo, MCLoadInfo loadInfo) {
		AdLoadTask task = new AdLoadTask();
		if (inFlightTasks == null) {
			inFlightTasks = new ConcurrentHashMap<>();
		}
		inFlightTasks.put(task.taskId, task);

		loadingCount.incrementAndGet();

		attachCacheFloor(loadInfo);

		LoadRequest request = new LoadRequest();
		request.config = params;
		request.mediationInfo = mediationInfo;
		request.loadInfo = loadInfo;

		task.setLoadRequest(request);
		task.listener = new LoaderListener(task.taskId);

		ServiceHub.getInstance().executeMediation(new Runnable() {
			@Override
			public void run() {
				destroyTask(task);
			}
		});
	}

	
	/**
	 * Starts the task: it only calls task.startLoad, exactly as runTask does.
	 */
	public final void destroyTask(AdLoadTask task) {
		task.startLoad();
	}

	public final void runTask(AdLoadTask task) {
		task.startLoad();
	}

	/**
	 * Handles a fill. Removing the task means a second report for the same taskId finds nothing.
	 */
	public final void onAdLoadSuccess(String taskId, CacheInfo item) {
		AdLoadTask task = (AdLoadTask) inFlightTasks.remove(taskId);
		// No tracked task, for example after destroy cleared the map or after the task already
		// reported. The ad has no owner, so its adapter is destroyed.
		if (task == null) {
			destroyLateFill(item);
			return;
		}
		
		waitingAdapters.remove(task.getLoadInfo().getPlacementId());
		waitingLoadInfos.remove(task.getLoadInfo());
		
		// Order matters here. The fill is counted and checkFinishStatus runs before listeners see
		// loadFinished. Refills happen in onTaskFinished, and destroyIfIdle comes last so it sees
		// this task already removed.
		onTaskFilled(task,item);
		if (listener != null) {
			listener.onAdCached(item, loadFinished);
		}
		onTaskFinished(task);
		notifyLoadFinished();
		destroyIfIdle();
	}

	public final void destroyLateFill(CacheInfo item) {
		if (item == null) {
			return;
		}
		
		MCMediationAdapter adapter = item.getMediationAdapter();
		if (adapter == null) {
			return;
		}

		LogUtils.logModule(LOG_TAG, "late fill after loader destroyed, destroy ad, "+adapter.getLoadInfo());
		try {
			adapter.destroy();
		} catch (Throwable ignore) {

		}
	}

	/**
	 * Called after each result; once DestroyWhenIdleTask has set destroyWhenIdle, the last task to
	 * finish triggers destroy.
	 */
	public final void destroyIfIdle() {
		if (destroyWhenIdle && (inFlightTasks == null || inFlightTasks.isEmpty())) {
			destroy();
		}
	}

	/**
	 * Posts DestroyWhenIdleTask to the mediation thread, which either destroys now or waits for
	 * in-flight tasks.
	 */
	public void finishAndDestroyWhenIdle() {
		ServiceHub.getInstance().executeMediation(new DestroyWhenIdleTask(this));
	}

	/**
	 * Same flow as onAdLoadSuccess but with no late-fill cleanup, since a failure holds no ad.
	 */
	public final void onAdLoadFailed(String taskId,MCAdapterError error) {
		AdLoadTask task = (AdLoadTask) inFlightTasks.remove(taskId);
		if (task == null) {
			return;
		}
		
		waitingAdapters.remove(task.getLoadInfo().getPlacementId());
		waitingLoadInfos.remove(task.getLoadInfo());
		
		// Keyed by placement id, so two failed tasks sharing one id count once toward
		// totalAdapterCount.
		failedErrors.put(task.getPlacementId(),error);
		
		onTaskFilled(task,null);
		if (listener != null) {
			listener.onAdAdapterError(error,loadFinished);
		}
		onTaskFinished(task);
		notifyLoadFinished();
		destroyIfIdle();
	}

	/**
	 * Uses get rather than remove, so a timed-out task stays in inFlightTasks and a later result
	 * for it is still handled. No destroyIfIdle check runs here.
	 */
	public final void onTaskTimeout(String taskId) {
		AdLoadTask task = (AdLoadTask) inFlightTasks.get(taskId);
		if (task == null) {
			return;
		}
		
		onTaskFilled(task,null);
		onTaskFinished(task);
		notifyLoadFinished();
	}

	/**
	 * The fill counts only when the task's finished flag is Boolean true; null counts as unfilled.
	 * checkFinishStatus runs before onAdLoaded, so the listener receives the loadFinished value
	 * this fill produced.
	 */
	public final void onTaskFilled(AdLoadTask task,CacheInfo item) {
		boolean isFilled = (task.getFinishedFlag() != null) && task.getFinishedFlag();
		if (isFilled) {
			cacheCount.incrementAndGet();
		}
		checkFinishStatus();
		
		if (isFilled && (listener != null)) {
			listener.onAdLoaded(item, loadFinished);
		}
		
	}

	/**
	 * Only a pending task releases its slot and refills. For strategy 2 with two infos of weight 5
	 * loading, the first result leaves samePriceCount at 1 and getNextLoadList returns null. The
	 * second brings it to 0, and the next weight group starts.
	 */
	public final void onTaskFinished(AdLoadTask task) {
		if (!(task.isPending())) {
			return;
		}

		loadingCount.decrementAndGet();
		if (loadStrategy == 2) {
			samePriceCount -= 1;
		}

		List<MCLoadInfo> needLoadList = getNextLoadList();
		if ((needLoadList != null) && (needLoadList.size() > 0)) {
			sendDispatchBatch(needLoadList);
			for (MCLoadInfo loadInfo : needLoadList) {
				MCMediationConfig mediationConfig = params.mediationConfig;
				MCMediationInfo mediationInfo = mediationConfig.getMediationInfo(loadInfo.getMediationId());
				startLoad(mediationInfo, loadInfo);
			}
		}
	}

	/**
	 * Fires onAdLoadFinished at most once, and only after loadFinished is set. The ticket ends in
	 * finally, so a throwing listener still closes it. Without a listener, finishNotified stays
	 * false, so a later call can still notify.
	 */
	public final void notifyLoadFinished() {
		if (finishNotified) {
			return;
		}
		if (!loadFinished) {
			return;
		}
		final AdLoadListener l = listener;
		if (l != null) {
			finishNotified = true;
			try {
				l.onAdLoadFinished();
			} finally {
				updateLoaderState("placement_load_finished");
			}
		} else {
			updateLoaderState("placement_load_finished");
		}
	}

	/**
	 * Ends the tracking ticket at most once: SPENT is stored before the ticket is ended, so a
	 * finish followed by destroy reports only the first phase. Errors from ending the event are
	 * ignored.
	 */
	public final void updateLoaderState(String phase) {
		Ticket ticket = loaderState;
		if (ticket == null || ticket == Ticket.SPENT) {
			return;
		}
		loaderState = Ticket.SPENT;
		try {
			EventManager.getInstance().core.endTrackedEvent(ticket, phase);
		} catch (Throwable ignore) {

		}
	}

	/**
	 * Only mediation id 1 gets a floor. Its m_cache_floor comes from the first cached ad whose
	 * mediation placement id differs from this load info's placement id. That price is scaled by
	 * AdLoadConfigUtils.scaleByRatio with that ad's load weight and this load's weight. Any error
	 * is reported, not thrown, so the load goes ahead without a floor.
	 */
	public final void attachCacheFloor(MCLoadInfo loadInfo) {
		if ((loadInfo == null) || (params == null) || (params.trackingManager == null)) {
			return;
		}

		if (loadInfo.getMediationId() != 1) {
			return;
		}
		try {
			String placementId = loadInfo.getPlacementId();
			final List<CacheInfo> cacheList = params.trackingManager.collectCachedAds(true);
			if (cacheList == null || cacheList.isEmpty()) {
				return;
			}

			// The first cached ad from another placement sets the floor price.
			for (CacheInfo item : cacheList) {
				IAdInfo info = item.getAdInfo();
				MCLoadInfo cacheLoadInfo = item.getMediationAdapter().getLoadInfo();

				if (info instanceof MediationAdInfo) {
					if (!(TextUtils.equals(placementId, info.getMediationPlacementId()))) {
						double mediationFactor = cacheLoadInfo.getWeight();
						double floorPrice = AdLoadConfigUtils.scaleByRatio((MediationAdInfo)info, mediationFactor, loadInfo.getWeight());
						loadInfo.getServerMap().put("m_cache_floor", floorPrice);
						break;
					}
				}
			}
			return;
		}catch(Throwable e){
			String msg = e.getMessage() + ", " + CommonUtils.join(e.getStackTrace());
			EventReporter.reportDetailed("wait cache error",
								 msg,
								 SdkManager.getInstance().getPsid(),
								 "");
		}

	}

	/**
	 * Sends a fill's scaled price, as m_n_price in event 1, to each waiting adapter of another
	 * mediation placement. Ads that are not mediation ads are skipped.
	 */
	public final void notifyPriceToWaiting(CacheInfo item) {

		if (!(waitingAdapters.isEmpty())) {
			if (!(item.getAdInfo() instanceof MediationAdInfo)) {
				return;
			}
			IAdInfo info = item.getAdInfo();
			MCLoadInfo loadInfo = item.getMediationAdapter().getLoadInfo();
			HashMap<String, MCMediationAdapter> waitingAdapters1 = null;
			// The map is copied under its lock and the copy is walked, so puts and removes from
			// other threads do not disturb the loop.
			synchronized (waitingAdapters) {
				waitingAdapters1 = new HashMap<>(waitingAdapters);
			}
			Iterator iter = waitingAdapters1.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry entry = (Map.Entry) iter.next();
				try {
					String mediationPlacementId = (String) entry.getKey();
					MCMediationAdapter mediationAdapter = (MCMediationAdapter) entry.getValue();
					if (!(TextUtils.equals(((MediationAdInfo) info).getMediationPlacementId(), mediationPlacementId))) {
						double impEcpm = AdLoadConfigUtils.scaleByRatio((MediationAdInfo) info, loadInfo.getWeight(), mediationAdapter.getLoadInfo().getWeight());

						Logger.info(LOG_TAG, "ad filled, start to notify price, mediationPlacementId=" + mediationPlacementId + ", impEcpm=" + impEcpm);
						Map<String, Object> params = new HashMap<String, Object>();
						params.put("m_n_price",impEcpm);
						mediationAdapter.notifyEvent(1, params);
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Decides whether the load is over and is called after every task result. The branches run in
	 * order, and the first two return early.
	 */
	public final void checkFinishStatus() {
		// Timed out after finishing: the failure is reported once, guarded by destroyFinishing.
		// finishLoad(true) sets that flag ahead of time, which skips this branch.
		if (loadFinished && loadTimedOut && !destroyFinishing) {
			destroyFinishing = true;
			MCAdapterError base = MCAdapterError.AD_LOAD_FAILED;
			SdkError error = new SdkError(base.getErrorCode(), base.getErrorMessage(), failedErrors);
			EventReporter.reportSdkError(params.eventReporter, error);
			if (listener != null) {
				listener.onAdLoadFailed(error);
			}
			return;
		}

		// Every adapter failed, so the load ends as failed. settleSent lets decision 4 go out only
		// on the transition.
		if (failedErrors.size() == totalAdapterCount) {
			if (!loadFinished && settleSent.compareAndSet(false, true)) {
				sendCandidateDecision(4);
			}
			loadFinished = true;
			MCAdapterError base = MCAdapterError.AD_LOAD_FAILED;
			SdkError error = new SdkError(base.getErrorCode(), base.getErrorMessage(), failedErrors);
			EventReporter.reportSdkError(params.eventReporter,error);
			if (listener != null) {
				listener.onAdLoadFailed(error);
			}
			return;
		}

		// Cache limit reached: decision 2 and settle 4 are sent only by the first caller to flip
		// settleSent, and only if the load was not already finished.
		if (cacheCount.get() >= cacheLimit) {
			LogUtils.logModuleDetail(LOG_TAG, "checkFinishStatus, meet cache count, load has finished");
			if (!loadFinished && settleSent.compareAndSet(false, true)) {
				sendCandidateDecision(2);
				sendSettle(4);
			}
			loadFinished = true;
		}

		// The load also counts as finished when failures plus fills cover every adapter, for
		// example 1 failure and 3 fills out of 4. The same holds when nothing waits and nothing
		// loads.
		int adFailedNum = failedErrors.size();
		int cacheNum = cacheCount.get();
		if ((adFailedNum + cacheNum) >= totalAdapterCount) {
			loadFinished = true;
		}

		if ((waitingLoadInfos.size() == 0) && (loadingCount.get() == 0)) {
			LogUtils.logModuleDetail(LOG_TAG, "checkFinishStatus, no valid requesting num, load has finished");
			loadFinished = true;
		}
	}

	public void setListener(AdLoadListener listener) {
		this.listener = listener;
	}

	public void setState(Ticket state) {
		loaderState = state != null ? state : Ticket.SPENT;
	}

	/**
	 * Entry point. It must run before any task callback, because it creates failedErrors and
	 * waitingLoadInfos, which the result handlers use.
	 */
	public void loadAd(int showtype) {
		MCLoadConfig loadConfig = params.loadConfig;
		MCMediationConfig mediationConfig = params.mediationConfig;
		placementId = params.placementIdValue;

		List<MCLoadInfo> loadList = filterLoadInfos(loadConfig, showtype,placementId);
		totalAdapterCount = loadList.size();

		// A dynamic limit of 0 or less means no cap: with five infos, 0 gives requestLimit 5 and 2
		// gives 2.
		int dynamicRequestLimit = AnrDynaResolver.getParallelReqNum(params.placementIdValue, loadConfig.getRequestCount());
		if (dynamicRequestLimit <= 0) {
			requestLimit = totalAdapterCount;
		} else {
			requestLimit = Math.min(totalAdapterCount, dynamicRequestLimit);
		}

		cacheLimit = Math.min(totalAdapterCount, loadConfig.getCacheCount());

		// A synchronized copy, so removing infos here leaves loadConfig's list untouched.
		waitingLoadInfos = Collections.synchronizedList(new ArrayList<>(loadList));
		failedErrors = new ConcurrentHashMap<>();
		LogUtils.logModule(LOG_TAG, "loadAd: " + "devCacheCount=" + loadConfig.getCacheCount() + ", devRequestCount=" + loadConfig.getRequestCount() + ", devPlacementTimeout=" + loadConfig.getNextAdInterval() + "\n" + "realCacheCount=" + cacheLimit + ", realRequestCount=" + requestLimit + ", realPlacementTimeout=" + loadConfig.getNextAdInterval());

		// placementId must be set above, because prepareColdStart reads it.
		nextLoadDelay = prepareColdStart();

		sendScheduleDecision();

		startColdStartLoad();
	}

	/**
	 * Ends the load on timeout. A plain timeout sends settle 5, while a destroy-triggered one does
	 * not. Setting destroyFinishing to triggerDestroy decides whether checkFinishStatus later
	 * reports the timeout failure.
	 */
	public void finishLoad(boolean triggerDestroy) {
		loadTimedOut = true;
		if (!triggerDestroy) {
			sendSettle(5);
		}
		
		if ((this.inFlightTasks == null) || (this.inFlightTasks.isEmpty())) {
			return;
		}

		destroyFinishing = triggerDestroy;
		Iterator iter = this.inFlightTasks.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry entry = (Map.Entry) iter.next();
			if (entry == null) {
				continue;
			}
			
			AdLoadTask task = (AdLoadTask) entry.getValue();
			if (task == null) {
				continue;
			}
			
			// Loading counts as finished once the last in-flight task is reported.
			loadFinished = !(iter.hasNext());
			// loadFinished is false while the earlier tasks report their timeout and true for the
			// last one, so only the last report sees the load finished.
			task.reportTimeout();
		}
	}

	/**
	 * Also true before any load starts, since loadingCount is then 0.
	 */
	public boolean isLoadComplete() {
		return loadFinished || loadingCount.get() == 0;
	}

	public boolean isTimedOut() {
		return loadTimedOut;
	}

	/**
	 * Reports the chosen plan. Special mode sends mode 1 with flag -1; otherwise it sends mode 2
	 * with flag 1 for strategy 2, or flag 2 for any other strategy. Errors are logged, not thrown.
	 */
	public final void sendScheduleDecision() {
		try {
			boolean isSpecialMode = (params != null) && specialMode;

			int strategyFlag;
			if (isSpecialMode) {
				strategyFlag = -1;
			} else if (loadStrategy == 2) {
				strategyFlag = 1;
			} else {
				strategyFlag = 2;
			}

			EventReporter.reportPending(getReporter(), placementId, getRequestId(),
				isSpecialMode ? 1 : 2,
				getOtherStrategy(),
				strategyFlag,
				coldStartFirstLoad);
		} catch (Throwable error) {
			ErrorLogger.logError("sendScheduleDecisionAgent error: ", error, LOG_TAG);
		}
	}

	/**
	 * Reports one batch as a JSON array of unit_id objects, using an empty string when a load info
	 * lacks unit info. Under strategy 2 the batch shares one weight, so the first element's weight
	 * stands for all. Batch numbers count up from 1.
	 */
	public final void sendDispatchBatch(List<MCLoadInfo> batch) {
		try {
			if ((batch == null) || (batch.isEmpty())) {
				return;
			}

			JSONArray pendingList = new JSONArray();
			for (MCLoadInfo loadInfo : batch) {
				JSONObject jb = new JSONObject();

				String unitId = "";
				if ((loadInfo != null) && (loadInfo.getMediationUnitInfo() != null)) {
					unitId = String.valueOf(loadInfo.getMediationUnitInfo().getUnitId());
				}
				jb.put("unit_id", unitId);
				pendingList.put(jb);
			}

			String value = "";
			if (loadStrategy == 2) {
				MCLoadInfo loadInfo = batch.get(0);
				if (loadInfo != null) {
					value = loadInfo.getWeight() + "";
				}
			}

			int currentBatch = dispatchBatchNum.incrementAndGet();
			EventReporter.reportPendingDetail(getReporter(), placementId, getRequestId(), currentBatch, pendingList.toString(), value, getOtherStrategy());
		} catch (Throwable error) {
			ErrorLogger.logError("sendDispatchBatchAgent error: ", error, LOG_TAG);
		}
	}

	/**
	 * Reports a decision code together with the waiting count, the fills and the cache limit. The
	 * waiting count is 0 before loadAd creates the list.
	 */
	public final void sendCandidateDecision(int state) {
		try {
			int waitList = 0;
			if (waitingLoadInfos != null) {
				waitList = waitingLoadInfos.size();
			}
			EventReporter.reportFlagResult(getReporter(),placementId, getRequestId(), state, waitList, cacheCount.get(), cacheLimit);
		} catch (Throwable error) {
			ErrorLogger.logError("sendCandidateDecisionAgent error: ", error, LOG_TAG);
		}
	}

	/**
	 * While params is set and a shared destroyFlag was given, only the first settle across this
	 * loader and AdLoader goes out. Otherwise each call reports.
	 */
	public final void sendSettle(int state) {
		try {
			if (params != null && destroyFlag != null) {
				if (!(destroyFlag.compareAndSet(false, true))) {
					return;
				}
			}

			EventReporter.reportSettle(getReporter(),placementId, getRequestId(), state, buildPendingUnitListJson());
		} catch (Throwable error) {
			ErrorLogger.logError("sendSettleAgent error: ", error, LOG_TAG);
		}
	}

	/**
	 * Lists the tasks still in flight with their unit id and the request id; with none, it returns
	 * an empty JSON array.
	 */
	public String buildPendingUnitListJson() {
		JSONArray unitList = new JSONArray();
		try {
			if ((inFlightTasks == null) || (inFlightTasks.isEmpty())) {
				return unitList.toString();
			}

			String requestId = getRequestId();
			Iterator iterator = inFlightTasks.values().iterator();

			while (iterator.hasNext()) {
				AdLoadTask task = (AdLoadTask) iterator.next();
				if (task == null) {
					continue;
				}

				JSONObject info = new JSONObject();
				MCLoadInfo loadInfo = task.getLoadInfo();

				String unitId = "";
				if ((loadInfo != null) && (loadInfo.getMediationUnitInfo() != null)) {
					unitId = String.valueOf(loadInfo.getMediationUnitInfo().getUnitId());
				}
				info.put("unit_id", unitId);
				info.put("request_id", requestId);
				unitList.put(info);
			}
		} catch (Throwable error) {
			ErrorLogger.logError("buildPendingUnitListJson error: ", error, LOG_TAG);
		}
		return unitList.toString();
	}

	/**
	 * Runs once, guarded by the destroyed flag. It cancels a pending delayed destroy, ends the
	 * ticket if finish did not, and tells each in-flight task before the map is cleared. Then it
	 * drops listener and params, so later results reach no listener and late fills are destroyed.
	 */
	public void destroy() {
		if (!(this.destroyed.compareAndSet(false, true))) {
			return;
		}
		destroyWhenIdle = false;
		if (pendingDestroyTask != null) {
			AdManager.getInstance().cancel(pendingDestroyTask);
			pendingDestroyTask = null;
		}
		updateLoaderState("placement_load_destroyed");
		if (inFlightTasks != null) {
			Collection<AdLoadTask> tasks = inFlightTasks.values();
			for (AdLoadTask task : tasks) {
				if (task != null) {
					task.onRequestDestroyed();
				}
			}
		}
		listener = null;
		params = null;
		if (inFlightTasks != null) {
			inFlightTasks.clear();
		}
		if (waitingLoadInfos != null) {
			waitingLoadInfos.clear();
		}
		loadQueue.clear();
		waitingAdapters.clear();
	}
}
