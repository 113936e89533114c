/*
 * Keeps one shared container per placement id and decides, from the strategy's cache type, whether
 * a caller keeps that shared container or gets one of its own. getOrCreate builds placement-level
 * containers (type 1) and stores them in adMap. selectAdObject either returns the container it was
 * given or builds a type 2 container that it does not put in the map.
 */
package com.velvatra.core.cache2;

import android.content.Context;

import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.strategy.StrategyConfig;
import com.velvatra.core.util.LogUtils;

import java.util.concurrent.ConcurrentHashMap;

/**
 * 按广告位缓存 AdCache 容器，或按广告对象新建容器
 */
public class AdCache {

    public final String tag = getClass().getSimpleName();

    /**
     * Keyed by placement id; this class only adds entries, so a stored container lasts as long as
     * this instance.
     */
    public final ConcurrentHashMap<String, com.velvatra.core.tracking.AdCache> adMap;

    /**
     * volatile so the double-checked getInstance cannot hand out a partly built instance.
     */
    public static volatile AdCache instance;

    public static AdCache getInstance() {
        if (instance == null) {
            synchronized (AdCache.class) {
                if (instance == null) {
                    instance = new AdCache();
                }
            }
        }
        return instance;
    }

    public final Object lock = new Object();

    public AdCache() {
        // 初始容量为2
        adMap = new ConcurrentHashMap<>(2);
    }

    // 缓存类型 1: 按广告位，沿用传入的容器；其他: 按广告对象新建容器(类型 2)
    public com.velvatra.core.tracking.AdCache selectAdObject(com.velvatra.core.tracking.AdCache data, StrategyConfig cfg, Context context, String placementId, MCAdFormat format) {
        com.velvatra.core.tracking.AdCache result = data;
        // Any cache type other than 1, such as 0 or 3, takes the per-object branch.
        if (cfg.getCacheImplType() == 1) {
            LogUtils.logIfEnabled("velvatra", "[CacheDimension] PLACEMENT, placementId=" + placementId + ", format=" + format);
        } else {
            LogUtils.logIfEnabled("velvatra", "[CacheDimension] AD Obj, placementId=" + placementId + ", format=" + format);
            result = new com.velvatra.core.tracking.AdCache(context, placementId, 2, format);
        }
        return result;
    }


    // 线程安全获取容器（双重检查锁定）
    public com.velvatra.core.tracking.AdCache getOrCreate(Context context, String placementId, MCAdFormat format) {
        // The unlocked get serves the usual hit. The second get under the lock stops two racing
        // first callers from each building a container, so the first caller's context and format
        // are the ones kept for that placement.
        com.velvatra.core.tracking.AdCache container = adMap.get(placementId);
        if (container == null) {
            synchronized (lock) {
                container = adMap.get(placementId);
                if (container == null) {
                    container = new com.velvatra.core.tracking.AdCache(context, placementId, 1, format);
                    adMap.put(placementId, container);
                }
            }
        }
        return container;
    }


}
