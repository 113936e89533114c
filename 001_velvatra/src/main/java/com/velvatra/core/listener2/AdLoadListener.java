/*
 * Callbacks through which an ad load reports loaded or cached results with a new-ad flag, overall
 * and adapter failures, and the end of a single load.
 */
package com.velvatra.core.listener2;

import com.velvatra.core.api.MCAdapterError;
import com.velvatra.core.api.MCError;
import com.velvatra.core.load.CacheInfo;

/**
 * 广告请求结果回调接口
 */
public interface AdLoadListener {

    /**
     * 广告加载成功
     * @param cacheInfo 缓存广告实体
     */
    void onAdLoaded(CacheInfo cacheInfo, boolean newAd);
    void onAdCached(CacheInfo cacheInfo , boolean newAd);
    /**
     * 广告加载失败
     * @param error 广告加载错误对象，包含错误码和错误信息
     */
    void onAdLoadFailed(MCError error);
    void onAdAdapterError(MCAdapterError error , boolean adLoadReport);
    /**
     * 单次adload结束
     */
    void onAdLoadFinished();
}
