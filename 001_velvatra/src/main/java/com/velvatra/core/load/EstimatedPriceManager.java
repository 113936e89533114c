/*
 * Keeps a short list of recent estimated prices for each ad unit, saves the whole map as one JSON
 * string in shared preferences, and averages it when asked. addEstimatedPrice reads value_micros
 * from the ad's mediation extras and divides it by 1000. It appends the result with its request
 * id, trims the list to the slot's configured sample count and rewrites storage. The constructor
 * reloads that map, so the singleton starts with prices saved by earlier runs. getEstimatedPrice
 * and getEstimatedPricesJson only read the in-memory map, and the sample count and expiry come
 * from the SDK manager's remote config.
 */
package com.velvatra.core.load;

import android.text.TextUtils;

import com.velvatra.core.api.IAdInfo;
import com.velvatra.core.strategy.RemoteConfig;
import com.velvatra.core.strategy.StrategyConfig;
import com.velvatra.core.adconfig.AdUnitConfig;
import com.velvatra.core.util.Logger;
import com.velvatra.core.util.SpPrefs;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class EstimatedPriceManager {
    public static volatile EstimatedPriceManager instance;

    public final String TAG = EstimatedPriceManager.class.getSimpleName();

    public static final int MAX_RECORDS_PER_UNIT = 50;

    public static final String VALUE_MICROS_KEY = "value_micros";

    /*key为unitId,value为一个项目的最近几次的预估价格记录*/
    public final Map<String, List<PriceRecord>> priceRecords = new ConcurrentHashMap<>();

    /**
     * Double-checked locking: the volatile field lets the unlocked first read see a fully built
     * instance, and the lock makes sure only one thread constructs it and so loads storage once.
     */
    public static EstimatedPriceManager getInstance() {
        if (instance == null) {
            synchronized (EstimatedPriceManager.class) {
                if (instance == null) {
                    instance = new EstimatedPriceManager();
                }
            }
        }
        return instance;
    }

    public EstimatedPriceManager() {
        loadFromStorage();
    }

    /**
     * 添加预估价格
     */
    public synchronized void addEstimatedPrice(int mediationId, String
            placementId, String unitId, String requestId, IAdInfo info) {
        // Synchronized so that two adds for the same unit cannot both copy the old list and lose a
        // record. The list is copied, trimmed and put back as a new object, so a reader iterating
        // the previous list is not affected.
        Logger.logInfo(TAG, "mediationId = " + mediationId + " placementId = " + placementId + " unitId = " + unitId);
        // Only mediation id 4 is recorded. Another id, an empty unit id or a null info returns
        // before anything changes and also skips the two hooks at the end.
        if (mediationId != 4) {
            return;
        }

        if (TextUtils.isEmpty(unitId)) {
            return;
        }

        if (info == null) {
            return;
        }

        List<PriceRecord> storedRecords = priceRecords.get(unitId);
        List<PriceRecord> currentRecords = new ArrayList<>();
        if (storedRecords != null) {
            currentRecords.addAll(storedRecords);
        }

        Map<?, ?> extras = info.getMediationExtraMap();
        // With no extras map nothing is stored, but the hooks below still run. A missing or
        // non-positive value returns early and skips them.
        if (extras != null) {
            try {
                Object fvpm = extras.get(VALUE_MICROS_KEY);
                if (fvpm == null) {
                    return;
                }
                // A value that is not a Double throws here, and the catch below swallows it. The
                // ad is then not recorded, but the hooks still run.
                double revenue = (Double) fvpm;
                if (revenue <= 0) {
                    return;
                }
                // A zero or negative configured count falls back to 5. Oldest records are dropped
                // until there is room, so a list longer than the limit shrinks to it (10 records
                // with a limit of 3 become 3 after the add).
                int maxRecord = getSampleCount(placementId);
                if (maxRecord <= 0) {
                    maxRecord = 5;
                }
                while (currentRecords.size() >= maxRecord) {
                    currentRecords.remove(0);
                }
                Logger.logInfo(TAG, "addEstimatedPrice revenue = " + revenue / 1000 + " reqeustId = " + requestId);
                // The stored price is the micros value divided by 1000, so 2,500,000 becomes
                // 2500.0. saveToStorage writes this scaled number under its "micros" field.
                currentRecords.add(new PriceRecord(revenue / 1000, requestId));
                // 更新映射
                priceRecords.put(unitId, currentRecords);
                // Each add rewrites the whole map to preferences, not just this unit.
                saveToStorage();
            } catch (Throwable ignore) {
            }
        }
        onPriceUpdated();
        onPriceReset();
    }

    /**
     * An empty hook a subclass can override. addEstimatedPrice calls it, and then onPriceReset,
     * after every ad info that passed the early checks, whether or not a price was stored.
     */
    public void onPriceUpdated() {

    }

    public void onPriceReset() {

    }

    /**
     * Returns the slot rule's count when remote config has a rule for this key, and otherwise 5.
     * The rule's value is passed through unchanged, so a zero or negative count reaches
     * addEstimatedPrice, which then falls back to 5 itself.
     */
    public int getSampleCount(String slotKey) {
        int freshNum = 5;
        RemoteConfig config = SdkManager.getInstance().getRemoteConfig();
        if (null != config) {
            StrategyConfig strategyConfig = config.getSlotRuleByKey(slotKey);
            if (null != strategyConfig) {
                return strategyConfig.getEstImpNum();
            }
        }
        return freshNum;
    }

    /**
     * True only for a non-null unit whose mediation id is 4, the same id addEstimatedPrice
     * accepts, and whose ad type is 1.
     */
    public boolean isEligibleNativeAd(AdUnitConfig unitInfo) {
        if (unitInfo == null) {
            return false;
        }
        if (unitInfo.getMediationId() != 4) {
            return false;
        }
        if (unitInfo.getAdType() != 1) {
            return false;
        }
        return true;
    }

    /**
     * Returns the slot rule's impression timeout. It returns 0 for an empty key, a missing remote
     * config or a missing rule.
     */
    public long getExpireTime(String slotKey) {
        if (TextUtils.isEmpty(slotKey)) {
            return 0;
        }
        RemoteConfig mRemoteConfig = SdkManager.getInstance().getRemoteConfig();
        if (null != mRemoteConfig) {
            StrategyConfig mStrategyConfig = mRemoteConfig.getSlotRuleByKey(slotKey);
            if (null != mStrategyConfig) {
                return mStrategyConfig.getImpTimeout();
            }
        }
        return 0;

    }

    /**
     * Applies the same test addEstimatedPrice uses before storing: the extras must hold a positive
     * Double under value_micros. Any other type throws inside and yields false.
     */
    public boolean hasEstimatedPrice(IAdInfo adInfo) {
        if (adInfo == null) {
            return false;
        }
        try {
            Map<?, ?> extras = adInfo.getMediationExtraMap();
            if (extras == null) {
                return false;
            }
            Object valueMicros = extras.get(VALUE_MICROS_KEY);
            if (valueMicros == null) {
                return false;
            }
            return (Double) valueMicros > 0;
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * 获取当前单元的预估收益平均值
     *
     * @param unitId 广告单元ID
     * @return 预估收益(未找到时返回0)
     */
    public double getEstimatedPrice(String unitId) {
        // Plain mean: the sum of the prices divided by the list size. For example, 1.5, 2.5 and
        // 3.5 give 7.5 / 3 = 2.5. A null record adds nothing to the sum but still counts in the
        // divisor.
        if (TextUtils.isEmpty(unitId)) {
            return 0.0;
        }
        try {
            List<PriceRecord> doubles = priceRecords.get(unitId);
            if (doubles == null) {
                return 0.0;
            }
            if (doubles.isEmpty()) {
                return 0.0;
            }
            double totalEstPrice = 0;
            for (PriceRecord record : doubles) {
                if (record != null) totalEstPrice = totalEstPrice + record.getPrice();
            }
            Logger.logInfo(TAG, "getEstimatedPrice totalEstPrice = " + totalEstPrice + " doubles.size() = " + doubles.size());
            return totalEstPrice / doubles.size();
        } catch (Throwable ignore) {
            return 0.0;
        }
    }

    /**
     * 获取预估收益列表的JSON字符串
     *
     * @param unitId 广告单元ID
     * @return JSON字符串(例如:{"requestId":"micros"}),未找到时返回空字符串
     */
    public String getEstimatedPricesJson(String unitId) {
        // Keys the object by request id, so a later record with the same id overwrites an earlier
        // one. A key that JSONObject rejects, such as null, throws; the loop stops there and the
        // result holds only what was put so far.
        if (TextUtils.isEmpty(unitId)) {
            return "";
        }
        List<PriceRecord> prices = priceRecords.get(unitId);
        if (prices == null || prices.isEmpty()) {
            return "";
        }
        JSONObject jsonObject = new JSONObject();
        try {
            for (PriceRecord record : prices) {
                if (record != null) {
                    jsonObject.put(record.getRequestId(), record.getPrice());
                }
            }
        } catch (Throwable ignore) {
        }
        return jsonObject.toString();
    }

    /**
     * Preferences file and key under which the whole map is stored as one JSON string.
     */
    private static final String PREFS_NAME = "velvatra_est_price_prefs";
    private static final String PRICES_KEY = "est_price_map";

    /**
     * Expects an object that maps each unit id to an array of {micros, requestId} objects. A parse
     * error is logged, and units already put into the map before it stay loaded.
     */
    public final void loadFromStorage() {
        try {
            // 从本地存储获取数据
            String jsonStr = SpPrefs.getString(SdkManager.getInstance().getContext(), PREFS_NAME, PRICES_KEY, "");
            if (!TextUtils.isEmpty(jsonStr)) {
                // 解析 JSON 数据并填充到 priceRecords 中
                JSONObject jsonObject = new JSONObject(jsonStr);
                Iterator<String> keys = jsonObject.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Logger.logDebug(TAG, "Loading key: " + key);
                    JSONArray recordsArray = jsonObject.getJSONArray(key);
                    List<PriceRecord> records = new ArrayList<>();
                    for (int i = 0; i < recordsArray.length(); i++) {
                        JSONObject recordJson = recordsArray.getJSONObject(i);
                        // This value was already divided by 1000 before it was saved, so it is
                        // used as the price without scaling again. A missing field reads as 0.0,
                        // and a missing requestId reads as an empty string.
                        double micros = recordJson.optDouble("micros", 0.0);
                        String requestId = recordJson.optString("requestId");
                        records.add(new PriceRecord(micros, requestId));
                    }
                    priceRecords.put(key, records);
                    Logger.logDebug(TAG, "Loaded " + records.size() + " items for unit: " + key);
                }
                Logger.logInfo(TAG, "Loaded " + priceRecords.size() + " units from local storage");
            }
        } catch (Exception e) {
            Logger.logError(TAG, "Error loading from local storage: " + e.getMessage());
        }
    }

    /**
     * In the shown code this runs only inside addEstimatedPrice, under its lock. Any exception
     * while building or writing the JSON is logged and not rethrown.
     */
    public final void saveToStorage() {
        try {
            // 将 priceRecords 转换为 JSON 字符串
            JSONObject jsonObject = new JSONObject();

            // 1. 将 key 转换为有序列表并排序
            ArrayList<String> sortedKeys = new ArrayList<>(priceRecords.keySet());
            Collections.sort(sortedKeys); // 升序排序

            // 2. 按排序后的 key 顺序生成 JSON
            for (String key : sortedKeys) {
                List<PriceRecord> records = priceRecords.get(key);

                // 跳过空列表
                if (records == null || records.isEmpty()) continue;
                JSONArray recordsArray = new JSONArray();
                for (PriceRecord record : records) {
                    JSONObject recordJson = new JSONObject();
                    recordJson.put("micros", record.price);
                    recordJson.put("requestId", record.requestId);
                    recordsArray.put(recordJson);
                }
                jsonObject.put(key, recordsArray);
                Logger.logDebug(TAG, "Saving " + records.size() + " items for unit: " + key);
            }
            // 保存到共享首选项
            SpPrefs.putString(SdkManager.getInstance().getContext(), PREFS_NAME, PRICES_KEY, jsonObject.toString());
            Logger.logInfo(TAG, "Saved " + sortedKeys.size() + " units to local storage");
        } catch (Exception e) {
            Logger.logError(TAG, "Error saving to local storage: " + e.getMessage());
        }
    }

    // 价格记录
    public class PriceRecord {
        /**
         * Request id that produced the price; getEstimatedPricesJson uses it as the JSON key.
         * PriceRecord is a non-static inner class, so each record also holds a reference to the
         * manager that created it.
         */
        public String requestId;
        /**
         * Price after the divide by 1000 in addEstimatedPrice.
         */
        public double price;

        public PriceRecord(double price, String requestId) {
            this.requestId = requestId;
            this.price = price;
        }

        public double getPrice() {
            return price;
        }

        public void setPrice(double price) {
            this.price = price;
        }

        public String getRequestId() {
            return requestId;
        }

        public void setRequestId(String requestId) {
            this.requestId = requestId;
        }
    }
}
