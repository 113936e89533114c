package com.velvatra.splash.api;

import com.velvatra.core.api.MCAdExListener;
import com.velvatra.core.api.MCAdRevenueListener;

/**
 * VELVATRA 开屏广告管理器监听器
 */
public interface MCSplashAdManagerListener extends MCAppOpenAdListener, MCAdExListener, MCAdRevenueListener {
    // 继承自 MCAppOpenAdListener、MCAdExListener 和 MCAdRevenueListener
}
