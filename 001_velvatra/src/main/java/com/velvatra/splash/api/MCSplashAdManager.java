package com.velvatra.splash.api;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.cache.SmartCacheManager;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.util.Logger;

import java.util.Map;

/**
 * VELVATRA 通用开屏广告管理器
 * 
 * 使用示例：
 * 
 * // 1. 初始化
 * VELVATRA.init(...);
 * 
 * // 2. 设置监听
 * MCSplashAdManager.getInstance().setListener(new MCSplashAdManagerListener() {
 *     // ... 实现回调
 * });
 * 
 * // 3. 预加载
 * MCSplashAdManager.getInstance().load();
 * 
 * // 4. 检查是否就绪
 * if (MCSplashAdManager.getInstance().isReady()) {
 *     // 5a. 展示开屏
 *     MCSplashAdManager.getInstance().show(activity, container);
 *     // 或带额外参数
 *     Map<String, Object> params = new HashMap<>();
 *     params.put("placement", "level_complete");
 *     MCSplashAdManager.getInstance().show(activity, container, params);
 * } else {
 *     // 5b. 加载并等待
 *     MCSplashAdManager.getInstance().load();
 * }
 * 
 * // 6. 销毁
 * MCSplashAdManager.getInstance().destroy();
 */
public class MCSplashAdManager {
    public static final String TAG = "MCSplashAdManager";
    
    /**
     * Volatile lets the double-checked locking in getInstance hand out only a fully built
     * instance. Without it, another thread could see a non-null reference before construction has
     * finished.
     */
    public static volatile MCSplashAdManager instance;
    public MCSplashAdManagerListener listener;
    
    public static MCSplashAdManager getInstance() {
        // The first check skips the lock once the instance exists. The second check, inside the
        // lock, stops two threads that both saw null from each creating one.
        if (instance == null) {
            synchronized (MCSplashAdManager.class) {
                if (instance == null) {
                    instance = new MCSplashAdManager();
                }
            }
        }
        return instance;
    }
    
    /**
     * 设置监听器
     */
    public void setListener(MCSplashAdManagerListener listener) {
        this.listener = listener;
    }
    
    /**
     * 设置加载扩展参数
     * @param params 加载扩展参数
     */
    public void setLoadExtraParameter(Map<String, Object> params) {
        SmartCacheManager.getInstance().setFormatParams(MCAdFormat.APP_OPEN, params);
    }
    
    /**
     * 设置广告扩展参数
     * @param params 广告扩展参数
     */
    public void setExtraParameter(Map<String, String> params) {
        SmartCacheManager.getInstance().setFormatStringParams(MCAdFormat.APP_OPEN, params);
    }

    /**
     * 设置加载超时时间
     * @param fetchTimeout 加载超时时间
     */
    public void setFetchTimeout(int fetchTimeout) {
        SmartCacheManager.getInstance().setPoolSize(MCAdFormat.APP_OPEN, fetchTimeout);
    }

    /**
     * 预加载开屏广告
     */
    public void load() {
        Context context = SdkManager.getInstance().getContext();
        // Without VELVATRA.init() there is no context. Load then only logs and returns, and the
        // listener is never called from here.
        if (context == null) {
            Logger.logError(TAG, "load failed: VELVATRA.init() must be called first");
            return;
        }
        // Passes whatever listener is set at this moment, so call setListener before load.
        SmartCacheManager.getInstance().loadForFormat(context, MCAdFormat.APP_OPEN, listener, "4");
    }
    
    /**
     * 检查是否有准备好的开屏广告
     */
    public boolean isReady() {
        return SmartCacheManager.getInstance().isReadyForFormat(MCAdFormat.APP_OPEN);
    }
    
    /**
     * 展示已加载的通用开屏广告
     * @param activity Activity
     * @param container 广告容器 ViewGroup
     */
    public void show(Activity activity, ViewGroup container) {
        // Forwards with null params.
        show(activity, container, null);
    }
    
    /**
     * 展示已加载的通用开屏广告（带额外参数）
     * @param activity Activity
     * @param container 广告容器 ViewGroup
     * @param params 额外参数
     */
    public void show(Activity activity, ViewGroup container, Map<String, Object> params) {
        // Unlike the rewarded manager, the caller's container is forwarded here. The listener
        // passed is the one set at the time of the call.
        SmartCacheManager.getInstance().showForFormat(MCAdFormat.APP_OPEN, listener, activity, container, params);
    }
    
    /**
     * 销毁通用开屏广告
     */
    public void destroy() {
        // Destroys by format only; the listener field keeps its value.
        SmartCacheManager.getInstance().destroyForFormat(MCAdFormat.APP_OPEN);
    }
}
