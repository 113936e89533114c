/*
 * Keeps running ad impression, revenue and purchase totals for three kinds of keys: "app",
 * "placement:<id>" and "format:<code>". Each key has an entry in two in-memory maps: cumulative
 * totals, which are written to AdMetricsDao on the IO thread after each change, and per-session
 * counters, which stay in memory. Every record method first loads the stored totals and merges in
 * anything already counted in memory. recordSession copies the session counts into the cumulative
 * "last session" fields, zeroes the session counters and increments the app session count.
 * buildFullMetrics turns both maps into JSON with per-session averages, and each MetricsData
 * object's own monitor guards its fields.
 */
package com.velvatra.core.metrics;

import android.content.ContentValues;
import android.content.Context;

import com.velvatra.core.load.SdkManager;
import com.velvatra.core.thread.ThreadManager;
import com.velvatra.core.util.Logger;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class AdMetricsManager {
    public static final String TAG = "AdMetricsManager";

    /**
     * Cumulative totals per key, loaded by preload and saved after each change.
     */
    public final ConcurrentHashMap<String, MetricsData> cumulativeMetrics = new ConcurrentHashMap<>();

    /**
     * Per-session counters per key; they are never loaded or saved and are zeroed by
     * recordSession.
     */
    public final ConcurrentHashMap<String, MetricsData> sessionMetrics = new ConcurrentHashMap<>();

    /**
     * Volatile, so the unlocked check in ensurePreloaded sees the value set inside the
     * synchronized preload.
     */
    public volatile boolean preloaded = false;

    public static volatile AdMetricsManager instance;

    /**
     * Double-checked locking; it depends on instance being volatile.
     */
    public static AdMetricsManager getInstance() {
        if (instance == null) {
            synchronized (AdMetricsManager.class) {
                if (instance == null) {
                    instance = new AdMetricsManager();
                }
            }
        }
        return instance;
    }

    /**
     * Synchronized so that two threads cannot merge the stored rows at the same time. When there
     * is no context or the query throws, preloaded stays false, so the next record call tries
     * again.
     */
    public synchronized void preload() {
        if (preloaded) return;

        Context context = SdkManager.getInstance().getContext();
        Logger.logInfo(TAG, "[v4210] preload: preloaded=" + preloaded + ", ctx=" + (context != null));
        if (context == null) return;

        try {
            java.util.Map<String, android.content.ContentValues> all =
                    com.velvatra.core.db.AdMetricsDao
                            .getInstance(com.velvatra.core.db.DatabaseHelper.getInstance(context))
                            .queryAll();
            // Example merge: 2 imps and revenue 0.004 already in memory plus a stored 8 imps and
            // revenue 0.016 give 10 imps and revenue 0.02, so ecpm becomes 0.02*1000/10 = 2.0.
            if (all != null) {
                for (java.util.Map.Entry<String, android.content.ContentValues> entry : all.entrySet()) {
                    MetricsData data = MetricsData.fromContentValues(entry.getValue());
                    // Values recorded in memory before a successful preload are added to the
                    // stored totals and the merged entry is saved.
                    MetricsData existing = cumulativeMetrics.putIfAbsent(entry.getKey(), data);
                    if (existing != null) {
                        synchronized (existing) {
                            existing.impCount += data.impCount;
                            existing.revenue += data.revenue;
                            existing.ecpm = (existing.impCount > 0)
                                    ? (existing.revenue * 1000.0 / existing.impCount) : 0;
                            existing.sessionCount += data.sessionCount;
                            existing.orderCount += data.orderCount;
                            existing.orderAmount += data.orderAmount;
                            // A stored first-impression ecpm replaces the in-memory one.
                            if (data.firstImpReported) {
                                existing.firstImpEcpm = data.firstImpEcpm;
                                existing.firstImpReported = true;
                            }
                            // The stored last-session snapshot is used only when memory holds no
                            // snapshot of its own.
                            if (existing.lastSessionImpCount == 0 && existing.lastSessionRevenue == 0) {
                                existing.lastSessionImpCount = data.lastSessionImpCount;
                                existing.lastSessionRevenue = data.lastSessionRevenue;
                            }
                        }
                        // Only merged entries are saved again here; rows loaded without a clash
                        // are already in the table.
                        saveAsync(entry.getKey(), existing);
                    }
                }
            }
            // This is set only after the whole loop has completed.
            preloaded = true;
            Logger.logInfo(TAG, "preload complete, loaded " + cumulativeMetrics.size() + " entries");
        } catch (Throwable ignore) {}
    }

    public void recordImpression(String placementId, int format, double ecpm, double revenue) {
        ensurePreloaded();
        Logger.logInfo(TAG, "[v4210] recordImpression: plId=" + placementId
                + ", fmt=" + format + ", ecpm=" + ecpm + ", rev=" + revenue);

        // buildFullMetrics strips these prefixes to group the output.
        String plKey = "placement:" + placementId;
        String fmtKey = "format:" + format;

        // One impression is counted under three keys; placement "p1" with format 2 updates
        // "placement:p1", "format:2" and "app".
        recordInternal(plKey, 1, ecpm, revenue, 0, 0);
        recordInternal(fmtKey, 1, ecpm, revenue, 0, 0);
        recordInternal("app", 1, ecpm, revenue, 0, 0);
    }

    /**
     * For each session entry that has a cumulative counterpart, moves its impressions and revenue
     * into the lastSession fields, zeroes its counters and saves the cumulative entry. It then
     * adds one to the app session count. Session entries have no sessionCount of their own to
     * reset.
     */
    public void recordSession(String eventType, int sessionCount) {
        ensurePreloaded();
        Logger.logInfo(TAG, "[v4210] recordSession: app-level session++ + snapshot all dimensions");

        for (java.util.Map.Entry<String, MetricsData> entry : sessionMetrics.entrySet()) {
            String key = entry.getKey();
            MetricsData session = entry.getValue();
            MetricsData cum = cumulativeMetrics.get(key);
            if (cum == null) continue;

            double sessImp, sessRev;
            // Reading and zeroing under one lock puts a concurrent recordInternal increment either
            // in this snapshot or in the next session, never in neither.
            synchronized (session) {
                sessImp = session.impCount;
                sessRev = session.revenue;
                session.impCount = 0;
                session.revenue = 0;
                session.ecpm = 0;
                session.orderCount = 0;
                session.orderAmount = 0;
            }
            synchronized (cum) {
                // A session with no impressions and no revenue keeps the previous snapshot.
                if (sessImp > 0 || sessRev > 0) {
                    cum.lastSessionImpCount = sessImp;
                    cum.lastSessionRevenue = sessRev;
                }
            }
            // Same save task as saveAsync, queued directly.
            ThreadManager.getInstance().executeIo(new MetricsSaveTask(this, key, cum));
        }

        MetricsData appCum = getOrCreate(cumulativeMetrics, "app");
        // Makes sure an app session entry exists, then increments the cumulative session count
        // under its lock.
        getOrCreate(sessionMetrics, "app"); synchronized (appCum) { appCum.sessionCount += 1; }
        saveAsync("app", appCum);
        Logger.logInfo(TAG, "[v4210] recordSession: app.sessionCnt=" + (int) appCum.sessionCount);
    }

    public void recordPurchase(int orderCount, double orderAmount) {
        ensurePreloaded();
        Logger.logInfo(TAG, "[v4210] recordPurchase: orderCnt=" + orderCount
                + ", amount=" + orderAmount);
        // Purchases count only under "app". impDelta is 0, so ecpm comes out unchanged and the
        // first-impression logic is skipped.
        recordInternal("app", 0, 0, 0, orderCount, orderAmount);
    }

    public void recordPurchase(double orderAmount) {
        // Counts the amount as a single order.
        recordPurchase(1, orderAmount);
    }

    /**
     * Clears memory only; the stored rows remain, and the reset flag makes the next record call
     * load them again.
     */
    public void clear() {
        cumulativeMetrics.clear();
        sessionMetrics.clear();
        preloaded = false;
    }

    public Set<String> getKeys() {
        // Returns a snapshot of the keys, so callers can iterate while records continue.
        return new LinkedHashSet<>(cumulativeMetrics.keySet());
    }

    public MetricsData getMetrics(String key) {
        MetricsData d = cumulativeMetrics.get(key);
        // Returns a locked copy; a missing key gives an all-zero object instead of null.
        return d != null ? d.copy() : new MetricsData();
    }

    public MetricsData getSessionMetrics(String key) {
        MetricsData d = sessionMetrics.get(key);
        return d != null ? d.copy() : new MetricsData();
    }

    /**
     * Result shape: {"app": {...}, "pl": {id: {...}}, "format": {code: {...}}}. Any failure
     * returns whatever has been built so far.
     */
    public JSONObject buildFullMetrics() {
        JSONObject result = new JSONObject();
        try {
            JSONObject pls = new JSONObject();
            JSONObject fmts = new JSONObject();
            double totalSess = 0;
            MetricsData appData = cumulativeMetrics.get("app");
            // The app session count is the divisor for per-session averages under every key.
            if (appData != null) totalSess = appData.sessionCount;

            for (java.util.Map.Entry<String, MetricsData> entry : cumulativeMetrics.entrySet()) {
                String key = entry.getKey();
                MetricsData data = entry.getValue();
                if ("app".equals(key)) {
                    result.put("app", buildJson(data, "app", true, totalSess));
                } else if (key.startsWith("placement:")) {
                    // "placement:p1" becomes key "p1", with fields prefixed "pl_".
                    pls.put(key.substring("placement:".length()),
                            buildJson(data, "pl", false, totalSess));
                } else if (key.startsWith("format:")) {
                    fmts.put(key.substring("format:".length()),
                            buildJson(data, "ad_type", false, totalSess));
                }
            }
            // The "app" section is present even before anything has been recorded.
            if (!result.has("app"))
                result.put("app", buildJson(new MetricsData(), "app", true, totalSess));
            result.put("pl", pls);
            result.put("format", fmts);
            Logger.logInfo(TAG, "[v4210] buildFullMetrics: app=ok" + ", pls=" + pls.length()
                    + ", fmts=" + fmts.length());
        } catch (Throwable ignore) {}
        return result;
    }

    @Deprecated
    public JSONObject getFullMetrics() {
        return buildFullMetrics();
    }

    /**
     * Fast path without the lock. Preload failures are swallowed, so recording continues in memory
     * alone.
     */
    public final void ensurePreloaded() {
        if (preloaded) return;
        try { preload(); } catch (Throwable ignore) {}
    }

    public final void recordInternal(String key, int impDelta, double ecpm, double revenue,
                                 int orderDelta, double orderAmountDelta) {
        // Both the cumulative and the session entry are created on first use.
        MetricsData cum = getOrCreate(cumulativeMetrics, key);
        MetricsData session;

        session = getOrCreate(sessionMetrics, key);

        // The cumulative and session locks are taken one after the other and are never nested.
        synchronized (cum) {
            cum.impCount += impDelta;
            cum.revenue += revenue;
            // ecpm is revenue per thousand impressions: 3 imps and revenue 0.006 give 0.006*1000/3
            // = 2.0. Zero impressions give 0 instead of dividing by zero.
            cum.ecpm = (cum.impCount > 0) ? (cum.revenue * 1000.0 / cum.impCount) : 0;
            cum.orderCount += orderDelta;
            cum.orderAmount += orderAmountDelta;
            // Taken only from the first impression that has a positive ecpm; purchase calls never
            // set it.
            if (impDelta > 0 && !cum.firstImpReported && ecpm > 0) {
                cum.firstImpEcpm = ecpm;
                cum.firstImpReported = true;
            }
        }
        synchronized (session) {
            session.impCount += impDelta;
            session.revenue += revenue;
            session.ecpm = (session.impCount > 0) ? (session.revenue * 1000.0 / session.impCount) : 0;
            session.orderCount += orderDelta;
            session.orderAmount += orderAmountDelta;
        }

        // Only the cumulative entry is saved; session data lives only in memory.
        saveAsync(key, cum);
    }

    /**
     * With putIfAbsent, the thread that loses a race adopts the winner's instance, so all threads
     * update the same object.
     */
    public final MetricsData getOrCreate(ConcurrentHashMap<String, MetricsData> map, String key) {
        MetricsData data = map.get(key);
        if (data == null) {
            data = new MetricsData();
            MetricsData existing = map.putIfAbsent(key, data);
            if (existing != null) data = existing;
        }
        return data;
    }

    public final void saveAsync(final String key, final MetricsData data) {
        ThreadManager.getInstance().executeIo(new MetricsSaveTask(this, key, data));
    }

    /**
     * Finds the key by scanning for this exact instance. An object that is not in the map, such as
     * the blank one buildFullMetrics uses for a missing app entry, gets zeroed session data.
     */
    public final MetricsData sessionOf(MetricsData cumData, String fallbackKey) {
        for (java.util.Map.Entry<String, MetricsData> e : cumulativeMetrics.entrySet())
            if (e.getValue() == cumData) {
                MetricsData s = sessionMetrics.get(e.getKey());
                return s != null ? s.copy() : new MetricsData();
            }
        return new MetricsData();
    }

    // Builds the cumulative and session metrics of one dimension, keys prefixed with the given prefix
    public static JSONObject buildJson(MetricsData data, String prefix, boolean includeApp, double totalSess) {
        JSONObject obj = new JSONObject();
        try {
            MetricsData session = getInstance().sessionOf(data, prefix);
            putSafe(obj, prefix + "_imp_cnt_total", data.impCount);
            putSafe(obj, prefix + "_rev_total", data.revenue);
            if (data.impCount > 0) putSafe(obj, prefix + "_ecpm_total", data.ecpm);
            putSafe(obj, prefix + "_imp_cnt_sess", session.impCount);
            putSafe(obj, prefix + "_rev_sess", session.revenue);
            if (session.impCount > 0) putSafe(obj, prefix + "_ecpm_avg_sess", session.ecpm);
            // Averages cover the sessions before the current one. For 30 imps with 6 in the last
            // session and totalSess 5, the result is (30-6)/4 = 6. When totalSess is 1 or less,
            // both averages are 0.
            double avgImp = totalSess > 1 ? (data.impCount - data.lastSessionImpCount) / (totalSess - 1) : 0;
            double avgRev = totalSess > 1 ? (data.revenue - data.lastSessionRevenue) / (totalSess - 1) : 0;
            putSafe(obj, prefix + "_imp_cnt_avg_per_sess", avgImp);
            putSafe(obj, prefix + "_rev_avg_per_sess", avgRev);
            if (data.impCount > 0) putSafe(obj, prefix + "_first_imp_ecpm", data.firstImpEcpm);
            if (includeApp) {
                // Session, order count and order amount totals are written only for the app
                // section.
                putSafe(obj, "app_sess_cnt_total", data.sessionCount);
                putSafe(obj, "app_order_cnt_total", data.orderCount);
                putSafe(obj, "app_order_amt_total", data.orderAmount);
            }
        } catch (Throwable ignore) {}
        return obj;
    }

    public static void putSafe(JSONObject j, String k, double v) {
        // JSONObject.put rejects NaN and infinite values, so those are written as 0.
        try { if (Double.isNaN(v) || Double.isInfinite(v)) v = 0; j.put(k, v); } catch (Throwable ignore) {}
    }

    /**
     * Holds the live MetricsData, and toContentValues copies it under its lock when run, so the
     * saved row reflects the values at run time, not at queue time.
     */
    public static class MetricsSaveTask implements Runnable {
        public final String key;
        public final MetricsData data;
        public final AdMetricsManager manager;

        public MetricsSaveTask(AdMetricsManager manager, String key, MetricsData data) {
            this.manager = manager;
            this.key = key;
            this.data = data;
        }

        @Override
        public void run() {
            try {
                Context context = SdkManager.getInstance().getContext();
                // Without a context the save is skipped, and the change survives only in memory
                // until a later save of the same key.
                if (context == null) {
                    Logger.logInfo(TAG, "[v4210] asyncSaveToDB: SDKContext.context null, skip key=" + key);
                    return;
                }
                ContentValues cv = data.toContentValues();
                // insertOrUpdate keeps one row per key.
                com.velvatra.core.db.AdMetricsDao.getInstance(
                        com.velvatra.core.db.DatabaseHelper.getInstance(context))
                        .insertOrUpdate(key, cv);
            } catch (Throwable ignore) {}
        }
    }

    /**
     * Every count is a double, including impressions, sessions and orders; callers lock the
     * instance before changing its fields.
     */
    public static class MetricsData {
        public double impCount, revenue, ecpm;
        public double sessionCount, orderCount, orderAmount;
        public double firstImpEcpm;
        public boolean firstImpReported;
        public double lastSessionImpCount;
        public double lastSessionRevenue;

        /**
         * Columns that are absent leave 0 or false, and a null argument gives an all-zero object.
         */
        public static MetricsData fromContentValues(ContentValues cv) {
            MetricsData d = new MetricsData();
            if (cv == null) return d;
            Double v;
            if ((v = cv.getAsDouble("imp_cnt_total")) != null) d.impCount = v;
            if ((v = cv.getAsDouble("rev_total")) != null) d.revenue = v;
            if ((v = cv.getAsDouble("ecpm_total")) != null) d.ecpm = v;
            if ((v = cv.getAsDouble("session_cnt_total")) != null) d.sessionCount = v;
            if ((v = cv.getAsDouble("order_cnt_total")) != null) d.orderCount = v;
            if ((v = cv.getAsDouble("order_amt_total")) != null) d.orderAmount = v;
            if ((v = cv.getAsDouble("first_imp_ecpm")) != null) d.firstImpEcpm = v;
            Integer iv;
            // The flag is stored as 1 or 0.
            if ((iv = cv.getAsInteger("is_first_imp_reported")) != null) d.firstImpReported = iv != 0;
            if ((v = cv.getAsDouble("last_session_imp_cnt")) != null) d.lastSessionImpCount = v;
            if ((v = cv.getAsDouble("last_session_rev")) != null) d.lastSessionRevenue = v;
            return d;
        }

        public MetricsData copy() {
            MetricsData d = new MetricsData();
            synchronized (this) {
                d.impCount = impCount; d.revenue = revenue; d.ecpm = ecpm;
                d.sessionCount = sessionCount; d.orderCount = orderCount;
                d.orderAmount = orderAmount; d.firstImpEcpm = firstImpEcpm;
                d.firstImpReported = firstImpReported;
                d.lastSessionImpCount = lastSessionImpCount;
                d.lastSessionRevenue = lastSessionRevenue;
            }
            return d;
        }

        /**
         * firstImpReported is not part of this JSON.
         */
        public JSONObject toJson() {
            JSONObject obj = new JSONObject();
            try {
                synchronized (this) {
                    obj.put("imp_cnt", impCount); obj.put("revenue", revenue);
                    obj.put("ecpm", ecpm); obj.put("session_cnt", sessionCount);
                    obj.put("order_cnt", orderCount); obj.put("order_amt", orderAmount);
                    obj.put("first_imp_ecpm", firstImpEcpm);
                    obj.put("last_session_imp_cnt", lastSessionImpCount);
                    obj.put("last_session_rev", lastSessionRevenue);
                }
            } catch (Throwable ignore) {}
            return obj;
        }

        /**
         * The column names match fromContentValues, so a saved row loads back into the same
         * fields.
         */
        public ContentValues toContentValues() {
            ContentValues cv = new ContentValues();
            synchronized (this) {
                cv.put("imp_cnt_total", impCount); cv.put("rev_total", revenue);
                cv.put("ecpm_total", ecpm); cv.put("session_cnt_total", sessionCount);
                cv.put("order_cnt_total", orderCount); cv.put("order_amt_total", orderAmount);
                cv.put("first_imp_ecpm", firstImpEcpm);
                cv.put("is_first_imp_reported", firstImpReported ? 1 : 0);
                cv.put("last_session_imp_cnt", lastSessionImpCount);
                cv.put("last_session_rev", lastSessionRevenue);
            }
            return cv;
        }
    }
}
