/*
 * Keeps per-rule average eCPM figures built from stored ad show records and turns them into report
 * fields. parseRules replaces the rule list, clears both caches and queues a full recompute on the
 * IO executor. recordShow bumps the per-placement row count, queues a database write and
 * recomputes only the value keys that show touches. Averages live in ecpmValues under
 * ruleId|valueKey for one minute and are recomputed on read when stale. getTkEcpmFields and
 * getEcpmValuesJson read them, and getTkEcpmFields also caches its result per placement|format and
 * returns EMPTY_FIELDS until one full recompute has set prewarmed.
 */
package com.velvatra.core.ecpm;

import android.content.Context;
import android.text.TextUtils;

import com.velvatra.core.adconfig.ShowRecord;
import com.velvatra.core.database.EcpmRecordDao;
import com.velvatra.core.database.SdkDatabase;
import com.velvatra.core.util.Logger;
import com.velvatra.core.thread.ServiceHub;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ECPM 规则管理：按规则统计最近 N 次展示均价 / 最近 H 小时均价，并生成上报字段。
 *
 * 全链路失败（无规则 / 匹配不到 / 读库失败）一律降级为 -1，不抛错。
 */
public class EcpmRuleManager {

    public static final String TAG = "EcpmRuleManager";

    /** app 级 value key */
    public static final String APP_KEY = "app:-";
    /** ad_type 级 value key 前缀 */
    public static final String TYPE_PREFIX = "type:";
    /** pl 级 value key 前缀 */
    public static final String PL_PREFIX = "pl:";

    /** 默认 cap；有规则时 cap = max(DEFAULT_CAP, 所有 lastNShow)。 */
    public static final int DEFAULT_CAP = 50;

    /** 缓存 TTL（1 分钟） */
    public static final long TTL_MS = 60 * 1000L;

    /** 降级值 {"-1", -1, -1}，复用同一数组，调用方不得写入。 */
    public static final Object[] EMPTY_FIELDS = new Object[] {"-1", (int) -1, (int) -1};

    /**
     * Volatile so the unlocked first check in getInstance sees a fully constructed manager.
     */
    public static volatile EcpmRuleManager INSTANCE;

    // --- 内部缓存 ---
    /** 当前生效规则。 */
    public volatile List<EcpmRule> rules = Collections.emptyList();

    /** value 缓存：key 见 {@link #joinKey}，条目带时间戳，过期后重算。 */
    public final ConcurrentHashMap<String, EcpmValue> ecpmValues = new ConcurrentHashMap<>();

    /** 聚合字段缓存：key = placement|format → {@link FieldCache}；重算后整体清空。 */
    public final ConcurrentHashMap<String, FieldCache> fieldsCache = new ConcurrentHashMap<>();

    /** 每个 placement 的 show 行数：从库重建，每次 show +1。 */
    public final ConcurrentHashMap<String, Integer> keyCounts = new ConcurrentHashMap<>();

    /** 是否已完成一次全量重算。 */
    public volatile boolean prewarmed = false;

    /** 当前 cap（最近一次 parseRules 的 max(DEFAULT_CAP, lastNShow)）。 */
    public volatile int cap = DEFAULT_CAP;

    /** 防止全量重算并发。 */
    public final AtomicBoolean recomputing = new AtomicBoolean(false);

    /**
     * Double-checked locking: only the first caller's context builds the instance, and later
     * contexts are ignored.
     */
    public static EcpmRuleManager getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (EcpmRuleManager.class) {
                if (INSTANCE == null) {
                    INSTANCE = new EcpmRuleManager(context);
                }
            }
        }
        return INSTANCE;
    }

    public EcpmRuleManager(Context context) {
        // Every database read and write of the manager goes through this DAO, obtained from the
        // database singleton for this context.
        store = EcpmRecordDao.getInstance(SdkDatabase.getInstance(context));
    }

    /** ad_type 级 value key */
    public static String typeKey(Object formatId) {
        return TYPE_PREFIX + formatId;
    }

    /** pl 级 value key */
    public static String plKey(String placementId) {
        return PL_PREFIX + placementId;
    }

    /**
     * 后台提交一次全量重算。{@link #recomputing} 防并发。
     *
     * @param waitForFlag true：已有重算在跑则等其结束再提交；false：已在跑则直接跳过。
     */
    public final void recompute(boolean waitForFlag) {
        // compareAndSet claims the flag. With waitForFlag false, a running recompute makes this
        // call a no-op. Otherwise the calling thread polls every 50 ms and stays blocked until the
        // running task clears the flag.
        while (!recomputing.compareAndSet(false, true)) {
            if (!waitForFlag) return;
            try {
                Thread.sleep(50);
            }
            catch (InterruptedException ie) {
                // Restores the interrupt status and gives up without queueing a recompute.
                Thread.currentThread().interrupt();
                return;
            }
        }
        // The flag stays held from here until the task's finally, so at most one full recompute is
        // queued or running at a time. Errors are printed, not rethrown.
        ServiceHub.getInstance().executeIo(new Runnable() {
            @Override
            public void run() {
                try {
                    fullRecompute();
                }
                catch (Throwable t) {
                    t.printStackTrace();
                }
                finally {
                    recomputing.set(false);
                }
            }
        });
    }

    /** 从库载入每个 placement 的 show 行数。 */
    public final void loadKeyCounts() {
        // Replaces the whole map with the database counts, so increments made by recordShow are
        // overwritten by what the store returns; a null result leaves the map empty.
        Map<String, Integer> counts = store.getRecordCountByPlacement();
        keyCounts.clear();
        if (counts != null) keyCounts.putAll(counts);
    }

    /** 在 IO 线程重建 {@link #keyCounts}。 */
    public final void scheduleKeyCountRebuild() {
        ServiceHub.getInstance().executeIo(new RebuildTask(this));
    }

    /** 同步全量重算：重建 keyCounts，并重算所有规则的全部 value key。 */
    public final void fullRecompute() {
        // 1) keyCounts
        loadKeyCounts();
        // 2) ecpm values
        List<EcpmRule> snapshot = rules;
        // Reads the rules once into a snapshot so a concurrent parseRules cannot mix rule sets.
        // The LinkedHashSet drops repeated keys while keeping rule order.
        Set<String> keys = new LinkedHashSet<>();
        for (EcpmRule rule : snapshot) {
            for (String valueKey : rule.toKeys()) {
                keys.add(joinKey(rule.getRuleId(), valueKey));
            }
        }
        recomputeKeys(snapshot, keys);
        // Reached only when recomputeKeys did not throw; on failure prewarmed stays false and the
        // exception goes to the caller.
        prewarmed = true;
        fieldsCache.clear(); // value 已换新，聚合字段缓存一并失效
        Logger.log(TAG, "fullRecompute done: keyCount=" + keyCounts + ", valueKeys=" + keys.size());
    }

    /**
     * 逐 key 查库重算均价写入 {@link #ecpmValues}。
     *
     * @param keys 格式为 joinKey(ruleId, valueKey) 的 key 集合
     */
    public final void recomputeKeys(List<EcpmRule> rules, Set<String> keys) {
        // A null or empty key set is a no-op.
        if (keys == null || keys.isEmpty()) return;
        long now = System.currentTimeMillis();
        for (String k : keys) {
            // Splits at the first '|', so a rule id must not contain '|'. Keys with no separator
            // or an empty rule id are skipped. Example: "r1|type:3" gives rule "r1" and value key
            // "type:3", which filters format_id = "3".
            int sep = k.indexOf('|');
            if (sep <= 0) continue;
            String ruleId = k.substring(0, sep);
            String valueKey = k.substring(sep + 1);
            EcpmRule rule = findRule(rules, ruleId);
            if (rule == null) continue;
            // 由 valueKey 还原查询条件（app 级无条件）
            String filterCol = null;
            String filterVal = null;
            if (valueKey.startsWith(TYPE_PREFIX)) {
                filterCol = "format_id";
                filterVal = valueKey.substring(TYPE_PREFIX.length());
            }
            else if (valueKey.startsWith(PL_PREFIX)) {
                filterCol = "placement_id";
                filterVal = valueKey.substring(PL_PREFIX.length());
            }
            double showEcpm = -1.0;
            // A lastNShow or lastNHour of zero or less leaves that average at -1 without a query.
            if (rule.getLastNShow() > 0) {
                showEcpm = store.getAverageEcpmByCount(filterCol, filterVal, rule.getLastNShow());
            }
            double hourEcpm = -1.0;
            if (rule.getLastNHour() > 0) {
                // The long cast keeps the product from overflowing int. Example: 600 hours is
                // 2,160,000,000 ms, above Integer.MAX_VALUE.
                long windowStart = now - (long) rule.getLastNHour() * 3600L * 1000L;
                hourEcpm = store.getAverageEcpmSince(filterCol, filterVal, windowStart);
            }
            // The timestamp is taken after the queries, so the one-minute TTL counts from storage
            // time. An existing entry is overwritten.
            ecpmValues.put(k, new EcpmValue(showEcpm, hourEcpm, System.currentTimeMillis()));
            Logger.log(TAG, "recompute: " + k + " → showEcpm=" + showEcpm + ", hourEcpm=" + hourEcpm);
        }
    }

    /** 按 ruleId 线性查规则。 */
    public static EcpmRule findRule(List<EcpmRule> rules, String ruleId) {
        // Linear scan; the first rule with an equal id wins, and null means no such rule.
        for (EcpmRule r : rules) {
            if (r.getRuleId().equals(ruleId)) return r;
        }
        return null;
    }

    /** registryKey：ruleId|valueKey，查询侧按第一个 | 拆分。 */
    public static String joinKey(String ruleId, String valueKey) {
        return ruleId + "|" + valueKey;
    }

    /**
     * 规则 scope → value key。
     *
     * @return type:N / pl:X / app:- / null（scope 字段缺失或未知 scope）
     */
    public static String valueKey(EcpmRule rule, String adPlacementId, String adFormatId) {
        // Example: scope "ad_type" with format "3" gives "type:3". Scope "pl" with an empty
        // placement gives null, and callers skip that rule.
        String st = rule.getScopeType();
        if ("app".equals(st)) return APP_KEY;
        if ("ad_type".equals(st)) {
            return TextUtils.isEmpty(adFormatId) ? null : typeKey(adFormatId);
        }
        if ("pl".equals(st)) {
            return TextUtils.isEmpty(adPlacementId) ? null : plKey(adPlacementId);
        }
        return null;
    }

    /**
     * 取某 (rule,valueKey) 的缓存 value；缺失/过期则即时重算该 key。
     * 重算失败时返回原有缓存（可能为 null）。
     */
    public final EcpmValue lookupValue(List<EcpmRule> rules, String ruleId, String valueKey) {
        String key = joinKey(ruleId, valueKey);
        EcpmValue v = ecpmValues.get(key);
        // A fresh cached value is returned without a query.
        if (v != null && !v.isExpired()) return v;
        // If the rule is not in this list, any stale value (or null) is returned as is and nothing
        // is recomputed.
        if (findRule(rules, ruleId) == null) return v;
        try {
            recomputeKeys(rules, Collections.singleton(key));
        }
        catch (Throwable ignore) {
            // 重算失败：沿用原有缓存
        }
        // After a failed recompute, the entry read back is the old stale one.
        EcpmValue fresh = ecpmValues.get(key);
        if (fresh != null) v = fresh;
        return v;
    }

    /** 写入 ecpm：缺失/非法写整数 -1，否则保留两位小数。 */
    public static void putEcpm(JSONObject out, String key, double ecpm) throws Exception {
        // Example: 3.456 is written as 3.46, and any negative value as the integer -1.
        if (ecpm < 0) {
            out.put(key, -1);
        }
        else {
            out.put(key, round2(ecpm));
        }
    }

    /** ecpm 保留两位小数 */
    public static double round2(double v) {
        // Example: 3.456 × 100 = 345.6, rounds to 346, giving 3.46.
        return Math.round(v * 100.0) / 100.0;
    }

    /**
     * 字段值：缺失/非法 → Integer -1；整数值 → Integer；否则保留两位小数的 Double。
     */
    public static Object toJsonNumber(double ecpm) {
        // Example: 5.001 rounds to 5.0 and is returned as Integer 5. 5.256 is returned as Double
        // 5.26.
        if (ecpm < 0) return -1;
        double d = round2(ecpm);
        if (d == Math.rint(d) && !Double.isInfinite(d)) return (int)d;
        return d;
    }

    /** 字符串列表以逗号拼接。 */
    public static String joinStrings(List<String> list) {
        // An empty list yields "".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(list.get(i));
        }
        return sb.toString();
    }

    /** ecpm 列表经 {@link #formatEcpm} 后以逗号拼接。 */
    public static String joinEcpms(List<Double> list) {
        // Example: [5.0, -1.0, 2.346] yields "5,-1,2.35".
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(formatEcpm(list.get(i)));
        }
        return sb.toString();
    }

    /** ecpm 字面：缺失/非法 → "-1"；整数 → "5"；否则保留两位小数。 */
    public static String formatEcpm(double ecpm) {
        if (ecpm < 0) return "-1";
        double d = round2(ecpm);
        // The long cast prints "5" instead of "5.0".
        if (d == Math.rint(d) && !Double.isInfinite(d)) return String.valueOf((long)d);
        return String.valueOf(d);
    }

    public final EcpmRecordDao store;

    /**
     * 解析并替换规则：为空/无合法规则项 → 清规则与缓存（功能关闭），仅重建 keyCounts；
     * 否则更新 cap、清缓存并提交全量重算。
     */
    public void parseRules(JSONArray rulesArr) {
        // Entries for which EcpmRule.parse returns null are dropped, and the rest keep their array
        // order.
        List<EcpmRule> parsed = new ArrayList<>();
        if (rulesArr != null) {
            for (int i = 0; i < rulesArr.length(); i++) {
                EcpmRule r = EcpmRule.parse(rulesArr.optJSONObject(i));
                if (r != null) parsed.add(r);
            }
        }

        // With no rules the feature is off, but keyCounts is still rebuilt because recordShow
        // keeps counting and storing shows.
        if (parsed.isEmpty()) {
            Logger.log(TAG, "parseEcpmRules: no rules(empty/null), feature OFF (report only; show history still recorded)");
            rules = Collections.emptyList();
            ecpmValues.clear();
            fieldsCache.clear();
            prewarmed = false;
            ServiceHub.getInstance().executeIo(new RebuildTask(this));
            return;
        }
        // Example: rules with lastNShow 30 and 120 give cap 120. If all are below 50, cap stays
        // 50.
        int c = DEFAULT_CAP;
        for (EcpmRule r : parsed)
            c = Math.max(c, r.getLastNShow()); // cap = max(DEFAULT_CAP, 所有 lastNShow)
        cap = c;

        // Published through the volatile field; readers take one snapshot of it per call.
        rules = Collections.unmodifiableList(parsed);
        // 规则换新：value 与聚合字段缓存一并失效
        ecpmValues.clear();
        fieldsCache.clear();
        prewarmed = false;
        StringBuilder log = new StringBuilder();
        for (EcpmRule r : parsed) {
            if (log.length() > 0) log.append("; ");
            log.append(r.getRuleId())
                    .append("(")
                    .append(r.getScopeType())
                    .append(",N=")
                    .append(r.getLastNShow())
                    .append(",H=")
                    .append(r.getLastNHour())
                    .append(")");
        }
        Logger.log(TAG, "parseEcpmRules: " + parsed.size() + " rules, cap=" + cap + " → " + log);
        // 规则变更后全量重算（等在跑的重算结束后再提交）
        recompute(true);
    }

    /** 规则是否非空。 */
    public boolean hasRules() {
        return !rules.isEmpty();
    }

    /**
     * 记录一次展示：placement 计数 +1（超过 cap 时写库裁剪最老记录），
     * 后台写库并重算受影响的 value key。placement 或 format 为空时静默跳过。
     */
    public void recordShow(String adPlacementId, String adFormatId, double revenue, String precision,
            int networkFirmId, long adTime) {
        // Snapshotted first so the background task recomputes with the same rule list that chose
        // the affected keys.
        final List<EcpmRule> rulesSnapshot = rules;
        // Skipped shows are neither counted nor stored.
        if (TextUtils.isEmpty(adPlacementId) || TextUtils.isEmpty(adFormatId)) {
            return;
        }
        Integer count = keyCounts.get(adPlacementId);
        int rowCount = (count == null ? 0 : count.intValue()) + 1;
        keyCounts.put(adPlacementId, rowCount);
        // Example: with cap 50 and 50 counted rows for this placement, this show gives rowCount
        // 51, so the save asks the store to trim the oldest record.
        final boolean trimOldest = rowCount > cap;
        // 本次展示影响到的 registryKey
        final Set<String> affectedKeys = new LinkedHashSet<>();
        // Only matching rules whose scope yields a value key are recomputed; other cached values
        // are refreshed when their TTL expires.
        for (EcpmRule rule : rulesSnapshot) {
            if (!rule.matches(adPlacementId, adFormatId)) continue;
            String key = valueKey(rule, adPlacementId, adFormatId);
            if (key != null) affectedKeys.add(joinKey(rule.getRuleId(), key));
        }
        Logger.log(TAG, "recordShow: pl=" + adPlacementId + ", fmt=" + adFormatId +
                ", revenue=" + revenue + ", precision=" + precision +
                ", rowCount=" + rowCount + "/" + cap + (trimOldest ? "(trim oldest)" : "") +
                ", affectedKeys=" + affectedKeys);
        final ShowRecord showEvent = new ShowRecord(adPlacementId, adFormatId, revenue, precision, networkFirmId, adTime);
        ServiceHub.getInstance().executeIo(new Runnable() {
            @Override
            public void run() {
                try {
                    // Saves first so the recompute includes this show, then clears the field cache
                    // so aggregated fields are rebuilt from the new values. A failed save skips
                    // both.
                    store.saveShowRecord(showEvent, trimOldest);
                    recomputeKeys(rulesSnapshot, affectedKeys);
                    fieldsCache.clear(); // 新 show → 聚合字段缓存失效
                }
                catch (Throwable e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * ECPM 值明细：条目形态 {@code {rule_id, last_n_show_ecpm, last_n_hour_ecpm}}，
     * ad_type 级另带 {@code ad_type}，pl 级另带 {@code pl_id}。两个均价都缺失的条目不输出。
     * 未预热时先同步全量重算一次。
     *
     * @return 无规则或无条目 → null
     */
    public JSONArray getEcpmValuesJson() {
        final List<EcpmRule> rulesSnapshot = rules;
        if (rulesSnapshot.isEmpty()) return null;
        // Runs the full recompute synchronously on the calling thread with database reads. On
        // failure, lookupValue recomputes each key as it is read.
        if (!prewarmed) {
            try {
                Logger.log(TAG, "getEcpmValuesJson: prewarm not done, read-through sync recompute");
                fullRecompute();
            }
            catch (Throwable ignore) { /* 预热失败 → 逐条 read-through */ }
        }
        JSONArray values = new JSONArray();
        try {
            for (EcpmRule rule : rulesSnapshot) {
                // Covers every value key of every rule, not only keys reached by a particular
                // show.
                for (String scope : rule.toKeys()) {
                    EcpmValue v = lookupValue(rulesSnapshot, rule.getRuleId(), scope);
                    double showEcpm = v == null ? -1.0 : v.showEcpm;
                    double hourEcpm = v == null ? -1.0 : v.hourEcpm;
                    // Entries whose two averages are both missing are left out.
                    if (showEcpm < 0 && hourEcpm < 0) continue;
                    JSONObject item = new JSONObject();
                    item.put("rule_id", rule.getRuleId());
                    putEcpm(item, "last_n_show_ecpm", showEcpm);
                    putEcpm(item, "last_n_hour_ecpm", hourEcpm);
                    // 按 scope_type 填 scope 字段：ad_type→ad_type(int)；pl→pl_id；app 不填
                    if ("ad_type".equals(rule.getScopeType()) && scope.startsWith(TYPE_PREFIX)) {
                        // A non-numeric format id throws here, and the outer catch ends the loop,
                        // keeping only the entries built so far.
                        item.put("ad_type", Integer.parseInt(scope.substring(TYPE_PREFIX.length())));
                    }
                    else if ("pl".equals(rule.getScopeType()) && scope.startsWith(PL_PREFIX)) {
                        item.put("pl_id", scope.substring(PL_PREFIX.length()));
                    }
                    values.put(item);
                }
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }
        Logger.log(TAG, "getEcpmValuesJson: " + (values.length() > 0 ? values.toString() : "empty → field absent"));
        // An empty array becomes null, so the caller can leave the field out.
        return values.length() > 0 ? values : null;
    }

    /**
     * 取某次展示的 ECPM 字段 {rule_id, last_n_show_ecpm, last_n_hour_ecpm}。
     * 单规则命中 → 数值；多规则命中 → 逗号拼接的字符串；无规则/未预热/无命中 → {@link #EMPTY_FIELDS}。
     * 结果按 placement|format 缓存 1 分钟。
     */
    public Object[] getTkEcpmFields(String adPlacementId, String adFormatId) {
        final List<EcpmRule> rulesSnapshot = rules;
        // Before the first full recompute this returns the shared fallback instead of querying the
        // database.
        if (rulesSnapshot.isEmpty() || !prewarmed) return EMPTY_FIELDS;

        // Empty ids become "app" and "-" only in the cache key. Matching below uses the raw
        // arguments.
        final String keyPlace = TextUtils.isEmpty(adPlacementId) ? "app" : adPlacementId;
        final String keyFmt = TextUtils.isEmpty(adFormatId) ? "-" : adFormatId;
        String placeFmtKey = keyPlace + "|" + keyFmt;
        FieldCache cached = fieldsCache.get(placeFmtKey);
        // The cached array is returned directly and shared between callers.
        if (cached != null && !cached.isExpired()) return cached.values;
        ArrayList<String> ruleIds = new ArrayList<>();
        ArrayList<Double> showEcpms = new ArrayList<>();
        ArrayList<Double> hourEcpms = new ArrayList<>();
        for (EcpmRule rule : rulesSnapshot) {
            if (!rule.matches(adPlacementId, adFormatId)) continue;
            String valueKey = valueKey(rule, adPlacementId, adFormatId);
            if (valueKey == null) continue;
            // v is null only when no value could be computed or cached, and it is then reported as
            // -1.
            EcpmValue v = lookupValue(rulesSnapshot, rule.getRuleId(), valueKey);
            ruleIds.add(rule.getRuleId());
            showEcpms.add(v == null ? -1.0 : v.showEcpm);
            hourEcpms.add(v == null ? -1.0 : v.hourEcpm);
        }

        Object[] result;
        if (ruleIds.isEmpty()) {
            result = EMPTY_FIELDS;
        }
        else if (ruleIds.size() == 1) {
            // Example: one match "r1" with averages 5.0 and 2.346 gives {"r1", 5, 2.35}. Two
            // matches give strings such as {"r1,r2", "5,-1", "2.35,3"}.
            result = new Object[] {ruleIds.get(0), toJsonNumber(showEcpms.get(0)), toJsonNumber(hourEcpms.get(0))};
        }
        else {
            result = new Object[] {joinStrings(ruleIds), joinEcpms(showEcpms), joinEcpms(hourEcpms)};
        }

        // Fallback results are cached too, so a placement with no match is not re-evaluated for a
        // minute.
        fieldsCache.put(placeFmtKey, new FieldCache(result));
        Logger.log(TAG, "getTkEcpmFields(" + placeFmtKey + "): ruleId=" + result[0] +
                ", showEcpm=" + result[1] + ", hourEcpm=" + result[2]);
        return result;
    }

    /** 一条 (rule,valueKey) 的均价缓存。 */
    public static class EcpmValue {
        /**
         * -1 in either field means no average is available.
         */
        public final double showEcpm; // 最近 N 次展示均价
        public final double hourEcpm; // 最近 H 小时均价
        public final long timestamp; // 计算时刻（1min 后重算）

        public EcpmValue(double showEcpm, double hourEcpm, long ts) {
            this.showEcpm = showEcpm;
            this.hourEcpm = hourEcpm;
            this.timestamp = ts;
        }

        public boolean isExpired() {
            // Expires only when more than 60,000 ms have passed.
            return System.currentTimeMillis() - timestamp > TTL_MS;
        }
    }

    /** 聚合字段缓存：{rule_id, show ecpm, hour ecpm}，1 分钟过期。 */
    public static class FieldCache {
        public final Object[] values;
        public final long cachedAt;

        public FieldCache(Object[] values) {
            this.values = values;
            this.cachedAt = System.currentTimeMillis();
        }

        public boolean isExpired() {
            return System.currentTimeMillis() - cachedAt > TTL_MS;
        }
    }
}
