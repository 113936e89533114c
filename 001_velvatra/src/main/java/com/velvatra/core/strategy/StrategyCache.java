/*
 * Holds the parameter maps of one strategy and writes them back into its JSON. parseCachedParams
 * reads the "cached" field and parseNetworkCache reads the "n_cache" field, each a JSON object
 * stored as a string, into string maps. getMergedCache lazily joins the two maps, and
 * mergeCachedParams uses that merged view together with sourceJson to rewrite a target object's
 * keys and its "cached" field. Both parse methods must run before the first getMergedCache call,
 * because the merged map is built once and never rebuilt.
 */
package com.velvatra.core.strategy;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class StrategyCache {
    public final String tag = StrategyCache.class.getSimpleName();
    public JSONObject sourceJson;
    public Map<String, String> cachedParams;
    public Map<String, String> networkCache;
    public Map<String, String> mergedCache;

    /**
     * For each key listed in jo's "cached" string, copies that key's value from sourceJson into
     * jo. When the merged-cache value differs from the one recorded in "cached", it records the
     * merged value instead, then writes the updated string back. Nothing happens when "cached" is
     * empty or sourceJson is null. An exception mid-loop leaves jo with the keys already copied
     * but its "cached" field unchanged.
     */
    public void mergeCachedParams(final JSONObject jo, final String sid) {
        final String cached = jo.optString("cached");
        final Map<String, String> mc = getMergedCache();

        if (!TextUtils.isEmpty(cached) && null != this.sourceJson) {
            try {
                final JSONObject joCached = new JSONObject(cached);
                for (final Iterator<String> it = new JSONObject(cached).keys(); it.hasNext(); ) {
                    final String key = it.next();
                    final String originV = joCached.optString(key);
                    final String newV = mc.get(key);
                    jo.put(key, this.sourceJson.opt(key));

                    if (!TextUtils.equals(originV, newV)) {
                        TextUtils.isEmpty(sid);

                        joCached.put(key, newV);
                    }
                }

                jo.put("cached", joCached.toString());
            } catch (Throwable ignore) {
            }
        }
    }

    public JSONObject getSourceJson() {
        return sourceJson;
    }

    public void setSourceJson(JSONObject sourceJson) {
        this.sourceJson = sourceJson;
    }

    public Map<String, String> getCachedParams() {
        return cachedParams;
    }

    /**
     * Always replaces cachedParams with a fresh map. The map is left empty when "cached" is absent
     * or is not a valid JSON object, and each value is kept in its string form via optString.
     */
    public void parseCachedParams(JSONObject jo) {
        final String cached = jo.optString("cached");
        Map<String, String> cachedMap = new HashMap<>();

        if (!TextUtils.isEmpty(cached)) {
            JSONObject joCached;

            try {
                joCached = new JSONObject(cached);

                for (final Iterator<String> it = joCached.keys(); it.hasNext(); ) {
                    final String key = it.next();

                    cachedMap.put(key, joCached.optString(key));
                }
            } catch (Throwable ignore) {
            }
        }

        this.cachedParams = cachedMap;
    }

    public Map<String, String> getNetworkCache() {
        return networkCache;
    }

    /**
     * A null map counts as empty, so this stays true until parseNetworkCache has stored at least
     * one entry.
     */
    public boolean isNetworkCacheEmpty() {
        if (null != networkCache) {
            return networkCache.size() == 0;
        }

        return true;
    }

    /**
     * Same rules as parseCachedParams, applied to "n_cache": the map is always replaced and is
     * empty on a missing or invalid value.
     */
    public void parseNetworkCache(JSONObject jo) {
        final String nCache = jo.optString("n_cache");
        Map<String, String> nCacheMap = new HashMap<>();

        if (!TextUtils.isEmpty(nCache)) {
            JSONObject jsonObject;

            try {
                jsonObject = new JSONObject(nCache);

                for (final Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
                    final String key = it.next();

                    nCacheMap.put(key, jsonObject.optString(key));
                }
            } catch (Throwable e) {
            }
        }

        networkCache = nCacheMap;
    }

    /**
     * Network entries are added after cached ones, so they win on shared keys: cached {a:1} and
     * network {a:2, b:3} give {a:2, b:3}. The map is built on the first call, and later parse
     * calls do not change it, including the call made inside mergeCachedParams.
     */
    public synchronized Map<String, String> getMergedCache() {
        if (null == mergedCache) {
            mergedCache = new HashMap<>();

            if (null != cachedParams) {
                mergedCache.putAll(cachedParams);
            }

            if (null != networkCache) {
                mergedCache.putAll(networkCache);
            }
        }

        return mergedCache;
    }
}
