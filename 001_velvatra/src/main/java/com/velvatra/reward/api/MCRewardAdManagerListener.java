package com.velvatra.reward.api;

import com.velvatra.core.api.MCAdExListener;
import com.velvatra.core.api.MCAdRevenueListener;

/**
 * VELVATRA 激励广告管理器监听器
 */
public interface MCRewardAdManagerListener extends MCRewardedAdListener, MCAdExListener, MCAdRevenueListener {
    // 继承自 MCRewardedAdListener、MCAdExListener 和 MCAdRevenueListener
}
