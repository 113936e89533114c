/*
 * Turns one JSON strategy document into a RemoteConfig by reading each known key with a fixed
 * fallback default and a few nested sections, through static apply helpers that write into the new
 * instance through its setters. fromJsonString parses the text and fromJson runs the helpers in a
 * fixed order: top-level scalars, then the "logger", "adapters", "init_params", "pls" and "app_st"
 * sections. Parsing also pushes the "nw_f_s" rules into the FrequencyControl singleton and the
 * "app_st" section into the NetworkConfig singleton, so reading a config changes process-wide
 * state. A result is returned only when at least one usable init-params entry exists; any other
 * failure yields null rather than an exception. toJson writes back only the init timeout and the
 * three raw sections kept for that purpose, and ConfigKeys holds the JSON key names every reader
 * uses.
 */
package com.velvatra.core.strategy;

import android.text.TextUtils;

import com.velvatra.core.cache.SmartCacheConfig;
import com.velvatra.core.config.AnrCircuitBreaker;
import com.velvatra.core.config.AnrRangeConfig;
import com.velvatra.core.config.ThreadPoolStrategyConfig;
import com.velvatra.core.frequency.FrequencyControl;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.util.CommonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one parsed strategy in public fields that also have getters and setters; the parse helpers
 * fill it through the setters, while toJson reads the raw JSON sections kept in slotRuleArray,
 * adaptersJson and initParamsJson.
 */
public class RemoteConfig extends StrategyCache {

    public static final String TAG = "b";
    /**
     * Set once in the constructor from hashCode() and exposed only through a getter, so it has no
     * setter.
     */
    public String instanceId;
    /**
     * Stays -1 unless applyInitParams keeps exactly one entry whose key parses as an integer.
     */
    public int sortIndex = -1;
    public long updateTime;
    /**
     * Milliseconds; fromJson falls back to 3,600,000 (1 * 60 * 60 * 1000) when "st_vt" is missing.
     */
    public long statsValidity;
    public String statsAddress;
    public long initTimeout;
    public long psidTimeout;
    public long psidInterval;
    public int lastActiveSwitch;
    public int crashSwitch;
    public String crashList;
    public int tkdaDMode;
    public int tkIlrdSwitch;
    public int tkSwitch;
    public int daSwitch;
    public String tkAddress;
    public int tkMaxAmount;
    public long tkInterval;
    public String daAddress;
    public int daMaxAmount;
    public long daInterval;
    public String tcpDomain;
    public int tcpPort;
    public int tcpTkDaType;
    public String tcpRate;
    public String tkHDomain;
    public double exchangeRate;
    public double exchRateU2c;
    /**
     * Raw "pls" array kept as received, so that toJson can write it back unchanged.
     */
    public JSONArray slotRuleArray;
    public long apiHfReqInterval;
    public Map<String, Object> customParams;
    public Map<String, String> daRtKeysFt;
    public Map<String, String> tkNoTFt;
    public Map<String, String> daNotKeysFt;
    public Map<String, String> customFtKeys;
    public Map<String, String> logStringMap;
    public Map<String, Map<String, Object>> initParams;
    public Map<String, StrategyConfig> slotRules;
    /**
     * Raw "adapters" object, written back by toJson; customFtKeys holds the string-map form of the
     * same data.
     */
    public JSONObject adaptersJson;
    /**
     * Raw "init_params" object, written back by toJson; initParams holds the filtered map form.
     */
    public JSONObject initParamsJson;
    public long initDelayTime;
    public List<Integer> ssFilterModes;
    public long tkAmount;
    public long daAmount;
    public long tkDelayMs;
    public long daDelayMs;
    public Map<String, List<Integer>> tkRtTFtLists;
    public Map<String, List<Integer>> daRtKeysFtLists;
    public Map<String, List<Integer>> tkNoTFtLists;
    public Map<String, List<Integer>> daNotKeysFtLists;
    public int anrSwitch;
    public int anrStackSwitch;
    public int anrFreq;
    /**
     * The initializer value 1 differs from the parse default 2 in applyExtraFields: it survives
     * only when "app_st" is absent and that helper returns early.
     */
    public int anrDynaSw = 1;
    /**
     * Like anrDynaSw, this keeps its initializer only when there is no "app_st" object; otherwise
     * the parse default is also 2.
     */
    public int anrDynaCb = 2;
    /**
     * Stays null when "app_st" is missing; when "app_st" is present it is always set, from
     * "anr_dyna_cbt" or from AnrCircuitBreaker.defaults().
     */
    public AnrCircuitBreaker dynaCbtConfig;
    public ThreadPoolStrategyConfig tpcConfig;
    public List<AnrRangeConfig> dynaStConfigs;
    public JSONObject advancedConfig;
    public int sendChannelFromSwitch;
    public boolean enabled;
    public boolean autoSync;
    public String appAbIds;
    public String appSliceIds;
    public TcpConfig tcpCfg;
    public String tConfig;
    public String tPolicyCode;
    public String amBpDomain;
    public String bpPKeyId;
    public String bpPKey;
    public Map<String, SmartCacheConfig> smartCacheConfigs;

    /**
     * Text entry point: a null or empty string gives null before any parsing, and malformed JSON
     * is caught, so callers only ever see a config or null.
     */
    public static RemoteConfig fromJsonString(String jsonString) {
        if (TextUtils.isEmpty(jsonString)) return null;
        try {
            return fromJson(new JSONObject(jsonString));
        } catch (Throwable throwable) {
            // Catches Throwable rather than only JSONException, so errors raised inside fromJson
            // also end here as null.
            return null;
        }
    }

    /**
     * Builds a config in a fixed order and returns null for a null object, for any Throwable
     * thrown along the way, or when no usable init-params entry was found.
     */
    public static RemoteConfig fromJson(JSONObject object) {
        if (object == null) return null;
        RemoteConfig remoteConfig;
        try {
            remoteConfig = new RemoteConfig();
            // The raw object is stored on the StrategyCache base before the two inherited parsers
            // run, so they see the same source.
            remoteConfig.sourceJson = object;
            remoteConfig.parseCachedParams(object);
            remoteConfig.parseNetworkCache(object);
            // Both PSID values fall back to 15000 ms when their keys are missing or cannot be read
            // as numbers.
            remoteConfig.psidTimeout = object.optLong(ConfigKeys.getKeyNPsidTm(), 15000L);
            remoteConfig.psidInterval = object.optLong(ConfigKeys.getKeyPsidHl(), 15000L);
            remoteConfig.lastActiveSwitch = object.optInt(ConfigKeys.getKeyLaSw(), 0);
            remoteConfig.crashSwitch = object.optInt(ConfigKeys.getKeyCrashSw(), 1);
            // The fallback is a JSON array written as text; it is stored as a string and not
            // parsed here.
            remoteConfig.crashList = object.optString(ConfigKeys.getKeyCrashList(), "[\"com.mcsdk\"]");
            // Replaces customParams only when "custom" is present and parses; see applyCustom for
            // the null and failure cases.
            applyCustom(remoteConfig, object);
            // The key is read through the field directly rather than a getter, but it is the same
            // mutable ConfigKeys value.
            remoteConfig.updateTime = object.optLong(ConfigKeys.KEY_UPDATE_TIME, 0);
            remoteConfig.statsValidity = object.optLong(ConfigKeys.getKeyStVt(), 1 * 60 * 60 * 1000L);
            remoteConfig.statsAddress = object.optString(ConfigKeys.getKeyStAddr());
            // Falls back to 5000 when "init_timeout" is missing; this is the only scalar that
            // toJson writes back.
            remoteConfig.initTimeout = object.optLong(ConfigKeys.getKeyInitTimeout(), 5000);
            // A missing or non-object "logger" passes null, so applyMainFields returns at once and
            // every tk/da/tcp field keeps its Java default of 0 or null.
            applyMainFields(remoteConfig, object.optJSONObject(ConfigKeys.getKeyLogger()));
            applyAdapters(remoteConfig, object.optJSONObject(ConfigKeys.KEY_ADAPTERS));
            JSONObject init = object.optJSONObject(ConfigKeys.KEY_INIT_PARAMS);
            applyInitParams(remoteConfig, init);
            JSONArray slots = object.optJSONArray(ConfigKeys.KEY_PLS);
            // A missing "pls" leaves slotRules null, and getSlotRuleByKey then returns null for
            // every key.
            applySlotRules(remoteConfig, slots);
            JSONObject appSt = object.optJSONObject(ConfigKeys.getKeyAppSt());
            // The same "app_st" object feeds the ssFilter, logging, key, ANR, thread-pool and
            // smart-cache fields.
            applyExtraFields(remoteConfig, appSt);

            JSONObject nwFs = object.optJSONObject(ConfigKeys.getKeyNwFS());
            // Only a present "nw_f_s" object updates the shared FrequencyControl rules; this runs
            // before the init-params check, so a config rejected at the end has still applied
            // them.
            if (nwFs != null) {
                FrequencyControl.getInstance(SdkManager.getInstance().getContext()).updateRules(nwFs);
            }
            // Reads "app_st" a second time and passes it to the NetworkConfig singleton even when
            // it is null; like the frequency rules, this happens whatever the final result is.
            NetworkConfig.getInstance().parseConfig(object.optJSONObject(ConfigKeys.getKeyAppSt()));

            remoteConfig.appAbIds = object.optString(ConfigKeys.KEY_APP_AB_IDS);
            remoteConfig.appSliceIds = object.optString(ConfigKeys.KEY_APP_SLICE_IDS);
            // optDouble also returns the fallback 1.0 when the value is present but cannot be read
            // as a number.
            remoteConfig.exchangeRate = object.optDouble(ConfigKeys.KEY_EXCHANGE_RATE, 1.0);
            // Falls back to 6.3757 when "exch_rate_u2c" is missing or not numeric.
            remoteConfig.exchRateU2c = object.optDouble(ConfigKeys.KEY_EXCH_RATE_U2C, 6.3757);
            // Falls back to 1,800,000 ms (30 * 60 * 1000) when the key is missing.
            remoteConfig.apiHfReqInterval = object.optLong(ConfigKeys.getKeyApiHfReqInt(), 30 * 60 * 1000L);
            remoteConfig.advancedConfig = object.optJSONObject(ConfigKeys.getKeyMAC());
            remoteConfig.sendChannelFromSwitch = object.optInt(ConfigKeys.getKeySendChannelFromSw(), 1);
            // Passes the "tcp_cfg" object, or null when it is absent, to TcpConfig.fromJson; the
            // result is stored as returned.
            remoteConfig.tcpCfg = TcpConfig.fromJson(object.optJSONObject(ConfigKeys.getKeyTcpCfg()));
            remoteConfig.anrSwitch = object.optInt(ConfigKeys.getKeyAnrSw(), 2);
            remoteConfig.anrStackSwitch = object.optInt(ConfigKeys.getKeyAnrStackSw(), 2);
            // -1 is the fallback when "anr_freq" is missing, while both ANR switches fall back to
            // 2.
            remoteConfig.anrFreq = object.optInt(ConfigKeys.getKeyAnrFreq(), -1);

            // A config without any init params is treated as invalid
            if (remoteConfig.initParams == null) return null;
            // An empty map means "init_params" was present but every entry was skipped as
            // non-object or empty.
            if (remoteConfig.initParams.isEmpty()) return null;
        } catch (Throwable e) {
            // Any failure in the steps above discards the partly filled instance, but it cannot
            // undo global updates that already ran.
            return null;
        }
        return remoteConfig;
    }

    /**
     * Reads the nested "tkda_d_new" object from the "logger" section; when that object is absent,
     * nothing is set and the amount, delay and list fields keep 0 or null.
     */
    public static void applyTkFields(RemoteConfig remoteConfig, JSONObject bpPjson) {
        try {
            JSONObject tkdaDNew = bpPjson.optJSONObject(ConfigKeys.getKeyTkdaDNew());
            if (tkdaDNew != null) {
                // Both amounts fall back to 50 and both delays to 10000 when their keys are
                // missing inside "tkda_d_new".
                remoteConfig.setTkAmount(tkdaDNew.optLong(ConfigKeys.getKeyTkAmount(), 50L));
                remoteConfig.setDaAmount(tkdaDNew.optLong(ConfigKeys.getKeyDaAmount(), 50L));
                // The delay reuses the "tk_interval" and "da_interval" key names, but reads them
                // from the nested object and not from the logger level used by tkInterval and
                // daInterval.
                remoteConfig.setTkDelayMs(tkdaDNew.optLong(ConfigKeys.getKeyTkInterval(), 10000L));
                remoteConfig.setDaDelayMs(tkdaDNew.optLong(ConfigKeys.getKeyDaInterval(), 10000L));
                // Each of the four list maps is set to a non-null map, empty when its key is
                // missing, because parseStringListMap never returns null.
                remoteConfig.setTkNoTFtLists(parseStringListMap(tkdaDNew, ConfigKeys.getKeyTkNoTFt()));
                remoteConfig.setDaNotKeysFtLists(parseStringListMap(tkdaDNew, ConfigKeys.getKeyDaNotKeysFt()));
                remoteConfig.setTkRtTFtLists(parseStringListMap(tkdaDNew, ConfigKeys.getKeyTkRtTFt()));
                remoteConfig.setDaRtKeysFtLists(parseStringListMap(tkdaDNew, ConfigKeys.getKeyDaRtKeysFt()));
            }
        } catch (Throwable throwable) {
        }
    }

    /**
     * Converts an object of integer arrays into a map and always returns a map, never null; for
     * example {"a":[1,2],"b":"x"} gives {a=[1, 2]}, because "b" is not an array.
     */
    public static Map<String, List<Integer>> parseStringListMap(JSONObject parent, String key) {
        if (parent == null) return new HashMap<>();
        JSONObject obj = null;
        if (parent.has(key)) {
            try {
                // getJSONObject throws when the value is not an object; the exception is
                // swallowed, obj stays null and the result is an empty map.
                obj = parent.getJSONObject(key);
            } catch (JSONException e) {
            }
        }
        Map<String, List<Integer>> result = new HashMap<>();
        if (obj == null) return result;
        for (Iterator<?> it = obj.keys(); it.hasNext(); ) {
            String keyName = (String) it.next();
            try {
                // A failure on any key, whether the value is not an array or an element is not an
                // int, drops that whole key, not just the bad element.
                JSONArray arr = obj.getJSONArray(keyName);
                List<Integer> list = new ArrayList<>();
                for (int i = 0; i < arr.length(); i++) {
                    list.add(arr.getInt(i));
                }
                result.put(keyName, list);
            } catch (Throwable throwable) {
            }
        }
        return result;
    }

    /**
     * Fills customParams from "custom", which may be a nested object or a string holding JSON
     * text.
     */
    public static void applyCustom(RemoteConfig remoteConfig, JSONObject object) {
        // isNull is true both when "custom" is missing and when it is JSON null; in both cases
        // customParams is cleared to null.
        if (object.isNull("custom")) {
            remoteConfig.setCustomParams((Map<String, Object>) null);
            return;
        } else {
            try {
                // optString turns a nested object into its text, so both accepted forms go through
                // the same new JSONObject parse.
                JSONObject customJson = new JSONObject(object.optString("custom"));
                Map<String, Object> custom = new HashMap<>();
                for (Iterator<?> iterator = customJson.keys(); iterator.hasNext(); ) {
                    String key = (String) iterator.next();
                    // Values are stored as org.json returns them from opt, so nested objects and
                    // arrays stay JSONObject or JSONArray.
                    custom.put(key, customJson.opt(key));
                }
                // Reached only on success; when the parse fails, the catch leaves customParams
                // unchanged, which on a fresh instance means null.
                remoteConfig.setCustomParams(custom);
            } catch (Throwable throwable) {
            }
        }
    }

    /**
     * Reads the "logger" section; the switches, max amounts and mode fall back to 1, while the
     * intervals, port and type fall back to 0 and the strings to "" when missing.
     */
    public static void applyMainFields(RemoteConfig remoteConfig, JSONObject tk) {
        if (remoteConfig == null || tk == null) return;
        remoteConfig.setTkIlrdSwitch(tk.optInt(ConfigKeys.getKeyTkIlrdSw(), 1));
        remoteConfig.setTkSwitch(tk.optInt(ConfigKeys.getKeyTkSw(), 1));

        remoteConfig.setDaSwitch(tk.optInt(ConfigKeys.getKeyDaSw(), 1));

        remoteConfig.setTkAddress(tk.optString(ConfigKeys.getKeyTkAddress()));
        remoteConfig.setTkMaxAmount(tk.optInt(ConfigKeys.getKeyTkMaxAmount(), 1));

        // No explicit fallback here, so a missing "tk_interval" gives 0; the same holds for
        // "da_interval" below.
        remoteConfig.setTkInterval(tk.optLong(ConfigKeys.getKeyTkInterval()));

        remoteConfig.setDaAddress(tk.optString(ConfigKeys.getKeyDaAddress()));
        remoteConfig.setDaMaxAmount(tk.optInt(ConfigKeys.getKeyDaMaxAmount(), 1));

        remoteConfig.setDaInterval(tk.optLong(ConfigKeys.getKeyDaInterval()));

        remoteConfig.setTkHDomain(tk.optString(ConfigKeys.getKeyTkHDomain()));

        remoteConfig.setTkdaDMode(tk.optInt(ConfigKeys.getKeyTkdaDMode(), 1));

        // The nested "tkda_d_new" values are read here, between the scalar fields and the three
        // filter maps.
        applyTkFields(remoteConfig, tk);

        try {
            // This map has no isNull guard like the next two: a missing key yields "" from
            // optString, the parse throws, and the catch sets null, which is the same outcome as
            // the guarded branches.
            JSONObject o = new JSONObject(tk.optString(ConfigKeys.getKeyDaRtKeysFt()));
            Iterator<String> iterator = o.keys();
            Map<String, String> keysFt = new HashMap<>();
            while (iterator.hasNext()) {
                String k = iterator.next();
                // optString turns every value to text, so numbers, booleans and nested objects are
                // stored as their string forms.
                keysFt.put(k, o.optString(k));
            }
            remoteConfig.setDaRtKeysFt(keysFt);
        } catch (Throwable e) {
            remoteConfig.setDaRtKeysFt((Map<String, String>) null);
        }

        // Here a missing or JSON-null key goes straight to null without a parse attempt.
        if (tk.isNull(ConfigKeys.getKeyDaNotKeysFt())) {
            remoteConfig.setDaNotKeysFt((Map<String, String>) null);
        } else {
            try {
                JSONObject o = new JSONObject(tk.optString(ConfigKeys.getKeyDaNotKeysFt()));
                Iterator<String> iterator = o.keys();
                Map<String, String> keysFt = new HashMap<>();
                while (iterator.hasNext()) {
                    String k = iterator.next();
                    keysFt.put(k, o.optString(k));
                }
                remoteConfig.setDaNotKeysFt(keysFt);
            } catch (Throwable e) {
                remoteConfig.setDaNotKeysFt((Map<String, String>) null);
            }
        }
        // Same pattern for "tk_no_t_ft": null when missing or unparseable, otherwise a
        // string-to-string map.
        if (tk.isNull(ConfigKeys.getKeyTkNoTFt())) {
            remoteConfig.setTkNoTFt((Map<String, String>) null);
        } else {
            try {
                JSONObject o = new JSONObject(tk.optString(ConfigKeys.getKeyTkNoTFt()));
                Iterator<String> iterator = o.keys();
                Map<String, String> tNoRt = new HashMap<>();
                while (iterator.hasNext()) {
                    String k = iterator.next();
                    tNoRt.put(k, o.optString(k));
                }
                remoteConfig.setTkNoTFt(tNoRt);
            } catch (Throwable e) {
                remoteConfig.setTkNoTFt((Map<String, String>) null);
            }
        }

        remoteConfig.setTcpDomain(tk.optString(ConfigKeys.getKeyTcpDomain()));
        // optInt without a fallback gives 0 for a missing port or type; the domain and rate fall
        // back to "".
        remoteConfig.setTcpPort(tk.optInt(ConfigKeys.getKeyTcpPort()));
        remoteConfig.setTcpTkDaType(tk.optInt(ConfigKeys.getKeyTcpTkDaType()));
        remoteConfig.setTcpRate(tk.optString(ConfigKeys.getKeyTcpRate()));
    }

    /**
     * Keeps the raw object for toJson and also stores its string-map conversion from CommonUtils
     * as customFtKeys.
     */
    public static void applyAdapters(RemoteConfig remoteConfig, JSONObject adapters) {
        if (remoteConfig == null || adapters == null) return;
        remoteConfig.adaptersJson = adapters;
        remoteConfig.setCustomFtKeys(CommonUtils.jsonToStringMap(adapters));
    }

    /**
     * Keeps the raw object for toJson, then builds a map of non-empty object entries; fromJson
     * rejects the config when this map ends up empty.
     */
    public static void applyInitParams(RemoteConfig remoteConfig, JSONObject init) {
        if (remoteConfig == null || init == null) return;
        remoteConfig.initParamsJson = init;
        Map<String, Map<String, Object>> initParams = new HashMap<>();
        // Local tracker of the last integer key seen among kept entries; it is used only when
        // exactly one entry survives.
        int sortIndex = -1;
        Iterator<?> iterator = init.keys();
        while (iterator.hasNext()) {
            String key = (String) iterator.next();
            JSONObject jsonObject = init.optJSONObject(key);
            // Entries whose value is not a JSON object are skipped and do not count toward the map
            // size.
            if (jsonObject == null) continue;
            Map<String, Object> itemInitParams = CommonUtils.jsonToMap(jsonObject);
            if (itemInitParams == null) continue;
            // An object that converts to null or to an empty map is skipped in the same way.
            if (itemInitParams.isEmpty()) continue;
            try {
                // A non-numeric key prints a stack trace but is still kept; only sortIndex is
                // affected.
                sortIndex = Integer.parseInt(key);
            } catch (Throwable ignored) {
                ignored.printStackTrace();
            }
            initParams.put(key, itemInitParams);
        }
        // With exactly one entry, its numeric key becomes the sort index
        if (initParams.size() == 1) {
            // With {"7":{...}} this sets 7; with a single non-numeric key it sets -1, and with two
            // or more entries the field keeps its initial -1.
            remoteConfig.setSortIndex(sortIndex);
        }
        // Set even when empty, so that the emptiness check in fromJson can reject the config.
        remoteConfig.setInitParams(initParams);
    }

    /**
     * Parses each "pls" element through StrategyConfig.parseConfig and indexes the results by
     * their placement id.
     */
    public static void applySlotRules(RemoteConfig remoteConfig, JSONArray pls) {
        if (remoteConfig == null || pls == null) return;
        remoteConfig.slotRuleArray = pls;
        Map<String, StrategyConfig> slotRules = new HashMap<>();
        for (int i = 0, len = pls.length(); i < len; i++) {
            // optJSONObject gives null for an element that is not an object; such elements and any
            // others that parseConfig returns null for are skipped.
            StrategyConfig strategyConfig = StrategyConfig.parseConfig(pls.optJSONObject(i));
            if (strategyConfig == null) continue;
            // When two rules share a placement id, the later one in the array replaces the earlier
            // one.
            slotRules.put(strategyConfig.getPlId(), strategyConfig);
        }
        remoteConfig.setSlotRules(slotRules);
    }

    /**
     * Applies the "app_st" section; when it is null, every field set here keeps its initializer,
     * so anrDynaSw stays 1 and dynaCbtConfig stays null.
     */
    public static void applyExtraFields(RemoteConfig remoteConfig, JSONObject bpPjson) {
        if (remoteConfig == null || bpPjson == null) return;
        JSONArray ssFilterMJson = bpPjson.optJSONArray(ConfigKeys.getKeySsFilterM());
        // ssFilterModes is replaced only by a non-empty array; a missing or empty one leaves it
        // null.
        if (ssFilterMJson != null && ssFilterMJson.length() > 0) {
            List<Integer> modes = new ArrayList<>();
            for (int i = 0, size = ssFilterMJson.length(); i < size; i++) {
                // optInt gives 0 for an element that is not numeric, so such an element adds a 0
                // mode rather than being skipped.
                int mode = ssFilterMJson.optInt(i);
                modes.add(mode);
            }
            remoteConfig.setSsFilterModes(modes);
        }
        // 0 means no init delay when "init_delay_t" is missing.
        remoteConfig.setInitDelayTime(bpPjson.optLong(ConfigKeys.getKeyInitDelayT(), 0L));
        try {
            String global = bpPjson.optString(ConfigKeys.getKeyNL());
            // "n_l" must hold JSON object text; when it is missing or malformed, the parse throws,
            // the stack trace is printed and logStringMap stays as it was.
            remoteConfig.setLogStringMap(CommonUtils.jsonToStringMap(new JSONObject(global)));
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
        // The five string fields fall back to "" when missing; getRegion returns the same
        // amBpDomain value.
        remoteConfig.setTConfig(bpPjson.optString(ConfigKeys.getKeyTC()));
        remoteConfig.setAmBpDomain(bpPjson.optString(ConfigKeys.getKeyAmBpDomain()));
        remoteConfig.setTPolicyCode(bpPjson.optString(ConfigKeys.getKeyTPC()));
        remoteConfig.setBpPKey(bpPjson.optString(ConfigKeys.getKeyBpPK()));
        remoteConfig.setBpPKeyId(bpPjson.optString(ConfigKeys.getKeyBpPKId()));
        // Inside "app_st", both ANR dynamic values fall back to 2, which differs from the
        // anrDynaSw initializer of 1.
        remoteConfig.setAnrDynaSw(bpPjson.optInt(ConfigKeys.getKeyAnrDynaSw(), 2));
        remoteConfig.setAnrDynaCb(bpPjson.optInt(ConfigKeys.getKeyAnrDynaCb(), 2));
        JSONObject cbtObj = bpPjson.optJSONObject(ConfigKeys.getKeyAnrDynaCbt());
        // A present "anr_dyna_cbt" object is parsed; otherwise the breaker falls back to
        // AnrCircuitBreaker.defaults() instead of null.
        if (cbtObj != null) {
            remoteConfig.setDynaCbtConfig(AnrCircuitBreaker.fromJson(cbtObj));
        } else {
            remoteConfig.setDynaCbtConfig(AnrCircuitBreaker.defaults());
        }
        JSONObject tpcObj = bpPjson.optJSONObject(ConfigKeys.getKeyTpc());
        // Unlike the breaker, tpcConfig stays null when "tpc" is missing, with no default applied.
        if (tpcObj != null) {
            remoteConfig.setTpcConfig(ThreadPoolStrategyConfig.fromJson(tpcObj));
        }
        // This key is written as a literal, not through ConfigKeys, so reassigning a ConfigKeys
        // value does not affect it.
        JSONObject smartCacheObj = bpPjson.optJSONObject("smart_cache_cfg");
        if (smartCacheObj != null) {
            remoteConfig.setSmartCacheConfigs(SmartCacheConfig.parseAll(smartCacheObj));
        }
        JSONArray dynaStArr = bpPjson.optJSONArray(ConfigKeys.getKeyAnrDynaSt());
        // An array where every element is skipped still sets an empty list, which differs from a
        // missing array, which leaves the field null.
        if (dynaStArr != null && dynaStArr.length() > 0) {
            List<AnrRangeConfig> ranges = new ArrayList<>();
            for (int i = 0; i < dynaStArr.length(); i++) {
                JSONObject item = dynaStArr.optJSONObject(i);
                if (item == null) continue;
                AnrRangeConfig config = AnrRangeConfig.fromJson(item);
                // Elements that are not objects, or that AnrRangeConfig.fromJson returns null for,
                // are dropped silently.
                if (config != null) ranges.add(config);
            }
            remoteConfig.setDynaStConfigs(ranges);
        }
    }

    public Map<String, List<Integer>> getTkRtTFtLists() {
        return tkRtTFtLists;
    }

    public void setTkRtTFtLists(Map<String, List<Integer>> tkRtTFtLists) {
        this.tkRtTFtLists = tkRtTFtLists;
    }

    public Map<String, List<Integer>> getDaRtKeysFtLists() {
        return daRtKeysFtLists;
    }

    public void setDaRtKeysFtLists(Map<String, List<Integer>> daRtKeysFtLists) {
        this.daRtKeysFtLists = daRtKeysFtLists;
    }

    public Map<String, List<Integer>> getTkNoTFtLists() {
        return tkNoTFtLists;
    }

    public void setTkNoTFtLists(Map<String, List<Integer>> tkNoTFtLists) {
        this.tkNoTFtLists = tkNoTFtLists;
    }

    public Map<String, List<Integer>> getDaNotKeysFtLists() {
        return daNotKeysFtLists;
    }

    public void setDaNotKeysFtLists(Map<String, List<Integer>> daNotKeysFtLists) {
        this.daNotKeysFtLists = daNotKeysFtLists;
    }

    public long getTkAmount() {
        return tkAmount;
    }

    public void setTkAmount(long tkAmount) {
        this.tkAmount = tkAmount;
    }

    public long getTkDelayMs() {
        return tkDelayMs;
    }

    public void setTkDelayMs(long tkDelayMs) {
        this.tkDelayMs = tkDelayMs;
    }

    public long getDaAmount() {
        return daAmount;
    }

    public void setDaAmount(long daAmount) {
        this.daAmount = daAmount;
    }

    public long getDaDelayMs() {
        return daDelayMs;
    }

    public void setDaDelayMs(long daDelayMs) {
        this.daDelayMs = daDelayMs;
    }

    public int getTkdaDMode() {
        return tkdaDMode;
    }

    public void setTkdaDMode(int tkdaDMode) {
        this.tkdaDMode = tkdaDMode;
    }

    public int getAnrSwitch() {
        return anrSwitch;
    }

    public void setAnrSwitch(int anrSwitch) {
        this.anrSwitch = anrSwitch;
    }

    public int getAnrStackSwitch() {
        return anrStackSwitch;
    }

    public void setAnrStackSwitch(int anrStackSwitch) {
        this.anrStackSwitch = anrStackSwitch;
    }

    public int getAnrFreq() {
        return anrFreq;
    }

    public void setAnrFreq(int anrFreq) {
        this.anrFreq = anrFreq;
    }

    public int getAnrDynaSw() {
        return anrDynaSw;
    }

    public void setAnrDynaSw(int anrDynaSw) {
        this.anrDynaSw = anrDynaSw;
    }

    public int getAnrDynaCb() {
        return anrDynaCb;
    }

    public void setAnrDynaCb(int anrDynaCb) {
        this.anrDynaCb = anrDynaCb;
    }

    public AnrCircuitBreaker getDynaCbtConfig() {
        return dynaCbtConfig;
    }

    public void setDynaCbtConfig(AnrCircuitBreaker dynaCbtConfig) {
        this.dynaCbtConfig = dynaCbtConfig;
    }

    public ThreadPoolStrategyConfig getTpcConfig() {
        return tpcConfig;
    }

    public void setTpcConfig(ThreadPoolStrategyConfig tpcConfig) {
        this.tpcConfig = tpcConfig;
    }

    public List<AnrRangeConfig> getDynaStConfigs() {
        return dynaStConfigs;
    }

    public void setDynaStConfigs(List<AnrRangeConfig> dynaStConfigs) {
        this.dynaStConfigs = dynaStConfigs;
    }

    public Map<String, SmartCacheConfig> getSmartCacheConfigs() {
        return smartCacheConfigs;
    }

    public void setSmartCacheConfigs(Map<String, SmartCacheConfig> smartCacheConfigs) {
        this.smartCacheConfigs = smartCacheConfigs;
    }

    public String getTkHDomain() {
        return tkHDomain;
    }

    public void setTkHDomain(String tkHDomain) {
        this.tkHDomain = tkHDomain;
    }

    public List<Integer> getSsFilterModes() {
        return ssFilterModes;
    }

    public void setSsFilterModes(List<Integer> ssFilterModes) {
        this.ssFilterModes = ssFilterModes;
    }

    public long getInitDelayTime() {
        return initDelayTime;
    }

    public void setInitDelayTime(long initDelayTime) {
        this.initDelayTime = initDelayTime;
    }

    public String getInstanceId() {
        return instanceId;
    }

    public int getSortIndex() {
        return sortIndex;
    }

    public void setSortIndex(int sortIndex) {
        this.sortIndex = sortIndex;
    }

    public long getStatsValidity() {
        return statsValidity;
    }

    public void setStatsValidity(long statsValidity) {
        this.statsValidity = statsValidity;
    }

    public String getStatsAddress() {
        return statsAddress;
    }

    public void setStatsAddress(String statsAddress) {
        this.statsAddress = statsAddress;
    }

    public long getInitTimeout() {
        return initTimeout;
    }

    public void setInitTimeout(long initTimeout) {
        this.initTimeout = initTimeout;
    }

    public long getPsidTimeout() {
        return psidTimeout;
    }

    public void setPsidTimeout(long psidTimeout) {
        this.psidTimeout = psidTimeout;
    }

    public long getPsidInterval() {
        return psidInterval;
    }

    public void setPsidInterval(long psidInterval) {
        this.psidInterval = psidInterval;
    }

    public int getLastActiveSwitch() {
        return lastActiveSwitch;
    }

    public void setLastActiveSwitch(int lastActiveSwitch) {
        this.lastActiveSwitch = lastActiveSwitch;
    }

    public Map<String, Object> getCustomParams() {
        return customParams;
    }

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    public long getUpdateTime() {
        return updateTime;
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public int getCrashSwitch() {
        return crashSwitch;
    }

    public void setCrashSwitch(int crashSwitch) {
        this.crashSwitch = crashSwitch;
    }

    public String getCrashList() {
        return crashList;
    }

    public void setCrashList(String crashList) {
        this.crashList = crashList;
    }

    public int getTkIlrdSwitch() {
        return tkIlrdSwitch;
    }

    public void setTkIlrdSwitch(int tkIlrdSwitch) {
        this.tkIlrdSwitch = tkIlrdSwitch;
    }

    public int getTkSwitch() {
        return tkSwitch;
    }

    public void setTkSwitch(int tkSwitch) {
        this.tkSwitch = tkSwitch;
    }

    public int getDaSwitch() {
        return daSwitch;
    }

    public void setDaSwitch(int daSwitch) {
        this.daSwitch = daSwitch;
    }

    public int getTcpTkDaType() {
        return tcpTkDaType;
    }

    public void setTcpTkDaType(int tcpTkDaType) {
        this.tcpTkDaType = tcpTkDaType;
    }

    public String getTcpDomain() {
        return tcpDomain;
    }

    public void setTcpDomain(String tcpDomain) {
        this.tcpDomain = tcpDomain;
    }

    public int getTcpPort() {
        return tcpPort;
    }

    public void setTcpPort(int tcpPort) {
        this.tcpPort = tcpPort;
    }

    public TcpConfig getTcpCfg() {
        return tcpCfg;
    }

    public void setTcpCfg(TcpConfig tcpCfg) {
        this.tcpCfg = tcpCfg;
    }

    public String getTcpRate() {
        return tcpRate;
    }

    public void setTcpRate(String tcpRate) {
        this.tcpRate = tcpRate;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getTkAddress() {
        return tkAddress;
    }

    public void setTkAddress(String tkAddress) {
        this.tkAddress = tkAddress;
    }

    public int getTkMaxAmount() {
        return tkMaxAmount;
    }

    public void setTkMaxAmount(int tkMaxAmount) {
        this.tkMaxAmount = tkMaxAmount;
    }

    public long getTkInterval() {
        return tkInterval;
    }

    public void setTkInterval(long tkInterval) {
        this.tkInterval = tkInterval;
    }

    public String getDaAddress() {
        return daAddress;
    }

    public void setDaAddress(String daAddress) {
        this.daAddress = daAddress;
    }

    public int getDaMaxAmount() {
        return daMaxAmount;
    }

    public void setDaMaxAmount(int daMaxAmount) {
        this.daMaxAmount = daMaxAmount;
    }

    public long getDaInterval() {
        return daInterval;
    }

    public void setDaInterval(long daInterval) {
        this.daInterval = daInterval;
    }

    public Map<String, String> getDaRtKeysFt() {
        return daRtKeysFt;
    }

    public void setDaRtKeysFt(Map<String, String> daRtKeysFt) {
        this.daRtKeysFt = daRtKeysFt;
    }

    public Map<String, String> getTkNoTFt() {
        return tkNoTFt;
    }

    public void setTkNoTFt(Map<String, String> tkNoTFt) {
        this.tkNoTFt = tkNoTFt;
    }

    public Map<String, String> getDaNotKeysFt() {
        return daNotKeysFt;
    }

    public void setDaNotKeysFt(Map<String, String> daNotKeysFt) {
        this.daNotKeysFt = daNotKeysFt;
    }

    /**
     * Always returns false; no field is consulted.
     */
    public boolean isExtraDisabled() {
        return false;
    }

    public Map<String, String> getCustomFtKeys() {
        return customFtKeys;
    }

    public void setCustomFtKeys(Map<String, String> customFtKeys) {
        this.customFtKeys = customFtKeys;
    }

    public Map<String, Map<String, Object>> getInitParams() {
        return initParams;
    }

    public void setInitParams(Map<String, Map<String, Object>> initParams) {
        this.initParams = initParams;
    }

    public Map<String, StrategyConfig> getSlotRules() {
        return slotRules;
    }

    public void setSlotRules(Map<String, StrategyConfig> slotRules) {
        this.slotRules = slotRules;
    }

    public String getAppAbIds() {
        return appAbIds;
    }

    public void setAppAbIds(String appAbIds) {
        this.appAbIds = appAbIds;
    }

    public String getAppSliceIds() {
        return appSliceIds;
    }

    public void setAppSliceIds(String appSliceIds) {
        this.appSliceIds = appSliceIds;
    }

    public double getExchRateU2c() {
        return exchRateU2c;
    }

    public void setExchRateU2c(double exchRateU2c) {
        this.exchRateU2c = exchRateU2c;
    }

    public double getExchangeRate() {
        return exchangeRate;
    }

    public void setExchangeRate(double exchangeRate) {
        this.exchangeRate = exchangeRate;
    }

    /**
     * Returns null for a null key, for a missing rule, or when slotRules was never set because
     * "pls" was absent.
     */
    public StrategyConfig getSlotRuleByKey(String key) {
        if (key == null) return null;
        if (slotRules != null) {
            StrategyConfig strategyConfig = slotRules.get(key);
            if (strategyConfig != null) return strategyConfig;
        }
        return null;
    }

    public long getApiHfReqInterval() {
        return apiHfReqInterval;
    }

    public void setApiHfReqInterval(long apiHfReqInterval) {
        this.apiHfReqInterval = apiHfReqInterval;
    }

    public JSONObject getAdvancedConfig() {
        return advancedConfig;
    }

    public void setAdvancedConfig(JSONObject advancedConfig) {
        this.advancedConfig = advancedConfig;
    }

    public int getSendChannelFromSwitch() {
        return sendChannelFromSwitch;
    }

    public void setSendChannelFromSwitch(int sendChannelFromSwitch) {
        this.sendChannelFromSwitch = sendChannelFromSwitch;
    }

    public boolean isAutoSync() {
        return autoSync;
    }

    public Map<String, String> getLogStringMap() {
        return logStringMap;
    }

    public void setLogStringMap(Map logStringMap) {
        this.logStringMap = logStringMap;
    }

    public String getTConfig() {
        return tConfig;
    }

    public void setTConfig(String TConfig) {
        this.tConfig = TConfig;
    }

    public String getTPolicyCode() {
        return tPolicyCode;
    }

    public void setTPolicyCode(String TPolicyCode) {
        this.tPolicyCode = TPolicyCode;
    }

    public String getAmBpDomain() {
        return amBpDomain;
    }

    public void setAmBpDomain(String amBpDomain) {
        this.amBpDomain = amBpDomain;
    }

    /**
     * The domain handed to the plugin as "u_d" (AnrUrlHelper.getRegion): app_st "am_bp_domain".
     */
    public String getRegion() {
        return amBpDomain;
    }

    /**
     * The strategy carries no event filter table: filtering is off (mode 0) and both maps are null.
     */
    public int getEventFilterMode() {
        return 0;
    }

    public Map<String, String> getAllowedEventMap() {
        return null;
    }

    public Map<String, String> getCustomEventMap() {
        return null;
    }

    /**
     * The strategy carries no ANR monitor setting and no upload-timing switch (read only by 002
     * track.TrackManager, which is not started): none is applied and the timed ANR upload is kept.
     */
    public com.velvatra.core.anr.AnrMonitorConfig getEventSetting() {
        return null;
    }

    /**
     * Always false, so crash uploads are never skipped on account of this config.
     */
    public boolean skipCrashUpload() {
        return false;
    }

    public String getBpPKeyId() {
        return bpPKeyId;
    }

    public void setBpPKeyId(String bpPKeyId) {
        this.bpPKeyId = bpPKeyId;
    }

    public String getBpPKey() {
        return bpPKey;
    }

    public void setBpPKey(String bpPKey) {
        this.bpPKey = bpPKey;
    }

    /**
     * Serializes only four values: the init timeout and the raw "adapters", "init_params" and
     * "pls" sections. Passing the result back to fromJson therefore gives the fields read directly
     * there their defaults again.
     */
    public JSONObject toJson() {
        try {
            JSONObject object = new JSONObject();
            object.put(ConfigKeys.getKeyInitTimeout(), initTimeout);
            // JSONObject.put with a null value removes the key, so a section that was absent at
            // parse time is left out of the output.
            object.put(ConfigKeys.KEY_ADAPTERS, adaptersJson);
            object.put(ConfigKeys.KEY_INIT_PARAMS, initParamsJson);
            object.put(ConfigKeys.KEY_PLS, slotRuleArray);
            return object;
        } catch (Exception e) {
            // Any exception from building the object is returned as null instead of being thrown.
            return null;
        }
    }

    public RemoteConfig() {
        // instanceId is taken from this object's hashCode(), as a decimal string.
        instanceId = String.valueOf(hashCode());
    }

    /**
     * Central list of JSON key names: each getter returns a public static field that is not final,
     * so assigning one changes the key every parser reads from then on.
     */
    public static class ConfigKeys {
        public static String getKeyNPsidTm() {
            return KEY_N_PSID_TM;
        }

        public static String getKeyPsidHl() {
            return KEY_PSID_HL;
        }

        public static String getKeyLaSw() {
            return KEY_LA_SW;
        }

        public static String getKeyCrashSw() {
            return KEY_CRASH_SW;
        }

        public static String getKeyCrashList() {
            return KEY_CRASH_LIST;
        }

        public static String getKeyStVt() {
            return KEY_ST_VT;
        }

        public static String getKeyStAddr() {
            return KEY_ST_ADDR;
        }

        public static String getKeyInitTimeout() {
            return KEY_INIT_TIMEOUT;
        }

        public static String getKeyLogger() {
            return KEY_LOGGER;
        }

        public static String getKeyTkIlrdSw() {
            return KEY_TK_ILRD_SW;
        }

        public static String getKeyTkSw() {
            return KEY_TK_SW;
        }

        public static String getKeyDaSw() {
            return KEY_DA_SW;
        }

        public static String getKeyTkAddress() {
            return KEY_TK_ADDRESS;
        }

        public static String getKeyTkMaxAmount() {
            return KEY_TK_MAX_AMOUNT;
        }

        public static String getKeyTkInterval() {
            return KEY_TK_INTERVAL;
        }

        public static String getKeyDaAddress() {
            return KEY_DA_ADDRESS;
        }

        public static String getKeyDaMaxAmount() {
            return KEY_DA_MAX_AMOUNT;
        }

        public static String getKeyDaInterval() {
            return KEY_DA_INTERVAL;
        }

        public static String getKeyDaRtKeysFt() {
            return KEY_DA_RT_KEYS_FT;
        }

        public static String getKeyTkNoTFt() {
            return KEY_TK_NO_T_FT;
        }

        public static String getKeyDaNotKeysFt() {
            return KEY_DA_NOT_KEYS_FT;
        }

        public static String getKeyTcpDomain() {
            return KEY_TCP_DOMAIN;
        }

        public static String getKeyTcpPort() {
            return KEY_TCP_PORT;
        }

        public static String getKeyTcpTkDaType() {
            return KEY_TCP_TK_DA_TYPE;
        }

        public static String getKeyTcpRate() {
            return KEY_TCP_RATE;
        }

        public static String getKeyTkHDomain() {
            return KEY_TK_H_DOMAIN;
        }

        public static String getKeyApiHfReqInt() {
            return KEY_API_HF_REQ_INT;
        }

        public static String getKeyMAC() {
            return KEY_M_A_C;
        }

        public static String getKeySendChannelFromSw() {
            return KEY_SEND_CHANNEL_FROM_SW;
        }

        public static String getKeyTkdaDMode() {
            return KEY_TKDA_D_MODE;
        }

        public static String getKeyTkdaDNew() {
            return KEY_TKDA_D_NEW;
        }

        public static String getKeyTkAmount() {
            return KEY_TK_AMOUNT;
        }

        public static String getKeyDaAmount() {
            return KEY_DA_AMOUNT;
        }

        public static String getKeyTkRtTFt() {
            return KEY_TK_RT_T_FT;
        }

        public static String getKeyAnrSw() {
            return KEY_ANR_SW;
        }

        public static String getKeyAnrStackSw() {
            return KEY_ANR_STACK_SW;
        }

        public static String getKeyAnrFreq() {
            return KEY_ANR_FREQ;
        }

        public static String getKeyAnrDynaSw() {
            return KEY_ANR_DYNA_SW;
        }

        public static String getKeyAnrDynaCb() {
            return KEY_ANR_DYNA_CB;
        }

        public static String getKeyAnrDynaCbt() {
            return KEY_ANR_DYNA_CBT;
        }

        public static String getKeyTpc() {
            return KEY_TPC;
        }

        public static String getKeyAnrDynaSt() {
            return KEY_ANR_DYNA_ST;
        }

        public static String getKeyAppSt() {
            return KEY_APP_ST;
        }

        public static String getKeyNwFS() {
            return KEY_NW_F_S;
        }

        public static String getKeySsFilterM() {
            return KEY_SS_FILTER_M;
        }

        public static String getKeyInitDelayT() {
            return KEY_INIT_DELAY_T;
        }

        public static String getKeyNL() {
            return KEY_N_L;
        }

        public static String getKeyTC() {
            return KEY_T_C;
        }

        public static String getKeyTPC() {
            return KEY_T_P_C;
        }

        public static String getKeyAmBpDomain() {
            return KEY_AM_BP_DOMAIN;
        }

        public static String getKeyBpPKId() {
            return KEY_BP_P_K_ID;
        }

        public static String getKeyBpPK() {
            return KEY_BP_P_K;
        }

        public static String getKeyTcpCfg() {
            return KEY_TCP_CFG;
        }

        /**
         * Some of these fields are read directly and others through the getters above; both paths
         * read the same mutable values.
         */
        public static String KEY_UPDATE_TIME = "update_time";
        public static String KEY_N_PSID_TM = "n_psid_tm";
        public static String KEY_PSID_HL = "psid_hl";
        public static String KEY_LA_SW = "la_sw";
        public static String KEY_CRASH_SW = "crash_sw";
        public static String KEY_CRASH_LIST = "crash_list";
        public static String KEY_ST_VT = "st_vt";
        public static String KEY_ST_ADDR = "st_addr";
        public static String KEY_INIT_TIMEOUT = "init_timeout";
        public static String KEY_LOGGER = "logger";
        public static String KEY_TK_ILRD_SW = "tk_ilrd_sw";
        public static String KEY_TK_SW = "tk_sw";
        public static String KEY_DA_SW = "da_sw";
        public static String KEY_TK_ADDRESS = "tk_address";
        public static String KEY_TK_MAX_AMOUNT = "tk_max_amount";
        public static String KEY_TK_INTERVAL = "tk_interval";
        public static String KEY_DA_ADDRESS = "da_address";
        public static String KEY_DA_MAX_AMOUNT = "da_max_amount";
        public static String KEY_DA_INTERVAL = "da_interval";
        public static String KEY_DA_RT_KEYS_FT = "da_rt_keys_ft";
        public static String KEY_TK_NO_T_FT = "tk_no_t_ft";
        public static String KEY_DA_NOT_KEYS_FT = "da_not_keys_ft";
        public static String KEY_TCP_DOMAIN = "tcp_domain";
        public static String KEY_TCP_PORT = "tcp_port";
        public static String KEY_TCP_TK_DA_TYPE = "tcp_tk_da_type";
        public static String KEY_TCP_RATE = "tcp_rate";
        public static String KEY_TK_H_DOMAIN = "tk_h_domain";
        public static String KEY_ADAPTERS = "adapters";
        public static String KEY_INIT_PARAMS = "init_params";
        public static String KEY_PLS = "pls";
        public static String KEY_APP_AB_IDS = "app_ab_ids";
        public static String KEY_APP_SLICE_IDS = "app_slice_ids";
        public static String KEY_EXCHANGE_RATE = "exchange_rate";
        public static String KEY_EXCH_RATE_U2C = "exch_rate_u2c";
        public static String KEY_API_HF_REQ_INT = "api_hf_req_int";
        public static String KEY_M_A_C = "m_a_c";
        public static String KEY_SEND_CHANNEL_FROM_SW = "send_channel_from_sw";
        public static String KEY_TKDA_D_MODE = "tkda_d_mode";
        public static String KEY_TKDA_D_NEW = "tkda_d_new";
        public static String KEY_TK_AMOUNT = "tk_amount";
        public static String KEY_DA_AMOUNT = "da_amount";
        public static String KEY_TK_RT_T_FT = "tk_rt_t_ft";
        public static String KEY_ANR_SW = "anr_sw";
        public static String KEY_ANR_STACK_SW = "anr_stack_sw";
        public static String KEY_ANR_FREQ = "anr_freq";
        public static String KEY_ANR_DYNA_SW = "anr_dyna_sw";
        public static String KEY_ANR_DYNA_CB = "anr_dyna_cb";
        public static String KEY_ANR_DYNA_CBT = "anr_dyna_cbt";
        public static String KEY_ANR_DYNA_ST = "anr_dyna_st";
        public static String KEY_APP_ST = "app_st";
        public static String KEY_NW_F_S = "nw_f_s";
        public static String KEY_ST_EXT = "st_ext";
        public static String KEY_SS_FILTER_M = "ss_filter_m";
        public static String KEY_INIT_DELAY_T = "init_delay_t";
        public static String KEY_N_L = "n_l";
        public static String KEY_T_C = "t_c";
        public static String KEY_AM_BP_DOMAIN = "am_bp_domain";
        public static String KEY_T_P_C = "t_p_c";
        public static String KEY_BP_P_K_ID = "bp_p_k_id";
        public static String KEY_BP_P_K = "bp_p_k";
        public static String KEY_TPC = "tpc";
        public static String KEY_TCP_CFG = "tcp_cfg";
    }
}
