package com.velvatra.core.strategy;

import com.velvatra.core.cache.SmartCacheConfig;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 共享 JSON 配置解析与合并工具类。
 */
public class JsonConfigUtils {

    /**
     * 从 JSON 对象 {"placementId": {fields}} 解析策略配置并写入 map。
     *
     * @param target 目标 ConcurrentHashMap
     * @param json   源 JSON 对象
     */
    public static void putEntriesFromObject(
            ConcurrentHashMap<String, StrategyConfig> target,
            JSONObject json) {
        if (target == null || json == null) {
            return;
        }
        // Non-object values are skipped; a key already in target is overwritten.
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject obj = json.optJSONObject(key);
            if (obj != null) {
                StrategyConfig config = StrategyConfig.parseConfig(obj);
                if (config != null) {
                    // Every entry loaded here is set to default mode 2.
                    config.setDefaultMode(2);
                    target.put(key, config);
                }
            }
        }
    }

    /**
     * 从 JSON 数组 [{"pl_id": "...", fields...}] 解析策略配置并写入 map。
     *
     * @param target 目标 ConcurrentHashMap
     * @param json   源 JSON 数组
     */
    public static void putEntriesFromArray(
            ConcurrentHashMap<String, StrategyConfig> target,
            JSONArray json) {
        if (target == null || json == null) {
            return;
        }
        for (int i = 0; i < json.length(); i++) {
            JSONObject obj = json.optJSONObject(i);
            if (obj != null) {
                // optString yields "" when pl_id is missing, so such entries are skipped; for
                // duplicate pl_ids the last one wins.
                String plId = obj.optString("pl_id");
                if (plId != null && !plId.isEmpty()) {
                    StrategyConfig config = StrategyConfig.parseConfig(obj);
                    if (config != null) {
                        config.setDefaultMode(2);
                        target.put(plId, config);
                    }
                }
            }
        }
    }

    /**
     * 从 JSON 解析 SmartCacheConfig 映射并写入 target。
     *
     * @param target 目标 ConcurrentHashMap
     * @param json   源 JSON 对象
     */
    public static void putPlacementConfigs(
            ConcurrentHashMap<String, SmartCacheConfig> target,
            JSONObject json) {
        if (target == null || json == null) {
            return;
        }
        Map<String, SmartCacheConfig> parsed = SmartCacheConfig.parseAll(json);
        if (parsed != null) {
            // putAll overwrites matching keys but never removes keys absent from json.
            target.putAll(parsed);
        }
    }

    /**
     * 合并策略 JSON：排除 pls、smart_cache_cfg、m_a_c 和 tcp_cfg，合并其余字段。
     *
     * @param single  原始策略 JSON
     * @param custom  自定义策略 JSON（可为 null）
     * @return 合并后的 JSON 对象，出错时返回原始策略 JSON
     */
    public static JSONObject mergeFiltered(JSONObject single, JSONObject custom) {
        if (custom == null) {
            return single;
        }
        try {
            // When single is non-null it is changed in place, so anyone holding it sees the merged
            // keys; excluded keys keep single's values.
            JSONObject merged = (single != null) ? single : new JSONObject();
            Iterator<String> keys = custom.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // 排除 pls、smart_cache_cfg 和 m_a_c
                if ("pls".equals(key) || "smart_cache_cfg".equals(key) || "m_a_c".equals(key)) {
                    continue;
                }
                // 排除 tcp_cfg
                if ("tcp_cfg".equals(key)) {
                    continue;
                }
                merged.put(key, custom.get(key));
            }
            return merged;
        } catch (Throwable e) {
            return single;
        }
    }

    /**
     * 完全合并：自定义策略的全部字段覆盖原始策略。
     *
     * @param single  原始策略 JSON
     * @param custom  自定义策略 JSON（可为 null）
     * @return 合并后的 JSON 对象
     */
    public static JSONObject mergeAll(JSONObject single, JSONObject custom) {
        if (custom == null) {
            return single;
        }
        try {
            JSONObject merged = (single != null) ? single : new JSONObject();
            Iterator<String> keys = custom.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                merged.put(key, custom.get(key));
            }
            return merged;
        } catch (Throwable e) {
            return single;
        }
    }

    /**
     * 查询模式：先 customMap.get(src) 命中返回，未命中 → defaultMap.get(src) → null。
     *
     * @param src       查询 key
     * @param customMap 自定义配置映射
     * @param defaultMap 默认配置映射
     * @param <T>       配置类型
     * @return 匹配的配置，未找到返回 null
     */
    public static <T> T lookup(String src,
                               ConcurrentHashMap<String, T> customMap,
                               Map<String, T> defaultMap) {
        // ConcurrentHashMap.get throws on a null key, so null must be rejected first.
        if (src == null) {
            return null;
        }
        if (customMap != null) {
            T custom = customMap.get(src);
            // Only a missing or null custom entry falls through to defaultMap; any non-null custom
            // value wins.
            if (custom != null) {
                return custom;
            }
        }
        if (defaultMap != null) {
            return defaultMap.get(src);
        }
        return null;
    }
}
