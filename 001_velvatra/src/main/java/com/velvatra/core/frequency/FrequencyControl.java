/*
 * Enforces request and impression frequency caps for ad loading. It parses cap rules from a JSON
 * object and keeps per-key request windows and impression counters in concurrent maps. Each filter
 * query answers either noFilterCode (-1) or a number naming the cap that was hit. Request caps use
 * TrackingRecord windows (a count plus the window start time), which recordReq and
 * recordAdSourceReq update and persist through RecordStore, while the request filters only read
 * them. Impression caps use Long maps keyed by day, hour or last-impression time; recordImp
 * increments them, and loadCounts and loadAdSourceCounts rebuild missing keys from the store.
 * refreshTime tracks the current month, day and hour and drops counters left over from an earlier
 * hour or day.
 */
package com.velvatra.core.frequency;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.velvatra.core.db.DatabaseHelper;
import com.velvatra.core.db.RecordStore;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.thread.ThreadManager;
import com.velvatra.core.tracking.TrackingRecord;
import com.velvatra.core.util.Logger;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 *频控
 * 1.同一难位请求频率
 * 2.同一adSource请求频率
 * 3.同一难位展示频率
 * 4.同一adSource展示频率
 * 5.间隔频控
 */
public class FrequencyControl {

    /**
     * Shared instance, published through a volatile field so that a thread passing the unlocked
     * null test in getInstance sees a fully constructed object.
     */
    public static volatile FrequencyControl instance;

    /**
     * Lazily creates the shared instance. The unsynchronized null test keeps later calls
     * lock-free, and the second test inside the class lock stops two threads that both saw null
     * from each building one. The context is used only on first creation; later calls ignore it.
     */
    public static FrequencyControl getInstance(Context context) {
        if (instance == null) {
            synchronized (FrequencyControl.class) {
                if (instance == null) {
                    instance = new FrequencyControl(context);
                }
            }
        }
        return instance;
    }

    /**
     * Persistence for request windows and impression records. recordReq, recordAdSourceReq and
     * recordImp write through it, and the load methods read from it when a key is missing in
     * memory.
     */
    public final RecordStore store;
    public final String tag = FrequencyControl.class.getSimpleName();
    /**
     * Builds the store from the shared database helper, sets the current period and schedules an
     * asynchronous save of month and day. It then creates the twelve counter maps, six for request
     * windows and six for impressions.
     */
    public FrequencyControl(Context context) {
        store = RecordStore.of(DatabaseHelper.getInstance(context));
        // Runs before any map is assigned. Hour and day start at -1, so this call sees a period
        // change and reaches dropStaleKeys with null maps, which dropKeys skips.
        refreshTime();
        // Day is passed as an unpadded number string such as 7, while month stays the zero-padded
        // two-character text produced by monthOf.
        saveAsync(month, String.valueOf(day));
        globalReqs = new ConcurrentHashMap<>(3);
        networkReqs = new ConcurrentHashMap<>(3);
        formatReqs = new ConcurrentHashMap<>(3);
        placementReqs = new ConcurrentHashMap<>(3);
        sourceReqs = new ConcurrentHashMap<>();
        networkFormatReqs = new ConcurrentHashMap<>(3);
        globalImpCounts = new ConcurrentHashMap<>(3);
        placementImpCounts = new ConcurrentHashMap<>(3);
        formatImpCounts = new ConcurrentHashMap<>(3);
        networkImpCounts = new ConcurrentHashMap<>(3);
        sourceImpCounts = new ConcurrentHashMap<>(3);
        networkFormatImpCounts = new ConcurrentHashMap<>(3);
    }

    /**
     * Guards the recompute in refreshTime, so only one thread at a time updates day, hour and
     * month and runs the stale-key drop.
     */
    public final Object lock = new Object();
    /**
     * Current day of month, hour (0-23) and month text. They hold -1 and empty until the first
     * refreshTime, which the constructor performs, and are volatile so readers outside the lock
     * see the latest values.
     */
    public volatile int day = -1;
    public volatile int hour = -1;
    public volatile String month = "";
    /**
     * Wall-clock time of the last recompute; more than 60000 ms after it, refreshTime recomputes
     * again.
     */
    public volatile long lastRefreshMillis = 0;
    /**
     * Start of the next hour after the last recompute; reaching it forces a recompute, so the hour
     * rolls over once the clock passes the boundary.
     */
    public volatile long nextRefreshMillis = 0;
    /**
     * SimpleDateFormat is not thread-safe, so each thread gets its own instance. The fixed pattern
     * and US locale give fixed character positions that monthOf, dayOf and hourOf slice.
     */
    public static final ThreadLocal<SimpleDateFormat> dateFormat = new ThreadLocal<SimpleDateFormat>() {
        @Override
        public SimpleDateFormat initialValue() {
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        }
    };

    /**
     * Takes indices 5 and 6 of the formatted text, the two-digit month, so the result is
     * zero-padded text such as 03 rather than a number.
     */
    public static String monthOf(final Date date) {
        return dateFormat.get().format(date).substring(5, 7);
    }

    /**
     * Indices 8 and 9 hold the zero-padded day of month; refreshTime parses the result, so 07
     * becomes 7.
     */
    public static String dayOf(final Date date) {
        return dateFormat.get().format(date).substring(8, 10);
    }

    /**
     * Indices 11 and 12 hold the 24-hour clock hour, from 00 to 23.
     */
    public static String hourOf(Date date) {
        return dateFormat.get().format(date).substring(11, 13);
    }

    /**
     * Recomputes the cached period only when the next hour boundary has been reached or more than
     * a minute has passed since the last recompute; otherwise it returns without locking. getDay,
     * getHour and recordImp call it first, so a read after an hour boundary gets the new hour.
     */
    public final void refreshTime() {
        final long now = System.currentTimeMillis();
        if (now >= nextRefreshMillis || now - lastRefreshMillis > 60000) {
            synchronized (lock) {
                // The time is read again inside the lock and the test repeated, because another
                // thread may have finished a recompute while this one waited. Without the repeat,
                // the work and the stale-key drop would run twice.
                long nowAfterWait = System.currentTimeMillis();
                if (nowAfterWait >= nextRefreshMillis || nowAfterWait - lastRefreshMillis > 60000) {
                    Date date = new Date(nowAfterWait);
                    // Update next reset time.
                    final Calendar nextResetTime = Calendar.getInstance();
                    nextResetTime.setTimeInMillis(nowAfterWait);
                    // Truncating to the top of the hour and adding one hour gives the next
                    // boundary; for example 14:37:12.500 becomes 15:00:00.000, and 23:xx rolls
                    // into 00:00 of the next day. Calendar and the formatter both use the default
                    // time zone, so the boundary matches the hour read from the text.
                    nextResetTime.set(Calendar.MINUTE, 0);
                    nextResetTime.set(Calendar.SECOND, 0);
                    nextResetTime.set(Calendar.MILLISECOND, 0);
                    nextResetTime.add(Calendar.HOUR_OF_DAY, 1);
                    // Get date.
                    final int oldDay = day;
                    final int oldHour = hour;
                    final String oldMonth = month;
                    day = Integer.parseInt(dayOf(date));
                    hour =Integer.parseInt(hourOf(date));
                    month = monthOf(date);
                    // Hour and day keys hold no month, so counts from an earlier period are dropped
                    // when the period changes and reload from the store on the next load.
                    if (oldHour != hour || oldDay != day || !oldMonth.equals(month)) {
                        dropStaleKeys("hour_");
                    }
                    if (oldDay != day || !oldMonth.equals(month)) {
                        dropStaleKeys("day_");
                    }
                    // Written only after day, hour, month and the drop are done. A caller that
                    // skips the lock because these fields show a fresh refresh therefore reads the
                    // new period.
                    lastRefreshMillis = nowAfterWait;
                    nextRefreshMillis = nextResetTime.getTimeInMillis();
                }
            }
        }
    }
    /**
     * Removes keys with the given prefix from all six impression-count maps. Request windows are
     * left alone because they restart on their own once their interval passes.
     */
    private void dropStaleKeys(String prefix) {
        dropKeys(globalImpCounts, prefix);
        dropKeys(formatImpCounts, prefix);
        dropKeys(placementImpCounts, prefix);
        dropKeys(networkImpCounts, prefix);
        dropKeys(networkFormatImpCounts, prefix);
        dropKeys(sourceImpCounts, prefix);
    }
    /**
     * Null maps are skipped, which covers the call from the constructor. Removing through the
     * key-set iterator is allowed on a ConcurrentHashMap and does not throw while other threads
     * update it. The hour_ and day_ prefixes leave time_stamp keys in place.
     */
    private static void dropKeys(Map<String, Long> counts, String prefix) {
        if (counts == null) return;
        for (Iterator<String> it = counts.keySet().iterator(); it.hasNext(); ) {
            if (it.next().startsWith(prefix)) it.remove();
        }
    }
    public RecordStore getStore() {
        return store;
    }
    /**
     * Refreshes first, so the returned day of month follows the clock; getHour does the same for
     * the hour.
     */
    public int getDay() {
        refreshTime();
        return day;
    }
    public int getHour() {
        refreshTime();
        return hour;
    }
    /**
     * Hands the save to the IO executor, so the constructor does not wait on the database. A
     * failure to schedule is printed and otherwise ignored, and the store call itself runs later
     * on that thread.
     */
    public void saveAsync(final String month, final String date) {
        try{
            ThreadManager.getInstance().executeIo(new Runnable() {
                @Override
                public void run() {
                    if (store != null){
                        store.save(month, date);
                    }
                }
            });
        }catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * One parsed cap set. count is a global limit, and interval a global window or gap compared
     * against differences of currentTimeMillis, so it is in milliseconds. Each map holds
     * Pair(count, interval) per key. Unset fields stay 0 or null, and the filters test for that
     * before use.
     */
    public static class CapRule {
        public int count;
        public int interval;
        /**
         * Rule keys have the shape A_B, with -1 as a wildcard. -1_B goes into this map under B and
         * is looked up by format. A_-1 goes into networkRules under A and is looked up by network
         * id. A_B with neither part -1 goes into networkFormatRules under the whole key and is
         * matched against networkId_format.
         */
        public Map<String, Pair<Integer, Integer>> formatRules;
        public Map<String, Pair<Integer, Integer>> networkRules;
        public Map<String, Pair<Integer, Integer>> networkFormatRules;

        public void setCount(int count) {
            this.count = count;
        }

        public void setInterval(int interval) {
            this.interval = interval;
        }

        public void setFormatRules(Map<String, Pair<Integer, Integer>> formatRules) {
            this.formatRules = formatRules;
        }

        public void setNetworkRules(Map<String, Pair<Integer, Integer>> networkRules) {
            this.networkRules = networkRules;
        }

        public void setNetworkFormatRules(Map<String, Pair<Integer, Integer>> networkFormatRules) {
            this.networkFormatRules = networkFormatRules;
        }

        public int getCount() {
            return count;
        }

        public int getInterval() {
            return interval;
        }

        public Map<String, Pair<Integer, Integer>> getFormatRules() {
            return formatRules;
        }

        public Map<String, Pair<Integer, Integer>> getNetworkRules() {
            return networkRules;
        }

        public Map<String, Pair<Integer, Integer>> getNetworkFormatRules() {
            return networkFormatRules;
        }
    }

    /**
     * Request windows per key. Each TrackingRecord holds the window start time and the number of
     * requests since then. The record methods change it in place under the instance lock, and the
     * filter methods only read it.
     */
    public ConcurrentHashMap<String, TrackingRecord> globalReqs;                                   //全局请求次数  key：appKey
    public ConcurrentHashMap<String, TrackingRecord> placementReqs;                                //placementID请求次数
    public ConcurrentHashMap<String, TrackingRecord> formatReqs;                                   //格式请求次数
    public ConcurrentHashMap<String, TrackingRecord> networkReqs;                                  //networkId请求次数
    public ConcurrentHashMap<String, TrackingRecord> networkFormatReqs;                                //network下格式请求次数
    public ConcurrentHashMap<String, TrackingRecord> sourceReqs;                                   //adSource请求次数
    /**
     * Parsed req_cap rule. When it is null, the global, format, network and network_format request
     * caps are off, while the placement and ad-source limits passed by callers still apply.
     */
    public volatile CapRule reqCap;

    /**
     * Impression rules. capsDaily and capsHourly use count and Pair.first as limits. pacing uses
     * interval and Pair.second as minimum gaps in milliseconds between impressions.
     */
    public volatile CapRule capsDaily;                 //按日展示频控
    public volatile CapRule capsHourly;                //按小时展示频控
    public volatile CapRule pacing;                    //间隔频控
    /**
     * Impression maps hold two kinds of Long under different keys. Counts sit under day_<day>[_id]
     * and hour_<hour>[_id], and the time of the last impression under time_stamp[_id]. Global keys
     * have no id suffix, and network_format keys use networkId_format as the id.
     */
    public ConcurrentHashMap<String, Long> globalImpCounts;
    public ConcurrentHashMap<String, Long> formatImpCounts;
    public ConcurrentHashMap<String, Long> placementImpCounts;
    public ConcurrentHashMap<String, Long> networkImpCounts;
    public ConcurrentHashMap<String, Long> networkFormatImpCounts;
    public ConcurrentHashMap<String, Long> sourceImpCounts;

    /**
     * Replaces all four rule sets together under the instance lock. A missing sub-object yields
     * null and disables that cap type. A null argument or any parse exception clears every rule,
     * so no caps from an earlier config survive a bad one.
     */
    public synchronized void updateRules(final JSONObject rule) {
        try {
            if (rule != null) {
                // caps_d, caps_h and pacing share one parser; only pacing passes type 1, which
                // fills the interval side of each rule.
                capsDaily = parseCapRules(rule.optJSONObject("caps_d"), 0);
                capsHourly = parseCapRules(rule.optJSONObject("caps_h"), 0);
                pacing = parseCapRules(rule.optJSONObject("pacing"), 1);
                reqCap = parseReqCapRule(rule.optJSONObject("req_cap"));
            } else {
                clearRules();
            }
        } catch (Exception e) {
            Log.e("FreqControl", "规则解析失败", e);
            clearRules();
        }
    }

    // capsRules（既按天/小时 等）、pacing(按秒)
    public final CapRule parseCapRules(JSONObject o, int type) {
        // Type 1 marks pacing, whose values go to the interval side (Pair.second and interval);
        // any other type fills the count side. A missing object returns null, while an object with
        // no usable keys returns a CapRule whose fields are all 0 or null.
        if (o == null) return null;
        CapRule result = new CapRule();
        Map<String, Pair<Integer, Integer>> formats = new HashMap<>();
        Map<String, Pair<Integer, Integer>> networks = new HashMap<>();
        Map<String, Pair<Integer, Integer>> network_formats = new HashMap<>();
        final Iterator<String> keys = o.keys();
        int count = 0;
        // Example with type 0 and {-1_-1:5, -1_2:3, 7_-1:4, 7_2:1, x:9}. This gives count 5,
        // formatRules {2:(3,0)}, networkRules {7:(4,0)} and networkFormatRules {7_2:(1,0)}; x
        // splits into one part and is dropped. With type 1 the same input gives interval 5 and
        // pairs such as (0,3).
        while (keys.hasNext()) {
            final String key = keys.next();
            int value = o.optInt(key);
            // optInt yields 0 for a missing or non-numeric value, so zero, negative and unreadable
            // limits are all ignored.
            if (value > 0) {
                if ("-1_-1".equals(key)) {  //全局
                    count = value;
                } else {
                    String[] split = key.split("_");
                    // Keys that do not split into exactly two parts are skipped, for example abc
                    // or 1_2_3.
                    if (split.length != 2) continue;
                    String format = split[0];
                    String source = split[1];
                    if ("-1".equals(format)) {
                        if(type != 1){
                            formats.put(source, new Pair<>(value, 0));
                        }else {
                            formats.put(source, new Pair<>(0, value));
                        }
                    } else if ("-1".equals(source)) {
                        if(type != 1) {
                            networks.put(format, new Pair<>(value, 0));
                        }else{
                            networks.put(format, new Pair<>(0, value));
                        }
                    }else{
                        if(type != 1){
                            network_formats.put(key, new Pair<>(value, 0));
                        }else{
                            network_formats.put(key, new Pair<>(0, value));
                        }
                    }
                }
            }
        }

        if(count > 0 ){
            if(type != 1){
                result.setCount(count);
            }else{
                result.setInterval(count);
            }
        }
        // Empty maps are not stored, so a getter returns null when no rule of that kind was
        // parsed; the filters test both null and empty.
        if (!formats.isEmpty()) {
            result.setFormatRules(formats);
        }
        if(!networks.isEmpty()){
            result.setNetworkRules(networks);
        }
        if(!network_formats.isEmpty()){
            result.setNetworkFormatRules(network_formats);
        }
        return result;
    }


    // 解析req_cap
    public final CapRule parseReqCapRule(JSONObject o) {
        // Parses req_cap. Each key maps to an object with num (request limit) and intvl (window
        // length, compared in milliseconds). Both go into one Pair(num, intvl), or into count and
        // interval for the -1_-1 key.
        if (o == null) return null;
        CapRule result = new CapRule();
        Map<String, Pair<Integer, Integer>> formats = new HashMap<>();
        Map<String, Pair<Integer, Integer>> networks = new HashMap<>();
        Map<String, Pair<Integer, Integer>> network_formats = new HashMap<>();
        final Iterator<String> keys = o.keys();
        int count = 0;
        int interval = 0;
        while (keys.hasNext()) {
            final String key = keys.next();
            JSONObject jsonObject = o.optJSONObject(key);
            if(jsonObject == null) continue;
            int vintvl = jsonObject.optInt("intvl");
            int vnum = jsonObject.optInt("num");
            // An entry is used only when both num and intvl are positive; a missing field reads as
            // 0 and drops the whole entry. Example: {-1_-1:{num:10,intvl:60000}, 3_-1:{num:2}}
            // gives count 10, interval 60000 and no network rule for 3.
            if (vintvl > 0&& vnum > 0) {
                if ("-1_-1".equals(key)) {  //全局
                    interval = vintvl;
                    count = vnum;
                } else {
                    String[] split = key.split("_");
                    if (split.length != 2) continue;
                    String format = split[0];
                    String source = split[1];
                    if ("-1".equals(format)) {
                        formats.put(source, new Pair<>(vnum, vintvl));
                    } else if ("-1".equals(source)) {
                        networks.put(format, new Pair<>(vnum, vintvl));
                    }else{
                        network_formats.put(key, new Pair<>(vnum, vintvl));
                    }
                }
            }
        }
        if(count > 0 ){
            result.setCount(count);
        }
        if (interval>0 ) {
            result.setInterval(interval);
        }
        if (!formats.isEmpty()) {
            result.setFormatRules(formats);
        }
        if(!networks.isEmpty()){
            result.setNetworkRules(networks);
        }
        if(!network_formats.isEmpty()){
            result.setNetworkFormatRules(network_formats);
        }
        return result;
    }

    /**
     * Nulls every rule, so each filter then applies only the limits its caller passes in.
     */
    public final void clearRules() {
        capsDaily = null;
        capsHourly = null;
        pacing = null;
        reqCap = null;
    }

    public ConcurrentHashMap<String, TrackingRecord> getPlacementRequests() {
        return placementReqs;
    }

    /**
     * Checks the global request window, then the one for this format, and returns 14 or 15 for the
     * first cap reached, else noFilterCode. A window blocks while its count has reached the limit
     * and no more than the interval has passed since it started. Exceptions are printed and
     * treated as no cap reached.
     */
    public int filterReqByFormat(String format) {
        try{
            if(reqCap == null) return noFilterCode;
            //全局
            if(reqCap.getCount() > 0 && reqCap.getInterval() > 0) {
                // The global window is keyed by the app key, so with an empty key the global cap
                // is not checked.
                String appKey = SdkManager.getInstance().getAppKey();
                if(!TextUtils.isEmpty(appKey)){
                    TrackingRecord trackingRecord = globalReqs.get(appKey);
                    if (trackingRecord != null) {
                        // Example with count 3 and interval 60000: three requests recorded from
                        // t=0 leave count 3 and timestamp 0. At t=30000 this returns 14; at
                        // t=61000 the elapsed time exceeds the interval and the request passes.
                        if (trackingRecord.getCount() >= reqCap.getCount() && System.currentTimeMillis() - trackingRecord.getTimestamp() <= reqCap.getInterval()) {
                            Logger.logDebug(tag, "placement req filter by global:" + trackingRecord.getCount() + ":" + reqCap.getCount());
                            return 14;
                        }
                    }
                }
            }

            //format
            Map<String, Pair<Integer, Integer>> formatRules = reqCap.getFormatRules();
            // format must be the same text recordReq uses, String.valueOf(formatId), or the rule
            // and window lookups miss.
            if (formatRules != null && !formatRules.isEmpty()) {
                Pair<Integer, Integer> rule = formatRules.get(format);
                if (rule != null && rule.first > 0 && rule.second > 0) {
                    final TrackingRecord trackingRecord = formatReqs.get(format);
                    if (trackingRecord != null) {
                        if (trackingRecord.getCount() >= rule.first && System.currentTimeMillis() - trackingRecord.getTimestamp()<= rule.second) {
                            Logger.logDebug(tag, "placement req filter by format:" + trackingRecord.getCount() + ":" + rule.first);
                            return 15;
                        }
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return noFilterCode;
    }

    /**
     * Placement request cap, with limits supplied by the caller rather than taken from req_cap;
     * both must be positive for the check to run. Returns 8 when the placement window is full,
     * else noFilterCode.
     */
    public int filterReqByPlacement(int reqFrequencyTime, long reqFrequencyInterval, String placementId) {
        try{
            //placement
            if (reqFrequencyTime > 0L && reqFrequencyInterval > 0L) {
                TrackingRecord trackingRecord = placementReqs.get(placementId);
                if (trackingRecord != null) {
                    if (trackingRecord.getCount() >= reqFrequencyTime && System.currentTimeMillis() - trackingRecord.getTimestamp()<= reqFrequencyInterval) {
                        Logger.logDebug(tag, "placement req filter by placementId:" + trackingRecord.getCount() + ":" + reqFrequencyTime);
                        return 8;
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return noFilterCode;
    }

    /**
     * Counts one request in each window whose cap is active: global and format from req_cap,
     * placement from the arguments. A window is created with count 1, restarted at now with count
     * 1 once more than its interval has passed, or else incremented, and then saved. The instance
     * lock serializes these read-modify-write steps on shared TrackingRecords. Any Throwable is
     * swallowed, so a failure leaves the later windows in this call unrecorded.
     */
    public synchronized void recordReq(int reqFrequencyTime, long reqFrequencyInterval, String placementId, int formatId){
        try{
            if(reqCap != null) {
                //global
                if(reqCap.getCount() > 0 && reqCap.getInterval() > 0) {
                    String appKey = SdkManager.getInstance().getAppKey();
                    if(!TextUtils.isEmpty(appKey)){
                        TrackingRecord trackingRecord = globalReqs.get(appKey);
                        if (trackingRecord == null) {
                            trackingRecord = new TrackingRecord("1", appKey, "app",System.currentTimeMillis(), 1);
                            globalReqs.put(appKey, trackingRecord);
                        } else {
                            // Only strictly more than the interval starts a new window, matching
                            // the filters, which treat elapsed equal to the interval as still
                            // inside it.
                            if(System.currentTimeMillis() - trackingRecord.getTimestamp() > reqCap.getInterval()){
                                trackingRecord.setTimestamp(System.currentTimeMillis());
                                trackingRecord.setCount(1);
                            }else{
                                trackingRecord.count++;
                            }
                        }
                        Logger.logDebug(tag, "placement req save to global:" + trackingRecord);
                        // Persisted under the same id and type that loadCounts passes to
                        // findRecord, so the window can be restored after a restart.
                        store.saveState(appKey, "app", trackingRecord.getCount(), trackingRecord.getTimestamp());
                    }
                }
                //format
                Map<String, Pair<Integer, Integer>> formatRules = reqCap.getFormatRules();
                if (formatRules != null && !formatRules.isEmpty()) {
                    // The rule is looked up by the decimal format id, the same text
                    // filterReqByFormat receives as format.
                    Pair<Integer, Integer> rule = formatRules.get(String.valueOf(formatId));
                    if (rule != null && rule.first > 0 && rule.second > 0) {
                        TrackingRecord trackingRecord = formatReqs.get(String.valueOf(formatId));
                        if (trackingRecord == null) {
                            trackingRecord = new TrackingRecord("1", String.valueOf(formatId), "format",System.currentTimeMillis(), 1);
                            formatReqs.put(String.valueOf(formatId), trackingRecord);
                        } else {
                            if(System.currentTimeMillis() - trackingRecord.getTimestamp() > rule.second){
                                trackingRecord.setTimestamp(System.currentTimeMillis());
                                trackingRecord.setCount(1);
                            }else{
                                trackingRecord.count++;
                            }
                        }
                        Logger.logDebug(tag, "placement req save to format:" + trackingRecord);
                        store.saveState(String.valueOf(formatId), "format", trackingRecord.getCount(), trackingRecord.getTimestamp());
                    }
                }
            }
            //placement
            if (reqFrequencyTime > 0 && reqFrequencyInterval > 0 ) {
                // Windows are created only for active caps, so a placement with no limit has no
                // record here and its filter has nothing to read.
                TrackingRecord trackingRecord = placementReqs.get(placementId);
                if (trackingRecord == null) {
                    trackingRecord = new TrackingRecord("1", placementId, "placement_id",System.currentTimeMillis(), 1);
                    placementReqs.put(placementId, trackingRecord);
                } else {
                    if(System.currentTimeMillis() - trackingRecord.getTimestamp() > reqFrequencyInterval){
                        trackingRecord.setTimestamp(System.currentTimeMillis());
                        trackingRecord.setCount(1);
                    }else{
                        trackingRecord.count++;
                    }
                }
                Logger.logDebug(tag, "placement req save to placementId:" + trackingRecord);
                store.saveState(placementId, "placement_id", trackingRecord.getCount(), trackingRecord.getTimestamp());
            }
        }catch (Throwable e){}
    }
    
    public ConcurrentHashMap<String, TrackingRecord> getSourceRequests() {
        return sourceReqs;
    }

    /**
     * Checks the network window, then network_format, then the ad source, and returns 13, 14 or 15
     * for the first full one, else noFilterCode. An empty adSourceId or format skips every check,
     * including the caller-supplied ad-source cap. Other filters use the same numbers for other
     * caps, so a result is read together with the method that produced it.
     */
    public int filterAdSourceReq(int reqFrequencyTime, long reqFrequencyInterval, int networkId, String adSourceId, String format) {
        try{
            if(TextUtils.isEmpty(adSourceId) || TextUtils.isEmpty(format)) return noFilterCode;
            if(reqCap != null) {
                //network
                Map<String, Pair<Integer, Integer>> networkRules = reqCap.getNetworkRules();
                if (networkRules != null && !networkRules.isEmpty()) {
                    Pair<Integer, Integer> rule = networkRules.get(String.valueOf(networkId));
                    if (rule != null && rule.first > 0 && rule.second > 0) {
                        TrackingRecord trackingRecord = networkReqs.get(String.valueOf(networkId));
                        if (trackingRecord != null) {
                            if (trackingRecord.getCount() >= rule.first && System.currentTimeMillis() - trackingRecord.getTimestamp()<= rule.second) {
                                Logger.logDebug(tag, "adSource req filter by network:" + trackingRecord.getCount() + ":" + rule.first);
                                return 13;
                            }
                        }
                    }
                }
                //network_format
                Map<String, Pair<Integer, Integer>> formatRules = reqCap.getNetworkFormatRules();
                if (formatRules != null && !formatRules.isEmpty()) {
                    // The network_format key is networkId_format, for example 7_2, and must equal
                    // the full rule key from req_cap.
                    Pair<Integer, Integer> rule = formatRules.get(networkId+"_"+format);
                    if (rule != null && rule.first > 0 && rule.second > 0) {
                        TrackingRecord trackingRecord = networkFormatReqs.get(networkId+"_"+format);
                        if (trackingRecord != null) {
                            if (trackingRecord.getCount() >= rule.first && System.currentTimeMillis() - trackingRecord.getTimestamp()<= rule.second) {
                                Logger.logDebug(tag, "adSource req filter by network_format:" + trackingRecord.getCount() + ":" + rule.first);
                                return 14;
                            }
                        }
                    }
                }
            }

            //adSource
            if (reqFrequencyTime > 0 && reqFrequencyInterval > 0) {
                // The ad-source cap comes from the arguments and applies even when reqCap is null.
                TrackingRecord trackingRecord = sourceReqs.get(adSourceId);
                if (trackingRecord != null) {
                    if (trackingRecord.getCount() >= reqFrequencyTime && System.currentTimeMillis() - trackingRecord.getTimestamp()<= reqFrequencyInterval) {
                        Logger.logDebug(tag, "adSource req filter by adSourceId:" + trackingRecord.getCount() + ":" + reqFrequencyTime);
                        return 15;
                    }
                }
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        return noFilterCode;
    }

    /**
     * Applies the same window update as recordReq to the network, network_format and ad-source
     * windows, persisted under network_id, network_format and source_id. Returns without recording
     * anything when adSourceId or format is empty, matching the early exit in filterAdSourceReq.
     */
    public synchronized void recordAdSourceReq(int reqFrequencyTime, long reqFrequencyInterval, int networkId, String adSourceId, String format){
        try{
            if(TextUtils.isEmpty(adSourceId)) return;
            if(TextUtils.isEmpty(format)) return;
            if(TextUtils.isEmpty(String.valueOf(networkId))) return;
            if(reqCap != null) {
                //network
                Map<String, Pair<Integer, Integer>> networkRules = reqCap.getNetworkRules();
                if (networkRules != null && !networkRules.isEmpty()) {
                    Pair<Integer, Integer> rule = networkRules.get(String.valueOf(networkId));
                    if (rule != null && rule.first > 0 && rule.second > 0) {
                        TrackingRecord trackingRecord = networkReqs.get(String.valueOf(networkId));
                        if (trackingRecord == null) {
                            trackingRecord = new TrackingRecord("1", String.valueOf(networkId), "network_id",System.currentTimeMillis(), 1);
                            networkReqs.put(String.valueOf(networkId), trackingRecord);
                        } else {
                            if(System.currentTimeMillis() - trackingRecord.getTimestamp() > rule.second){
                                trackingRecord.setTimestamp(System.currentTimeMillis());
                                trackingRecord.setCount(1);
                            }else{
                                trackingRecord.count++;
                            }
                        }
                        Logger.logDebug(tag, "adSource req save to network:" + trackingRecord);
                        store.saveState(String.valueOf(networkId), "network_id", trackingRecord.getCount(), trackingRecord.getTimestamp());
                    }
                }
                //network_format
                Map<String, Pair<Integer, Integer>> formatRules = reqCap.getNetworkFormatRules();
                if (formatRules != null && !formatRules.isEmpty()) {
                    Pair<Integer, Integer> rule = formatRules.get(networkId+"_"+format);
                    if (rule != null && rule.first > 0 && rule.second > 0) {
                        TrackingRecord trackingRecord = networkFormatReqs.get(networkId+"_"+format);
                        if (trackingRecord == null) {
                            trackingRecord = new TrackingRecord("1", networkId+"_"+format, "network_format",System.currentTimeMillis(), 1);
                            networkFormatReqs.put(networkId+"_"+format, trackingRecord);
                        } else {
                            if(System.currentTimeMillis() - trackingRecord.getTimestamp() > rule.second){
                                trackingRecord.setTimestamp(System.currentTimeMillis());
                                trackingRecord.setCount(1);
                            }else{
                                trackingRecord.count++;
                            }
                        }
                        Logger.logDebug(tag, "adSource req save to network_format:" + trackingRecord);
                        store.saveState(networkId+"_"+format, "network_format", trackingRecord.getCount(), trackingRecord.getTimestamp());
                    }
                }
            }
            //adSource
            if (reqFrequencyTime > 0 && reqFrequencyInterval > 0) {
                TrackingRecord trackingRecord = sourceReqs.get(adSourceId);
                if (trackingRecord == null) {
                    trackingRecord = new TrackingRecord("1", adSourceId, "source_id", System.currentTimeMillis(), 1);
                    sourceReqs.put(adSourceId, trackingRecord);
                } else {
                    if(System.currentTimeMillis() - trackingRecord.getTimestamp() > reqFrequencyInterval){
                        trackingRecord.setTimestamp(System.currentTimeMillis());
                        trackingRecord.setCount(1);
                    }else{
                        trackingRecord.count++;
                    }
                }
                store.saveState(adSourceId, "source_id", trackingRecord.getCount(), trackingRecord.getTimestamp());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public ConcurrentHashMap<String, Long> getPlacementImpCounts() {
        return placementImpCounts;
    }

    public ConcurrentHashMap<String, Long> getSourceImpCounts() {
        return sourceImpCounts;
    }

    /**
     * Daily and hourly impression caps for a placement. Checks run in the order daily global (5),
     * daily format (6), placement per day (7), hourly global (8), hourly format (9), placement per
     * hour (10), and the first cap reached wins. Counts come only from memory, so loadCounts
     * should have filled them for this period; a missing key counts as zero.
     */
    public int filterPlacementImp(String placementId, String format, long placementDayMax, long placementHourMax) {
        try{
            // Reading day and hour refreshes the period, which may drop the previous hour's or
            // day's keys before they are looked up.
            int day = getDay();
            int hour = getHour();
            if(capsDaily != null){
                //global
                if(capsDaily.getCount() > 0 ) {
                    String appKey = SdkManager.getInstance().getAppKey();
                    if(!TextUtils.isEmpty(appKey)){
                        Long count = globalImpCounts.get("day_" + day);
                        // A count equal to the limit already blocks: with a daily cap of 20, the
                        // twentieth impression is allowed and the next check returns 5. The app
                        // key is only tested for presence; the global counters are not keyed by
                        // it.
                        if(count != null && count >= capsDaily.getCount()){
                            Logger.logDebug(tag, "placement imp filter day by global:" + count + ":" + capsDaily.getCount());
                            return 5;
                        }
                    }
                }
                //format
                Map<String, Pair<Integer, Integer>> daysFormatRules = capsDaily.getFormatRules();
                if (daysFormatRules != null && !daysFormatRules.isEmpty()) {
                    Pair<Integer, Integer> rule = daysFormatRules.get(format);
                    if(rule != null && rule.first > 0 ) {
                        Long count = formatImpCounts.get("day_" + day + "_" + format);
                        if (count != null && count >= rule.first) {
                            Logger.logDebug(tag, "placement imp filter day by format:" + count + ":" + rule.first);
                            return 6;
                        }
                    }
                }
            }

            //placement
            if (placementDayMax > 0 ) {
                Long count = placementImpCounts.get("day_" + day + "_" + placementId);
                if (count != null && count >= placementDayMax) {
                    Logger.logDebug(tag, "placement imp filter day by placementId:" + count + ":" + placementDayMax);
                    return 7;
                }
            }

            if(capsHourly != null){
                //global
                if(capsHourly.getCount() > 0 ) {
                    String appKey = SdkManager.getInstance().getAppKey();
                    if(!TextUtils.isEmpty(appKey)){
                        Long count = globalImpCounts.get("hour_" + hour);
                        if(count != null && count >= capsHourly.getCount()){
                            Logger.logDebug(tag, "placement imp filter hour by global:" + count + ":" + capsHourly.getCount());
                            return 8;
                        }
                    }
                }
                //format
                Map<String, Pair<Integer, Integer>> hoursFormatRules = capsHourly.getFormatRules();
                if (hoursFormatRules != null && !hoursFormatRules.isEmpty()) {
                    Pair<Integer, Integer> rule = hoursFormatRules.get(format);
                    if(rule != null && rule.first > 0 ) {
                        Long count = formatImpCounts.get("hour_" + hour + "_" + format);
                        if (count != null && count >= rule.first) {
                            Logger.logDebug(tag, "placement imp filter hour by format:" + count + ":" + rule.first);
                            return 9;
                        }
                    }
                }
            }

            //placement
            if (placementHourMax > 0) {
                Long count = placementImpCounts.get("hour_" + hour + "_" + placementId);
                if (count != null && count >= placementHourMax) {
                    Logger.logDebug(tag, "placement imp filter hour by placementId:" + count + ":" + placementHourMax);
                    return 10;
                }
            }
        }catch (Throwable e) {
            e.printStackTrace();
        }
        return noFilterCode;
    }

    /**
     * Enforces a minimum gap between impressions globally, per format and per placement, returning
     * 11, 12 or 13 while the gap has not yet elapsed. refreshTime drops only hour_ and day_ keys,
     * so the time_stamp entries carry pacing across hour and day changes.
     */
    public int filterPlacementImpSecond(String placementId, String format, long placementInterval) {
        try {

            if(pacing != null) {
                //global
                if(pacing.getInterval() > 0 ){
                    String appKey = SdkManager.getInstance().getAppKey();
                    if(!TextUtils.isEmpty(appKey)){
                        Long timestamp = globalImpCounts.get("time_stamp");
                        long elapsed;
                        // The strict < lets an impression exactly one interval after the last one
                        // pass. Example: with interval 30000 and a last impression 10000 ms ago,
                        // elapsed is 10000, so this returns 11.
                        if (timestamp != null && (elapsed = System.currentTimeMillis() - timestamp) < pacing.getInterval()) {
                            Logger.logDebug(tag, "placement imp filter second by global:" + elapsed + ":" + pacing.getInterval());
                            return 11;
                        }
                    }
                }

                //format
                Map<String, Pair<Integer, Integer>> formatRules = pacing.getFormatRules();
                if (formatRules != null && !formatRules.isEmpty()) {
                    Pair<Integer, Integer> rule = formatRules.get(format);
                    // Pacing pairs carry the gap in second, with first 0, as parseCapRules builds
                    // them for type 1.
                    if(rule != null && rule.second > 0 ) {
                        Long timestamp = formatImpCounts.get("time_stamp_" + format);
                        long elapsed;
                        if (timestamp != null && (elapsed = System.currentTimeMillis() - timestamp) < rule.second) {
                            Logger.logDebug(tag, "placement imp filter second by format:" + elapsed + ":" + rule.second);
                            return 12;
                        }
                    }
                }
            }

            //placement
            if (placementInterval > 0) {
                Long timestamp = placementImpCounts.get("time_stamp_" + placementId);
                long elapsed;
                if (timestamp != null && (elapsed = System.currentTimeMillis() - timestamp) < placementInterval) {
                    Logger.logDebug(tag, "placement imp filter second by placementId:" + elapsed + ":" + placementInterval);
                    return 13;
                }
            }

        }catch (Throwable e) {
            e.printStackTrace();
        }
        return noFilterCode;
    }

    /**
     * Daily and hourly caps for an ad source: network (4 or 7), network_format (5 or 8) and the
     * caller's per-source limits (6 or 9), with daily checks first. networkId is text here, so it
     * must match the decimal form recordImp writes from its int, or keys such as day_12_7 are
     * missed.
     */
    public int filterAdSourceImp(String networkId, String adSourceId, String format, long sourceDayMax, long sourceHourMax, long sourceInterval) {
        try{
            int day = getDay();
            int hour = getHour();
            if(capsDaily != null) {
                //网络
                Map<String, Pair<Integer, Integer>> daysRules = capsDaily.getNetworkRules();
                if (daysRules != null && !daysRules.isEmpty()) {
                    Pair<Integer, Integer> rule = daysRules.get(networkId);
                    if (rule != null && rule.first > 0 ) {
                        Long count = networkImpCounts.get("day_" + day + "_" + networkId);
                        if (count != null && count >= rule.first) {
                            Logger.logDebug(tag, "adSource imp filter day by network:" + count + ":" + rule.first);
                            return 4;
                        }
                    }
                }
                Map<String, Pair<Integer, Integer>> daysFormatRules = capsDaily.getNetworkFormatRules();
                if (daysFormatRules != null && !daysFormatRules.isEmpty()) {
                    Pair<Integer, Integer> rule = daysFormatRules.get(networkId+"_"+format);
                    if (rule != null && rule.first > 0) {
                        // The count key is day_<day>_<networkId>_<format>, while the rule key is
                        // only networkId_format.
                        Long count = networkFormatImpCounts.get("day_" + day + "_" + networkId+ "_" + format);
                        if (count != null && count >= rule.first ) {
                            Logger.logDebug(tag, "adSource imp filter day by network_format:" + count + ":" + rule.first );
                            return 5;
                        }
                    }
                }

            }
            if (sourceDayMax > 0){
                Long count = sourceImpCounts.get("day_" + day + "_" + adSourceId);
                if (count != null && count >= sourceDayMax ) {
                    Logger.logDebug(tag, "adSource imp filter day by adSourceId:" + count + ":" + sourceDayMax );
                    return 6;
                }
            }

            // Hourly checks mirror the daily ones above, using hour_ keys for the current hour.
            if(capsHourly != null) {
                Map<String, Pair<Integer, Integer>> hoursFormatRules = capsHourly.getNetworkRules();
                if (hoursFormatRules != null && !hoursFormatRules.isEmpty()) {
                    Pair<Integer, Integer> rule = hoursFormatRules.get(networkId);
                    if (rule != null && rule.first > 0 ) {
                        Long count = networkImpCounts.get("hour_" + hour + "_" + networkId);
                        if (count != null && count >= rule.first ) {
                            Logger.logDebug(tag, "adSource imp filter hour by network:" + count + ":" + rule.first );
                            return 7;
                        }
                    }
                }
                Map<String, Pair<Integer, Integer>> hourFormatRules = capsHourly.getNetworkFormatRules();
                if (hourFormatRules != null && !hourFormatRules.isEmpty()) {
                    Pair<Integer, Integer> rule = hourFormatRules.get(networkId+"_"+format);
                    if (rule != null && rule.first > 0) {
                        Long count = networkFormatImpCounts.get("hour_" + hour + "_" + networkId+ "_" + format);
                        if (count != null && count >= rule.first) {
                            Logger.logDebug(tag, "adSource imp filter hour by network_format:" + count + ":" + rule.first );
                            return 8;
                        }
                    }
                }
            }
            if (sourceHourMax > 0) {
                Long count = sourceImpCounts.get("hour_" + hour + "_" + adSourceId);
                if (count != null && count >= sourceHourMax ) {
                    Logger.logDebug(tag, "adSource imp filter hour by adSourceId:" + count + ":" + sourceHourMax );
                    return 9;
                }
            }
        }catch (Throwable e) {
            e.printStackTrace();
        }
        return noFilterCode;
    }

    /**
     * Pacing for an ad source: network (10), network_format (11) and the caller's per-source gap
     * (12). Each blocks while less time than its gap has passed since the last impression stamped
     * under that key.
     */
    public int filterAdSourceImpSecond(String networkId, String adSourceId, String format, long sourceInterval) {
        try {
            if (pacing != null) {
                Map<String, Pair<Integer, Integer>> networkRules = pacing.getNetworkRules();
                if (networkRules != null && !networkRules.isEmpty()) {
                    Pair<Integer, Integer> rule = networkRules.get(networkId);
                    if (rule != null && rule.second > 0 ) {
                        Long timestamp = networkImpCounts.get("time_stamp_" + networkId);
                        if (timestamp != null && System.currentTimeMillis() - timestamp < rule.second ) {
                            Logger.logDebug(tag, "adSource imp filter second by network:" + timestamp + ":" + rule.second );
                            return 10;
                        }
                    }
                }
                Map<String, Pair<Integer, Integer>> networkFormatRules = pacing.getNetworkFormatRules();
                if (networkFormatRules != null && !networkFormatRules.isEmpty()) {
                    Pair<Integer, Integer> rule = networkFormatRules.get(networkId+"_"+format);
                    if (rule != null && rule.second > 0 ) {
                        Long timestamp = networkFormatImpCounts.get("time_stamp_" + networkId+ "_" + format);
                        long elapsed;
                        if (timestamp != null && (elapsed = System.currentTimeMillis() - timestamp) < rule.second) {
                            Logger.logDebug(tag, "adSource imp filter second by network_format:" + elapsed + ":" + rule.second );
                            return 11;
                        }
                    }
                }
            }
            if (sourceInterval > 0 ) {
                Long timestamp = sourceImpCounts.get("time_stamp_" + adSourceId);
                long elapsed;
                if (timestamp != null && (elapsed = System.currentTimeMillis() - timestamp) < sourceInterval) {
                    Logger.logDebug(tag, "adSource imp filter second by adSourceId:" + elapsed + ":" + sourceInterval );
                    return 12;
                }
            }
        }catch (Throwable e) {
            e.printStackTrace();
        }
        return noFilterCode;
    }

    /**
     * Records one impression: inserts a TrackingRecord into the store, then increments every daily
     * and hourly counter and stamps every time_stamp key in memory. Counters at all levels are
     * updated whatever rules are set, so a rule installed later by updateRules sees this period's
     * counts. Any Throwable is swallowed, so a failure partway leaves the remaining counters
     * unchanged.
     */
    public void recordImp(int networkId, String format, String placementId, String adSourceId) {
        try {
            String uid = SdkManager.getInstance().getAppKey();
            // Refreshes before reading the period, so stale keys are dropped before new ones are
            // added. Day and hour are then copied to locals, so every key written here uses one
            // period even if another thread refreshes meanwhile.
            refreshTime();
            final long now = System.currentTimeMillis();
            // The zero-padded month text parses to its number, so 03 becomes 3.
            int monthValue = Integer.parseInt(month);
            int day = this.day;
            int hour = this.hour;
            TrackingRecord trackingRecord = new TrackingRecord("2", uid, String.valueOf(networkId), format , networkId + "_" + format, placementId, adSourceId, monthValue, day, hour, now);
            // Written to the store before the memory counters; if the insert throws, the catch
            // below skips every counter update for this impression.
            store.insert(trackingRecord);
            // Type 1 increments a count. Example on day 12: an impression for format 2 on network
            // 7 adds 1 to day_12, day_12_2, day_12_7 and day_12_7_2, plus the placement and
            // ad-source day keys.
            saveRuledCount(1,capsDaily,globalImpCounts,"day_" + day,now);
            saveRuledCount(1,capsDaily,formatImpCounts,"day_" + day + "_" + format,now);
            saveRuledCount(1,capsDaily,networkImpCounts,"day_" + day + "_" + networkId,now);
            saveRuledCount(1,capsDaily,networkFormatImpCounts,"day_" + day + "_" + networkId + "_" + format,now);
            saveCount(1,placementImpCounts,"day_" + day + "_" + placementId,now);
            saveCount(1,sourceImpCounts,"day_" + day + "_" + adSourceId,now);

            saveRuledCount(1,capsHourly,globalImpCounts,"hour_" + hour,now);
            saveRuledCount(1,capsHourly,formatImpCounts,"hour_" + hour + "_" + format,now);
            saveRuledCount(1,capsHourly,networkImpCounts,"hour_" + hour + "_" + networkId,now);
            saveRuledCount(1,capsHourly,networkFormatImpCounts,"hour_" + hour + "_" + networkId + "_" + format,now);
            saveCount(1,placementImpCounts,"hour_" + hour + "_" + placementId,now);
            saveCount(1,sourceImpCounts,"hour_" + hour + "_" + adSourceId,now);


            // Type 2 overwrites the key with now, giving the last-impression times that the pacing
            // filters subtract from the current time.
            saveRuledCount(2,pacing,globalImpCounts,"time_stamp",now);
            saveRuledCount(2,pacing,formatImpCounts,"time_stamp_" + format,now);
            saveRuledCount(2,pacing,networkImpCounts,"time_stamp_" + networkId,now);
            saveRuledCount(2,pacing,networkFormatImpCounts,"time_stamp_" + networkId+ "_" + format,now);
            saveCount(2,placementImpCounts,"time_stamp_" + placementId,now);
            saveCount(2,sourceImpCounts,"time_stamp_" + adSourceId,now);
        }catch (Throwable e){

        }
    }

    /**
     * Type 2 stores timestamp under id; any other type adds one to the count. The rule argument is
     * only logged, so the map changes whether or not a cap of that kind exists. A null map is
     * ignored.
     */
    public void saveRuledCount(int type, CapRule rule,ConcurrentHashMap<String, Long> countMap,String id,long timestamp){
        Logger.logDebug(tag, "memory saveGlobalOrFormatOrNetwork:" + type + ":" + id + ":" + timestamp + ":" + rule);
        if(countMap == null) return;
        if(type == 2) {
            countMap.put(id, timestamp);
        }else {
            // Lock-free increment. putIfAbsent inserts 1 when the key is absent and ends the loop;
            // otherwise replace swaps the old value for one more only if no other thread changed
            // it in between, and the loop retries with a fresh read if one did. Example: 4 becomes
            // 5, but if another thread made it 5 first, replace fails and the next pass turns 5
            // into 6.
            Long count;
            do {
                count = countMap.putIfAbsent(id, 1L);
            } while (count != null && !countMap.replace(id, count, count + 1));
        }
    }

    /**
     * Same update as saveRuledCount without a rule; used for the placement and ad-source maps,
     * whose limits callers pass to the filters.
     */
    public void saveCount(int type,ConcurrentHashMap<String, Long> countMap, String id, long timestamp){
        Logger.logDebug(tag, "memory savePlacementOrAdSource:" + type + ":" + id + ":" + timestamp + ":" + countMap);
        if(countMap == null) return;
        if(type == 2 ) {
            countMap.put(id, timestamp);
        }else {
            Long count;
            do {
                count = countMap.putIfAbsent(id, 1L);
            } while (count != null && !countMap.replace(id, count, count + 1));
        }
    }

    /**
     * Returned by every filter when no cap blocks; any other value names the cap that did.
     */
    public static int noFilterCode = -1;
    /**
     * Fills missing app, format and placement entries from the store, so the filters, which read
     * only memory, see persisted history. Request windows come from findRecord, daily and hourly
     * counts from the number of records loadList and loadAll return, and the last-impression time
     * from loadRecord. Entries already in memory are kept. Call it before the placement filters
     * for the same placement and format.
     */
    public void loadCounts(String placementId, String format) {
        try{
            int day =getDay();
            int hour = getHour();
            //Load from the db if not in memory.
            String appKey = SdkManager.getInstance().getAppKey();
            // putIfAbsent after the containsKey test keeps a window that another thread created
            // between the test and the store read.
            if(!TextUtils.isEmpty(appKey) && !globalReqs.containsKey(appKey)){
                TrackingRecord trackingRecord = store.findRecord(appKey, "app");
                if(trackingRecord != null){
                    globalReqs.putIfAbsent(appKey,trackingRecord);
                }
            }
            if(!TextUtils.isEmpty(format) && !formatReqs.containsKey(format)){
                TrackingRecord trackingRecord = store.findRecord(format, "format");
                if(trackingRecord != null){
                    formatReqs.putIfAbsent(format,trackingRecord);
                }
            }
            if(!TextUtils.isEmpty(placementId) && !placementReqs.containsKey(placementId)){
                TrackingRecord trackingRecord = store.findRecord(placementId, "placement_id");
                if(trackingRecord != null){
                    placementReqs.putIfAbsent(placementId,trackingRecord);
                }
            }

            // Impression keys are built for the current day and hour only; refreshTime has already
            // dropped keys from earlier periods.
            if(!TextUtils.isEmpty(appKey)){
                loadListCount(appKey,"app","day_" + day,globalImpCounts,true);
                loadListCount(appKey,"app","hour_" + hour,globalImpCounts,false);
                loadRecordCount(appKey,"app","time_stamp",globalImpCounts);
            }
            if(!TextUtils.isEmpty(format)){
                loadListCount(format,"format","day_" + day + "_" + format,formatImpCounts,true);
                loadListCount(format,"format","hour_" + hour + "_" + format,formatImpCounts,false);
                loadRecordCount(format,"format","time_stamp_" + format,formatImpCounts);
            }
            if(!TextUtils.isEmpty(placementId)){
                loadListCount(placementId,"placement_id","day_" + day + "_" + placementId,placementImpCounts,true);
                loadListCount(placementId,"placement_id","hour_" + hour + "_" + placementId,placementImpCounts,false);
                loadRecordCount(placementId,"placement_id","time_stamp_" + placementId,placementImpCounts);
            }
        }catch (Throwable e){
            e.printStackTrace();
        }
    }

    /**
     * Ad-source counterpart of loadCounts for the network, network_format and ad-source levels.
     * The network id is an int, so its keys are always built; only an empty adSourceId skips the
     * ad-source entries. A null format yields keys ending in _null.
     */
    public  void loadAdSourceCounts(int networkId, String adSourceId, String format) {
        try{
            int day =getDay();
            int hour = getHour();
            //Load from the db if not in memory.
            String mediationSource = String.valueOf(networkId);
            String network_format = networkId + "_" + format;
            if(!networkReqs.containsKey(mediationSource)){
                TrackingRecord trackingRecord = store.findRecord(mediationSource, "network_id");
                if(trackingRecord != null){
                    networkReqs.putIfAbsent(mediationSource,trackingRecord);
                }
            }
            if(!networkFormatReqs.containsKey(network_format)){
                TrackingRecord trackingRecord = store.findRecord(network_format, "network_format");
                if(trackingRecord != null){
                    networkFormatReqs.putIfAbsent(network_format,trackingRecord);
                }
            }
            if(!TextUtils.isEmpty(adSourceId) && !sourceReqs.containsKey(adSourceId)){
                TrackingRecord trackingRecord = store.findRecord(adSourceId, "source_id");
                if(trackingRecord != null){
                    sourceReqs.putIfAbsent(adSourceId,trackingRecord);
                }
            }
            loadListCount(mediationSource,"network_id","day_" + day + "_" + networkId,networkImpCounts,true);
            loadListCount(mediationSource,"network_id","hour_" + hour + "_" + networkId,networkImpCounts,false);
            loadRecordCount(mediationSource,"network_id","time_stamp_" + networkId,networkImpCounts);

            loadListCount(network_format,"network_format","day_" + day + "_" + network_format,networkFormatImpCounts,true);
            loadListCount(network_format,"network_format","hour_" + hour + "_" + network_format,networkFormatImpCounts,false);
            loadRecordCount(network_format,"network_format","time_stamp_" + network_format,networkFormatImpCounts);

            if(!TextUtils.isEmpty(adSourceId)) {
                loadListCount(adSourceId, "source_id", "day_" + day + "_" + adSourceId, sourceImpCounts, true);
                loadListCount(adSourceId, "source_id", "hour_" + hour + "_" + adSourceId, sourceImpCounts, false);
                loadRecordCount(adSourceId, "source_id", "time_stamp_" + adSourceId, sourceImpCounts);
            }
        }catch (Throwable e){
            e.printStackTrace();
        }

    }

    /**
     * When key is missing in memory, sets it to the number of records the store returns: loadList
     * when isListType is true (used for day keys), loadAll otherwise (used for hour keys). A null
     * or empty result stores nothing, so the next call queries the store again and the filters
     * treat the key as zero.
     */
    public final void loadListCount(String placementId,String referrer,String key,ConcurrentHashMap<String, Long> destCount,boolean isListType){
        if(!destCount.containsKey(key)){
            List<TrackingRecord> trackingRecords;
            if(isListType){
                trackingRecords = store.loadList(placementId,referrer);
            }else{
                trackingRecords = store.loadAll(placementId,referrer);
            }
            if(trackingRecords != null && !trackingRecords.isEmpty()) {
                // putIfAbsent keeps any count that recordImp created while the store was being
                // read.
                destCount.putIfAbsent(key,(long)trackingRecords.size());
            }
        }
    }

    /**
     * When key is missing in memory, sets it to the timestamp of the record loadRecord returns,
     * giving the pacing filters a last-impression time after a restart. Nothing is stored when the
     * store returns no record.
     */
    public final void loadRecordCount(String placementId,String referrer,String key,ConcurrentHashMap<String, Long> destCount){
        if(!destCount.containsKey(key)) {
            TrackingRecord record = store.loadRecord(placementId,referrer);
            if (record != null) {
                destCount.putIfAbsent(key,record.getTimestamp());
            }
        }
    }

}
