/*
 * Turns one strategy JSON object into a flat StrategyConfig. parseConfig reads the top-level
 * fields and delegates nested parts to parseGroups, parseLscbPolicy, parseLoadPolicy (which in
 * turn calls parseDynaStrategies) and parseBannerPolicy. The JSON key names live in the mutable
 * statics of ConfigKeys, and LscbTypes and LscbCacheTypes hold the lscb codes. Optional values
 * fall back to coded defaults when a key is absent, while a missing nested object leaves its
 * fields at Java defaults. The rest of the class is plain accessors plus a few boolean views over
 * the switch fields.
 */
package com.velvatra.core.strategy;

import com.velvatra.core.config.AnrRangeConfig;
import com.velvatra.core.adconfig.AdUnitConfig;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class StrategyConfig {

    /**
     * Fields are filled only by parseConfig and its helpers or by the setters. A field whose value
     * never gets parsed keeps 0 or null.
     */
    public int loadRtSw;
    public int autoloadSw;
    public int autoRefreshSw;
    public int bannerRefreshMode;
    public int capsD;
    public int capsH;
    public long pacing;
    public int reqUgType;
    public List<Integer> autoloadTimes;
    public int alfRetryNum;
    public long alfRetryIvl;
    public long alPollT;
    public long loadCrossT;
    public int refreshType;
    public long maxReqWaitT;
    public int parallelReqNum;
    public long reqTimeout;
    public String plId;
    /**
     * The only field with an initializer, and parseConfig never sets it, so it stays 1 unless
     * setDefaultMode is called.
     */
    public int defaultMode = 1;
    public int segId;
    public int abId;
    public int abItemId;
    public int sliceId;
    public int sliceItemId;
    public int format;
    public String wfUuid;
    public long autoRefreshTime;
    public List<AdUnitConfig> groups;
    public int lscbType;
    public int lscbPriceT;
    public int lscbCacheType;
    public JSONObject mpcConfig;
    public int waitPriceSw;
    public long waitPriceT;
    public int sendChannelFromSw;
    public int cacheImplType;
    public int amBpSw;
    public int bpTkSw;

    public List<AnrRangeConfig> dynaStrategies;
    public long amBpTimeout;
    public int estImpNum;
    public long impTimeout;
    public int cacheNum;

    /**
     * Returns null only for a null input. Fields are set in order inside one try, so an exception
     * part-way returns a config with the earlier fields filled and the rest at Java defaults.
     */
    public static StrategyConfig parseConfig(JSONObject jo) {
        if (null == jo) {
            return null;
        }

        StrategyConfig config = new StrategyConfig();

        try {
            // optInt and optLong fall back to the given default when a key is missing or its value
            // cannot be coerced to a number, and a numeric string such as "3" is accepted as 3.
            config.setCacheNum(jo.optInt(ConfigKeys.getCacheNumKey(), 1));
            config.setParallelReqNum(jo.optInt(ConfigKeys.parallelReqNumKey, -1));
            config.setReqTimeout(jo.optLong(ConfigKeys.reqTimeoutKey, 10000));
            // optString gives an empty string rather than null for a missing key, so plId and
            // wfUuid are non-null once parsing reaches these lines.
            config.setPlId(jo.optString(ConfigKeys.plIdKey));
            config.setSegId(jo.optInt(ConfigKeys.segIdKey, -1));
            config.setAbId(jo.optInt(ConfigKeys.abIdKey, -1));
            config.setAbItemId(jo.optInt(ConfigKeys.abItemIdKey, -1));
            config.setSliceId(jo.optInt(ConfigKeys.sliceIdKey, -1));
            config.setSliceItemId(jo.optInt(ConfigKeys.sliceItemIdKey, -1));
            // format must be set before parseLscbPolicy runs, because the lscb price default is
            // chosen from it.
            config.setFormat(jo.optInt(ConfigKeys.formatKey));
            config.setWfUuid(jo.optString(ConfigKeys.wfUuidKey));
            config.setAutoRefreshTime(jo.optLong(ConfigKeys.autoRefreshTimeKey, 0));
            // A missing groups array leaves groups null, which hasGroups treats the same as an
            // empty list.
            parseGroups(config, jo.optJSONArray(ConfigKeys.groupsKey));
            parseLscbPolicy(jo, config);
            // The two policy helpers return at once when their nested object is missing, so those
            // fields get none of the fallbacks coded inside them.
            parseLoadPolicy(config, jo.optJSONObject(ConfigKeys.plStKey));
            parseBannerPolicy(config, jo.optJSONObject(ConfigKeys.mgStKey));
            // MPC policy
            config.setMpcConfig(jo.optJSONObject(ConfigKeys.mpcKey));
            // A missing wait_price_sw gives 2, and the wait time falls back to 1000.
            config.setWaitPriceSw(jo.optInt(ConfigKeys.waitPriceSwKey, 2));
            config.setWaitPriceT(jo.optLong(ConfigKeys.waitPriceTKey, 1000));
            config.setSendChannelFromSw(jo.optInt(ConfigKeys.sendChannelFromSwKey, 1));
            config.setCacheImplType(jo.optInt(ConfigKeys.cacheImplTypeKey, 1));
            config.setMaxReqWaitT(jo.optLong(ConfigKeys.maxReqWaitTKey, 0));
            config.setEstImpNum(jo.optInt(ConfigKeys.estImpNumKey, 5));
            config.setImpTimeout(jo.optLong(ConfigKeys.impTimeoutKey, 500));
        } catch (Throwable ignore) {
        }

        return config;
    }

    /**
     * Entries that are not objects, or that AdUnitConfig.parse rejects, are skipped. The
     * list can therefore be shorter than the array, and an empty array gives an empty list.
     */
    public static void parseGroups(StrategyConfig config, JSONArray jaGroups) {
        // Either null argument returns before anything is stored, so an earlier groups list is
        // kept.
        if (null == config || null == jaGroups) {
            return;
        }

        List<AdUnitConfig> groups = new ArrayList<>(8);
        final int len = jaGroups.length();

        for (int i = 0; i < len; ++i) {
            final AdUnitConfig unitInfo =
                    AdUnitConfig.parse(jaGroups.optJSONObject(i));

            if (null != unitInfo) {
                groups.add(unitInfo);
            }
        }

        // The list is replaced as a whole, so parsing a second array drops the entries from the
        // first.
        config.setGroups(groups);
    }

    /**
     * Reads the pl_st object. When that object is absent nothing here runs, so fields such as
     * alfRetryNum stay 0 rather than taking the 6 coded below. The fallbacks apply only when the
     * object exists but lacks a key.
     */
    public static void parseLoadPolicy(StrategyConfig config, JSONObject joLoadPolicy) {
        if (null == config || null == joLoadPolicy) {
            return;
        }

        JSONArray jaAutoload = joLoadPolicy.optJSONArray(ConfigKeys.getAutoloadTKey());
        List<Integer> autoloads = new ArrayList<>();

        // Entries that are not numbers become 0 through optInt, so the list has the same length as
        // the array. A missing or empty array gives an empty list rather than null.
        if (null != jaAutoload && jaAutoload.length() > 0) {
            final int len = jaAutoload.length();

            for (int i = 0; i < len; ++i) {
                autoloads.add(jaAutoload.optInt(i));
            }
        }

        config.setAutoloadTimes(autoloads);
        // Fallbacks when a key is missing: 6 retries, an interval of 15000, a poll time of 600000
        // and a cross time of 0.
        config.setAlfRetryNum(joLoadPolicy.optInt(ConfigKeys.alfRetryNumKey, 6));
        config.setAlfRetryIvl(joLoadPolicy.optLong(ConfigKeys.alfRetryIvlKey, 15000));
        config.setAlPollT(joLoadPolicy.optLong(ConfigKeys.alPollTKey, 600000));
        config.setLoadCrossT(joLoadPolicy.optLong(ConfigKeys.loadCrossTKey, 0));
        config.setRefreshType(joLoadPolicy.optInt(ConfigKeys.refreshTypeKey, 1));
        config.setLoadRtSw(joLoadPolicy.optInt(ConfigKeys.loadRtSwKey, 1));
        config.setAutoloadSw(joLoadPolicy.optInt(ConfigKeys.autoloadSwKey, 2));
        // These switches treat 1 as on. amBpSw and bpTkSw default to 2, which isAmBpSw and
        // isBpTkSw report as false.
        config.setAmBpSw(joLoadPolicy.optInt(ConfigKeys.amBpSwKey, 2));
        config.setAmBpTimeout(joLoadPolicy.optLong(ConfigKeys.amBpTimeoutKey, 1000));
        config.setBpTkSw(joLoadPolicy.optInt(ConfigKeys.bpTkSwKey, 2));
        // Dyna strategies sit inside pl_st, so they are parsed only when the load policy object is
        // present.
        parseDynaStrategies(config, joLoadPolicy.optJSONArray(ConfigKeys.anrDynaStKey));
    }

    /**
     * Reads the mg_st object. As with pl_st, an absent object leaves these fields at 0 instead of
     * the fallbacks, so capsD stays 0 rather than -1.
     */
    public static void parseBannerPolicy(StrategyConfig config,
                                          JSONObject joBannerPolicy) {
        if (null == config || null == joBannerPolicy) {
            return;
        }

        final String autoRefreshSwKey = ConfigKeys.getAutoRefreshSwKey();

        config.setAutoRefreshSw(joBannerPolicy.optInt(autoRefreshSwKey, 1));
        // -1 is the fallback for both caps and for pacing when the object exists but lacks the
        // key.
        config.setCapsD(joBannerPolicy.optInt(ConfigKeys.capsDKey, -1));
        config.setCapsH(joBannerPolicy.optInt(ConfigKeys.capsHKey, -1));
        config.setPacing(joBannerPolicy.optLong(ConfigKeys.pacingKey, -1));
        config.setReqUgType(joBannerPolicy.optInt(ConfigKeys.reqUgTypeKey, 1));
        config.setBannerRefreshMode(joBannerPolicy.optInt(ConfigKeys.bannerRefreshModeKey, 1));
    }

    /**
     * An empty array returns before setting anything, so dynaStrategies stays null. parseGroups,
     * by contrast, stores an empty list for an empty array. Non-object entries, and entries for
     * which AnrRangeConfig.fromJson gives null, are skipped.
     */
    public static void parseDynaStrategies(StrategyConfig config,
                                            JSONArray jsonArray) {
        if (null == config || null == jsonArray) {
            return;
        }
        if (jsonArray.length() == 0) {
            return;
        }

        List<AnrRangeConfig> dynaStrategyList = new ArrayList<>();

        final int len = jsonArray.length();

        for (int i = 0; i < len; ++i) {
            JSONObject jo = jsonArray.optJSONObject(i);

            if (jo == null) {
                continue;
            }

            AnrRangeConfig rangeConfig = AnrRangeConfig.fromJson(jo);
            if (rangeConfig != null) {
                dynaStrategyList.add(rangeConfig);
            }
        }

        config.setDynaStrategies(dynaStrategyList);
    }

    /**
     * Neither argument is checked for null, so both must be non-null, which parseConfig ensures. A
     * missing lscb_type falls back to LscbTypes.defaultValue, which is 1.
     */
    public static void parseLscbPolicy(JSONObject jo, StrategyConfig config) {
        config.setLscbType(jo.optInt(ConfigKeys.lscbTypeKey, LscbTypes.defaultValue));

        int priceTDefValue;

        // default price timeout depends on the ad format
        switch (config.getFormat()) {
            // Formats 0 and 2 share the 3000 default, and format 4 gets 4500. A missing format key
            // reads as 0 and so also gets 3000, while every other format gets 45000.
            case 0:
            case 2:
                priceTDefValue = 3000;
                break;
            case 4:
                priceTDefValue = 4500;
                break;
            default:
                priceTDefValue = 45000;
        }

        final int priceT = jo.optInt(
                ConfigKeys.lscbPriceTKey, priceTDefValue);

        // Non-positive values are replaced too. With format 4, an lscb_price_t of 0 or -5 gives
        // 4500, as does a missing key, while 2000 is kept.
        config.setLscbPriceT(priceT > 0 ? priceT : priceTDefValue);

        // A missing lscb_cache_type falls back to LscbCacheTypes.defaultValue, which is 1.
        config.setLscbCacheType(jo.optInt(
                ConfigKeys.lscbCacheTypeKey, LscbCacheTypes.defaultValue));

    }

    public int getLoadRtSw() {
        return loadRtSw;
    }

    public void setLoadRtSw(int loadRtSw) {
        this.loadRtSw = loadRtSw;
    }

    public int getAutoloadSw() {
        return autoloadSw;
    }

    public void setAutoloadSw(int autoloadSw) {
        this.autoloadSw = autoloadSw;
    }

    public int getAutoRefreshSw() {
        return autoRefreshSw;
    }

    public void setAutoRefreshSw(int autoRefreshSw) {
        this.autoRefreshSw = autoRefreshSw;
    }

    public int getBannerRefreshMode() {
        return bannerRefreshMode;
    }

    public void setBannerRefreshMode(int bannerRefreshMode) {
        this.bannerRefreshMode = bannerRefreshMode;
    }

    public int getCapsD() {
        return capsD;
    }

    public void setCapsD(int capsD) {
        this.capsD = capsD;
    }

    public int getCapsH() {
        return capsH;
    }

    public void setCapsH(int capsH) {
        this.capsH = capsH;
    }

    public long getPacing() {
        return pacing;
    }

    public void setPacing(long pacing) {
        this.pacing = pacing;
    }

    public int getReqUgType() {
        return reqUgType;
    }

    public void setReqUgType(int reqUgType) {
        this.reqUgType = reqUgType;
    }

    public List<Integer> getAutoloadTimes() {
        return autoloadTimes;
    }

    public void setAutoloadTimes(List<Integer> autoloadTimes) {
        this.autoloadTimes = autoloadTimes;
    }

    public int getAlfRetryNum() {
        return alfRetryNum;
    }

    public void setAlfRetryNum(int alfRetryNum) {
        this.alfRetryNum = alfRetryNum;
    }

    public long getAlPollT() {
        return alPollT;
    }

    public void setAlPollT(long alPollT) {
        this.alPollT = alPollT;
    }

    public long getAlfRetryIvl() {
        return alfRetryIvl;
    }

    public void setAlfRetryIvl(long alfRetryIvl) {
        this.alfRetryIvl = alfRetryIvl;
    }

    public long getLoadCrossT() {
        return loadCrossT;
    }

    public void setLoadCrossT(long loadCrossT) {
        this.loadCrossT = loadCrossT;
    }

    public int getRefreshType() {
        return refreshType;
    }

    public void setRefreshType(int refreshType) {
        this.refreshType = refreshType;
    }

    public long getMaxReqWaitT() {
        return maxReqWaitT;
    }

    public void setMaxReqWaitT(long maxReqWaitT) {
        this.maxReqWaitT = maxReqWaitT;
    }

    /**
     * -1 when parallel_req_num is absent from the top-level object.
     */
    public int getParallelReqNum() {
        return parallelReqNum;
    }

    public void setParallelReqNum(int parallelReqNum) {
        this.parallelReqNum = parallelReqNum;
    }

    public long getReqTimeout() {
        return reqTimeout;
    }

    public void setReqTimeout(long reqTimeout) {
        this.reqTimeout = reqTimeout;
    }

    public String getPlId() {
        return plId;
    }

    public void setPlId(String plId) {
        this.plId = plId;
    }

    public int getDefaultMode() {
        return defaultMode;
    }

    public void setDefaultMode(int defaultMode) {
        this.defaultMode = defaultMode;
    }

    public int getSegId() {
        return segId;
    }

    public void setSegId(int segId) {
        this.segId = segId;
    }

    public int getAbId() {
        return abId;
    }

    public void setAbId(int abId) {
        this.abId = abId;
    }

    public int getAbItemId() {
        return abItemId;
    }

    public void setAbItemId(int abItemId) {
        this.abItemId = abItemId;
    }

    public int getSliceId() {
        return sliceId;
    }

    public void setSliceId(int sliceId) {
        this.sliceId = sliceId;
    }

    public int getSliceItemId() {
        return sliceItemId;
    }

    public void setSliceItemId(int sliceItemId) {
        this.sliceItemId = sliceItemId;
    }

    public int getFormat() {
        return format;
    }

    public void setFormat(int format) {
        this.format = format;
    }

    public String getWfUuid() {
        return wfUuid;
    }

    public void setWfUuid(String wfUuid) {
        this.wfUuid = wfUuid;
    }

    public long getAutoRefreshTime() {
        return autoRefreshTime;
    }

    public void setAutoRefreshTime(long autoRefreshTime) {
        this.autoRefreshTime = autoRefreshTime;
    }

    /**
     * Null when the groups key was absent; an empty list when the array was present but no entry
     * parsed.
     */
    public List<AdUnitConfig> getGroups() {
        return groups;
    }

    public void setGroups(List<AdUnitConfig> groups) {
        this.groups = groups;
    }

    /**
     * True only for a non-null list with at least one entry.
     */
    public boolean hasGroups() {
        return null != groups && groups.size() > 0;
    }

    public int getLscbType() {
        return lscbType;
    }

    public void setLscbType(int lscbType) {
        this.lscbType = lscbType;
    }

    /**
     * Compares against the current LscbTypes.alternateValue, which is 2, so a config parsed with
     * the default type 1 is not alternate.
     */
    public boolean isLscbAlternate() {
        return lscbType == LscbTypes.alternateValue;
    }

    public int getLscbPriceT() {
        return lscbPriceT;
    }

    public void setLscbPriceT(int lscbPriceT) {
        this.lscbPriceT = lscbPriceT;
    }

    public int getLscbCacheType() {
        return lscbCacheType;
    }

    public void setLscbCacheType(int lscbCacheType) {
        this.lscbCacheType = lscbCacheType;
    }

    public JSONObject getMpcConfig() {
        return mpcConfig;
    }

    public void setMpcConfig(JSONObject mpcConfig) {
        this.mpcConfig = mpcConfig;
    }

    public int getWaitPriceSw() {
        return waitPriceSw;
    }

    public void setWaitPriceSw(int waitPriceSw) {
        this.waitPriceSw = waitPriceSw;
    }

    public long getWaitPriceT() {
        return waitPriceT;
    }

    public void setWaitPriceT(long waitPriceT) {
        this.waitPriceT = waitPriceT;
    }

    public int getSendChannelFromSw() {
        return sendChannelFromSw;
    }

    public void setSendChannelFromSw(int sendChannelFromSw) {
        this.sendChannelFromSw = sendChannelFromSw;
    }

    public int getCacheImplType() {
        return cacheImplType;
    }

    public void setCacheImplType(int cacheImplType) {
        this.cacheImplType = cacheImplType;
    }

    public int getEstImpNum() {
        return estImpNum;
    }

    public void setEstImpNum(int estImpNum) {
        this.estImpNum = estImpNum;
    }

    public long getImpTimeout() {
        return impTimeout;
    }

    public void setImpTimeout(long impTimeout) {
        this.impTimeout = impTimeout;
    }

    public long getAmBpTimeout() {
        return amBpTimeout;
    }

    public void setAmBpTimeout(long amBpTimeout) {
        this.amBpTimeout = amBpTimeout;
    }

    public int getCacheNum() {
        return cacheNum;
    }

    public void setCacheNum(int cacheNum) {
        this.cacheNum = cacheNum;
    }

    /**
     * Only the value 1 counts as on. The parse default of 2, or 0 when pl_st is absent, gives
     * false.
     */
    public boolean isAmBpSw() {
        return amBpSw == 1;
    }

    public void setAmBpSw(int lineItemBpSw) {
        this.amBpSw = lineItemBpSw;
    }

    /**
     * Same rule as isAmBpSw: only 1 is on, so the default 2 reads as off.
     */
    public boolean isBpTkSw() {
        return bpTkSw == 1;
    }

    public void setBpTkSw(int bpTkSw) {
        this.bpTkSw = bpTkSw;
    }

    /**
     * Null when pl_st or anr_dyna_st was absent or the array was empty, so callers need a null
     * check before iterating.
     */
    public List<AnrRangeConfig> getDynaStrategies() {
        return dynaStrategies;
    }

    public void setDynaStrategies(List<AnrRangeConfig> dynaStrategies) {
        this.dynaStrategies = dynaStrategies;
    }

    /**
     * The key names are public static fields that are not final, so code elsewhere can reassign
     * them. The get methods and parseConfig read the current values at each call. parseConfig uses
     * getters for some keys and the fields directly for others, and both give the same value.
     */
    public static class ConfigKeys {
        public static String cacheNumKey = "cache_num";
        public static String parallelReqNumKey = "parallel_req_num";
        public static String reqTimeoutKey = "req_timeout";
        public static String plIdKey = "pl_id";
        public static String segIdKey = "seg_id";
        public static String abIdKey = "ab_id";
        public static String abItemIdKey = "ab_item_id";
        public static String sliceIdKey = "slice_id";
        public static String sliceItemIdKey = "slice_item_id";
        public static String formatKey = "format";
        public static String wfUuidKey = "wf_uuid";
        public static String autoRefreshTimeKey = "auto_refresh_time";
        public static String groupsKey = "groups";
        public static String lscbTypeKey = "lscb_type";
        public static String lscbPriceTKey = "lscb_price_t";
        public static String lscbCacheTypeKey = "lscb_cache_type";
        public static String mpcKey = "m_p_c";
        public static String waitPriceSwKey = "wait_price_sw";
        public static String waitPriceTKey = "wait_price_t";
        public static String sendChannelFromSwKey = "send_channel_from_sw";
        public static String cacheImplTypeKey = "cache_impl_type";
        public static String maxReqWaitTKey = "max_req_wait_t";
        public static String estImpNumKey = "est_imp_num";
        public static String impTimeoutKey = "imp_timeout";

        public static String plStKey = "pl_st";
        public static String mgStKey = "mg_st";
        public static String autoloadTKey = "autoload_t";
        public static String alfRetryNumKey = "alf_retry_num";
        public static String alfRetryIvlKey = "alf_retry_ivl";
        public static String alPollTKey = "al_poll_t";
        public static String loadCrossTKey = "load_cross_t";
        public static String refreshTypeKey = "refresh_type";
        public static String autoRefreshSwKey = "auto_refresh_sw";
        public static String capsDKey = "caps_d";
        public static String capsHKey = "caps_h";
        public static String pacingKey = "pacing";
        public static String reqCapNumKey = "req_cap_num";
        public static String reqCapIntvlKey = "req_cap_intvl";
        public static String reqUgTypeKey = "req_ug_type";
        public static String autoloadSwKey = "autoload_sw";
        public static String loadRtSwKey = "load_rt_sw";
        public static String bannerRefreshModeKey = "banner_refresh_mode";
        public static String amBpSwKey = "am_bp_sw";
        public static String amBpTimeoutKey = "am_bp_timeout";
        public static String bpTkSwKey = "bp_tk_sw";
        public static String anrDynaStKey = "anr_dyna_st";

        public static String getCacheNumKey() {
            return cacheNumKey;
        }

        public static String getParallelReqNumKey() {
            return parallelReqNumKey;
        }

        public static String getReqTimeoutKey() {
            return reqTimeoutKey;
        }

        public static String getPlIdKey() {
            return plIdKey;
        }

        public static String getSegIdKey() {
            return segIdKey;
        }

        public static String getAbIdKey() {
            return abIdKey;
        }

        public static String getAbItemIdKey() {
            return abItemIdKey;
        }

        public static String getSliceIdKey() {
            return sliceIdKey;
        }

        public static String getSliceItemIdKey() {
            return sliceItemIdKey;
        }

        public static String getFormatKey() {
            return formatKey;
        }

        public static String getWfUuidKey() {
            return wfUuidKey;
        }

        public static String getAutoRefreshTimeKey() {
            return autoRefreshTimeKey;
        }

        public static String getGroupsKey() {
            return groupsKey;
        }

        public static String getPlStKey() {
            return plStKey;
        }

        public static String getMgStKey() {
            return mgStKey;
        }

        public static String getMpcKey() {
            return mpcKey;
        }

        public static String getWaitPriceSwKey() {
            return waitPriceSwKey;
        }

        public static String getWaitPriceTKey() {
            return waitPriceTKey;
        }

        public static String getSendChannelFromSwKey() {
            return sendChannelFromSwKey;
        }

        public static String getCacheImplTypeKey() {
            return cacheImplTypeKey;
        }

        public static String getMaxReqWaitTKey() {
            return maxReqWaitTKey;
        }

        public static String getEstImpNumKey() {
            return estImpNumKey;
        }

        public static String getImpTimeoutKey() {
            return impTimeoutKey;
        }

        public static String getAutoloadTKey() {
            return autoloadTKey;
        }

        public static String getAlfRetryNumKey() {
            return alfRetryNumKey;
        }

        public static String getAlfRetryIvlKey() {
            return alfRetryIvlKey;
        }

        public static String getAlPollTKey() {
            return alPollTKey;
        }

        public static String getLoadCrossTKey() {
            return loadCrossTKey;
        }

        public static String getRefreshTypeKey() {
            return refreshTypeKey;
        }

        public static String getLoadRtSwKey() {
            return loadRtSwKey;
        }

        public static String getAutoloadSwKey() {
            return autoloadSwKey;
        }

        public static String getAmBpSwKey() {
            return amBpSwKey;
        }

        public static String getAmBpTimeoutKey() {
            return amBpTimeoutKey;
        }

        public static String getBpTkSwKey() {
            return bpTkSwKey;
        }

        public static String getAnrDynaStKey() {
            return anrDynaStKey;
        }

        public static String getAutoRefreshSwKey() {
            return autoRefreshSwKey;
        }

        public static String getCapsDKey() {
            return capsDKey;
        }

        public static String getCapsHKey() {
            return capsHKey;
        }

        public static String getPacingKey() {
            return pacingKey;
        }

        public static String getReqUgTypeKey() {
            return reqUgTypeKey;
        }

        public static String getBannerRefreshModeKey() {
            return bannerRefreshModeKey;
        }

        public static String getLscbTypeKey() {
            return lscbTypeKey;
        }

        public static String getLscbPriceTKey() {
            return lscbPriceTKey;
        }

        public static String getLscbCacheTypeKey() {
            return lscbCacheTypeKey;
        }
    }

    /**
     * Codes for lscb_type: 1 is the parse default and 2 is the value isLscbAlternate checks for.
     * Both are mutable statics read at each use.
     */
    public static class LscbTypes {
        public static int defaultValue = 1;
        public static int alternateValue = 2;
    }

    /**
     * Codes for lscb_cache_type, with 1 as the parse default used by parseLscbPolicy.
     */
    public static class LscbCacheTypes {
        public static int defaultValue = 1;
        public static int alternateValue = 2;
    }
}
