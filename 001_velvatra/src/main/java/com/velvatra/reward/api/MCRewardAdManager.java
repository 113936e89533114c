package com.velvatra.reward.api;

import android.app.Activity;
import android.content.Context;

import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.cache.SmartCacheManager;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.util.Logger;

import java.util.Map;

/**
 * VELVATRA 通用激励视频管理器
 * 
 * 使用示例：
 * 
 * // 1. 初始化
 * VELVATRA.init(...);
 * 
 * // 2. 设置监听
 * MCRewardAdManager.getInstance().setListener(new MCRewardAdManagerListener() {
 *     @Override
 *     public void onUserRewarded(MCAdInfo adInfo, MCReward reward) {
 *         // 用户获得奖励
 *     }
 *     // ... 其他回调
 * });
 * 
 * // 3. 预加载
 * MCRewardAdManager.getInstance().load();
 * 
 * // 4. 检查是否就绪
 * if (MCRewardAdManager.getInstance().isReady()) {
 *     // 5a. 展示激励视频
 *     MCRewardAdManager.getInstance().show(activity);
 *     // 或带额外参数
 *     Map<String, Object> params = new HashMap<>();
 *     params.put("placement", "level_complete");
 *     MCRewardAdManager.getInstance().show(activity, params);
 * } else {
 *     // 5b. 加载并等待
 *     MCRewardAdManager.getInstance().load();
 * }
 * 
 * // 6. 销毁
 * MCRewardAdManager.getInstance().destroy();
 */
public class MCRewardAdManager {
    public static final String TAG = "MCRewardAdManager";
    
    /**
     * Volatile lets the double-checked locking in getInstance hand out only a fully built
     * instance. Without it, another thread could see a non-null reference before construction has
     * finished.
     */
    public static volatile MCRewardAdManager instance;
    public MCRewardAdManagerListener listener;
    
    public static MCRewardAdManager getInstance() {
        // The first check skips the lock once the instance exists. The second check, inside the
        // lock, stops two threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (MCRewardAdManager.class) {
                if (instance == null) {
                    instance = new MCRewardAdManager();
                }
            }
        }
        return instance;
    }
    
    /**
     * 设置监听器
     */
    public void setListener(MCRewardAdManagerListener listener) {
        this.listener = listener;
    }
    
    /**
     * 设置加载扩展参数
     * @param params 加载扩展参数
     */
    public void setLoadExtraParameter(Map<String, Object> params) {
        SmartCacheManager.getInstance().setFormatParams(MCAdFormat.REWARDED, params);
    }
    
    /**
     * 设置广告扩展参数
     * @param params 广告扩展参数
     */
    public void setExtraParameter(Map<String, String> params) {
        SmartCacheManager.getInstance().setFormatStringParams(MCAdFormat.REWARDED, params);
    }
    
    /**
     * 预加载激励视频广告
     */
    public void load() {
        Context context = SdkManager.getInstance().getContext();
        // Without VELVATRA.init() there is no context. Load then only logs and returns, and no
        // listener callback is made here.
        if (context == null) {
            Logger.logError(TAG, "load failed: VELVATRA.init() must be called first");
            return;
        }
        // Passes whatever listener is set at this moment, so call setListener before load.
        SmartCacheManager.getInstance().loadForFormat(context, MCAdFormat.REWARDED, listener, "1");
    }
    
    /**
     * 检查是否有准备好的激励视频广告
     */
    public boolean isReady() {
        return SmartCacheManager.getInstance().isReadyForFormat(MCAdFormat.REWARDED);
    }
    
    /**
     * 展示已加载的激励视频广告
     * @param activity Activity
     */
    public void show(Activity activity) {
        show(activity, null);
    }
    
    /**
     * 展示已加载的激励视频广告（带额外参数）
     * @param activity Activity
     * @param params 额外参数
     */
    public void show(Activity activity, Map<String, Object> params) {
        // Rewarded ads get no container, so null is passed. params may be null, as the
        // one-argument overload shows.
        SmartCacheManager.getInstance().showForFormat(MCAdFormat.REWARDED, listener, activity, null, params);
    }
    
    /**
     * 销毁激励视频广告
     */
    public void destroy() {
        // Destroys by format only; the listener field keeps its value.
        SmartCacheManager.getInstance().destroyForFormat(MCAdFormat.REWARDED);
    }
}
