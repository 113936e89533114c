/*
 * Runs a price comparison for a placement's cached ad items through PluginBridge and reduces its
 * outcome to a single callback. requestBid either answers at once or calls bid. bid schedules a
 * timeout on AdManager, builds the price-list JSON, registers a reply callback under priceCpId and
 * then sends the compare. The reply or the timeout then reaches OnceCallback, which passes on only
 * the first of them. cancelTask sends the same JSON but only reports timing and result events
 * through AgentEventManager. One shared instance is created lazily and kept in a static field.
 */
package com.velvatra.core.bidding;

import android.content.Context;
import android.text.TextUtils;

import com.velvatra.core.task.AdManager;
import com.velvatra.core.task.AdRequest;
import com.velvatra.core.agent.AgentEventManager;
import com.velvatra.core.bridge.PluginBridge;
import com.velvatra.core.load.CacheInfo;
import com.velvatra.core.adconfig.AdRequestInfo;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 竞价管理类
 */
public class BidManager {
    /**
     * Written once under the class lock in getInstance, and volatile so other threads see the
     * fully built instance without taking the lock.
     */
    public volatile static BidManager instance;
    public final Context context;

    public BidManager(Context context) {
        this.context = context;
    }

    /**
     * Double-checked locking: only the first caller's context is kept, and context arguments
     * passed on later calls are ignored.
     */
    public static BidManager getInstance(Context context) {
        if (instance == null) {
            synchronized (BidManager.class) {
                if (instance == null) {
                    instance = new BidManager(context);
                }
            }
        }
        return instance;
    }

    /**
     * 发起竞价，竞价开关关闭或无需竞价时直接回调结果
     */
    public void requestBid(final BidRequest request, final BidCallback listener) {
        // Bid success, failure and timeout all reach the caller through this wrapper, whose flag
        // lets only the first of them deliver a result.
        final OnceCallback onceCallback = new OnceCallback(request, listener);
        // If the strategy config has the bid switch off, or no bid is needed, the caller gets the
        // default result at once and nothing is sent to PluginBridge.
        if (!request.config.isAmBpSw() || !request.needsBid) {
            onceCallback.notifyListener();
            return;
        }
        bid(request, new BidListener() {
            @Override
            public void onSuccess(Object result) {
                onceCallback.onSuccess(result);
            }

            @Override
            public void onFailure(String msg) {
                onceCallback.onFailure(msg);
            }

            // onComplete is fired by the timeout task in bid, so a timeout ends the wait the same
            // way a reply does.
            @Override
            public void onComplete() {
                onceCallback.onCancel();
            }
        });
    }

    /**
     * 请求比价并上报比价结果
     */
    public void cancelTask(BidRequest task) {
        // Sends the same price list as bid, but only to report the comparison outcome: no listener
        // is told and no timeout is scheduled.
        final BidRequest request = task;
        // Start of the comparison, used as the begin time of both batch reports below.
        final long startTime = System.currentTimeMillis();
        JSONObject json = buildBidJson(request.placementId, request.priceCpId, request.items);
        // A null JSON means buildBidJson failed; then no callback is registered, nothing is sent
        // and nothing is reported.
        if (json == null) {
            return;
        }

        // The callback is registered under priceCpId before the compare is sent, so a reply has a
        // receiver waiting when it arrives.
        PluginBridge.getInstance(context).registerCallback(request.priceCpId, new PluginBridge.ResultCallback() {
            @Override
            public void onSuccess(String adUnitId, String mszBinding, Long startT, Long endT, Long costT, String nwFirmId) {
                try {
                    if (!TextUtils.isEmpty(mszBinding)) {
                        // Host callback timing is reported only when all three timing values came
                        // back.
                        if (startT != null && endT != null && costT != null) {
                            AgentEventManager.reportHostCallbackTime("compare",
                                    adUnitId, startT, endT, costT, "1", "1", "");
                        }
                        PriceConfig priceConfig = PriceConfig.parse(new JSONObject(mszBinding));
                        // A success report (status 3) is sent only when the reply parses to a
                        // non-empty sort list; an empty reply string or an empty list reports
                        // nothing.
                        if (priceConfig != null && priceConfig.getSortItems() != null
                                && !priceConfig.getSortItems().isEmpty()) {
                            // Uses the end time from the reply, falling back to the current time
                            // when it is missing.
                            long et = endT != null ? endT : System.currentTimeMillis();
                            AgentEventManager.reportBatchEvent(1, request.priceCpId,
                                    priceConfig, 3, request.config.getAmBpTimeout(), startTime, et, request.items);
                        }
                    }
                } catch (Throwable t) {
                    // A parse failure becomes an error report, with the exception message in place
                    // of the reply.
                    onError(adUnitId, t.getMessage(), nwFirmId);
                }
            }

            @Override
            public void onError(String adUnitId, String mszBinding, String nwFirmId) {
                AgentEventManager.reportErrorAgent("compare", "",
                        mszBinding, nwFirmId, adUnitId, "", "", "", "", "");
                // The error path reports status 2 with no price config and no items, ending at the
                // current time.
                AgentEventManager.reportBatchEvent(1, request.priceCpId,
                        null, 2, request.config.getAmBpTimeout(), startTime, System.currentTimeMillis(), null);
            }
        });
        PluginBridge.getInstance(context).notifyServerCompare(request.placementId, request.priceCpId, json);
    }

    /**
     * The timeout task and the reply callback race, and the listener can hear from both, so
     * requestBid relies on OnceCallback to keep only the first.
     */
    public final void bid(final BidRequest request, final BidListener listener) {
        // Set once the timeout task has run, so a late reply does not try to cancel a task that
        // has already fired.
        final AtomicBoolean done = new AtomicBoolean(false);
        AdRequest task = new AdRequest() {
            @Override
            public void run() {
                done.set(true);
                if (listener != null) {
                    listener.onComplete();
                }
            }
        };

        // The timeout is scheduled before the JSON is built, so even if building fails and the
        // method returns early, the listener still gets onComplete when the timeout fires.
        long timeoutMillis = request.config.getAmBpTimeout();
        scheduleTask(timeoutMillis, task);

        JSONObject json = buildBidJson(request.placementId, request.priceCpId, request.items);
        if (json == null) {
            return;
        }

        PluginBridge.getInstance(context).registerCallback(request.priceCpId, new PluginBridge.ResultCallback() {
            @Override
            public void onSuccess(String adUnitId, String mszBinding, Long str, Long end, Long cost, String nwFirmId) {
                // The listener is called even after a timeout, and it receives the raw reply
                // string without parsing.
                if (!done.get()) {
                    cancelRequest(task);
                }
                if (listener != null) {
                    listener.onSuccess(mszBinding);
                }
            }

            @Override
            public void onError(String adUnitId, String mszBinding, String nwFirmId) {
                if (!done.get()) {
                    cancelRequest(task);
                }
                if (listener != null) {
                    listener.onFailure(mszBinding);
                }
            }
        });

        PluginBridge.getInstance(context).notifyServerCompare(request.placementId, request.priceCpId, json);
    }

    /**
     * 调度请求
     */
    public final void scheduleTask(long timeoutMillis, AdRequest request) {
        // The task runs after timeoutMillis through AdManager unless cancelRequest removes it
        // first.
        AdManager.getInstance().schedule(request, timeoutMillis);
    }

    /**
     * 移除请求
     */
    public final void cancelRequest(AdRequest request) {
        AdManager.getInstance().cancel(request);
    }

    public class OnceCallback implements BidCallback {
        public BidRequest request;
        public BidCallback listener;
        public AtomicBoolean done;

        public OnceCallback(BidRequest request, BidCallback listener) {
            this.done = new AtomicBoolean(false);
            this.request = request;
            this.listener = listener;
        }

        public void onSuccess(Object item) {
            if (done.compareAndSet(false, true)) {
                notifyListener();
            }
        }

        public void onCancel() {
            if (done.compareAndSet(false, true)) {
                notifyListener();
            }
        }

        public void onFailure(String errMsg) {
            if (done.compareAndSet(false, true)) {
                notifyListener();
            }
        }

        /**
         * Every path yields the same result: TYPE_DEFAULT with the request's own items and no best
         * item, so the content of a reply does not change the outcome.
         */
        public void notifyListener() {
            onResult(new BidResult(BidResult.TYPE_DEFAULT, request.items));
        }

        @Override
        public void onResult(BidResult result) {
            if (listener != null) {
                listener.onResult(result);
            }
        }

        public final CacheInfo selectItem(List<CacheInfo> item, Object data) {
            return null;
        }
    }

    /**
     * Builds {pl_id, price_cp_id, price_list} with one entry per cached item, taken from its
     * adapter's tracking info. Any exception, such as null items or a missing adapter, is printed
     * and gives null.
     */
    public final JSONObject buildBidJson(String placementId, String priceCpId, List<CacheInfo> infos) {
        try {
            JSONObject mSZ_p_map = new JSONObject();
            mSZ_p_map.put("pl_id", placementId);
            mSZ_p_map.put("price_cp_id", priceCpId);

            JSONArray mSZListRemove = new JSONArray();
            for (CacheInfo info : infos) {
                JSONObject jsonObject = new JSONObject();
                AdRequestInfo trackingInfo = info.getMediationAdapter().getTrackingInfo();
                jsonObject.put("req_id", trackingInfo.getReqId());
                jsonObject.put("mediation_pl_id", trackingInfo.getMediationPlId());

                jsonObject.put("nw_firm_id", trackingInfo.getNwFirmId());
                jsonObject.put("unit_id", trackingInfo.getUnitId());
                jsonObject.put("mediation_id", trackingInfo.getMediationId());
                // Mediation id 4 sends its tracking id instead of a price. Every other id sends
                // bid_price, with zero or negative prices sent as 0.0; for example, -1.5 becomes
                // 0.0.
                if (trackingInfo.getMediationId() == 4) {
                    jsonObject.put("m_track_id", trackingInfo.getMTrackId());
                } else {
                    jsonObject.put("bid_price", trackingInfo.getBidPrice() > 0
                            ? trackingInfo.getBidPrice() : 0d);
                }
                mSZListRemove.put(jsonObject);
            }
            mSZ_p_map.put("price_list", mSZListRemove);

            return mSZ_p_map;
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return null;
    }
}
