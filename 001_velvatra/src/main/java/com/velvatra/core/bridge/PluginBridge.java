/*
 * Passes ad-SDK data to an optional plugin and routes the plugin's replies back to waiting
 * callers. The notify methods fetch the listener from MHandler and send a parameter map under
 * event codes 0 (init), 1 (fill) and 2 (server compare). installHook uses reflection to register a
 * dynamic proxy with a host class, and the proxy forwards replies to onCallback. Fill replies are
 * matched by tracking key through fillRequests, and compare replies by call-process id through
 * compareCallbacks. Both are one-shot entries that are removed when their reply arrives.
 */
package com.velvatra.core.bridge;

import android.content.Context;
import android.text.TextUtils;

import com.velvatra.core.api.MCMediationAdapter;
import com.velvatra.core.api.VELVATRA;
import com.velvatra.core.agent.AgentEventManager;
import com.velvatra.core.cache2.AnrUrlHelper;
import com.velvatra.core.defaults.DefaultConfig;
import com.velvatra.core.load.CacheInfo;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.strategy.RemoteConfig;
import com.velvatra.core.tracking.AdTrackingInfo;
import com.velvatra.core.util.AdPriceCalculator;
import com.velvatra.core.util.AdUtils;
import com.velvatra.core.util.CommonUtils;
import com.velvatra.core.util.DeviceInfo;
import com.velvatra.core.util.Logger;
import com.velvatra.ctv.MHandler;
import com.velvatra.ctv.PluginListener;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * 插件桥接
 *  - notifyInit：传递初始化参数给插件
 *  - notifyFilled：传递广告填充结构化数据给插件
 *  - notifyServerCompare：传递服务器对比参数给插件
 *  - installHook：通过反射注册回调，接收插件回传结果
 */
public class PluginBridge {
    public static String TAG = "a";

    /**
     * Volatile is required by the double-checked locking in getInstance, so other threads never
     * see a half-constructed bridge.
     */
    public static volatile PluginBridge instance;

    public Context context;
    public boolean hookInstalled;
    /**
     * Maps each tracking key built in notifyFilled to its CacheInfo. The concurrent map lets
     * registration and callback-side removal run without an extra lock.
     */
    public Map<String, CacheInfo> fillRequests;
    /**
     * Keyed by call-process id. Each entry is consumed by the first matching compare reply.
     */
    public Map<String, ResultCallback> compareCallbacks;

    /** 插件回调接口 */
    public interface ResultCallback {
        /**
         * Receives the plugin's data string with its timing values. onError receives either the
         * plugin's error text or "empty result".
         */
        void onSuccess(String placementId, String result, Long startTime, Long endTime, Long timeUsed, String url);
        void onError(String placementId, String error, String url);
    }

    public PluginBridge(Context context) {
        // Keeps only the application context, so the process-wide singleton does not hold on to a
        // shorter-lived context.
        this.context = context.getApplicationContext();
        this.fillRequests = new ConcurrentHashMap<>();
        this.compareCallbacks = new ConcurrentHashMap<>();
    }

    /**
     * Only the context from the first call is used. Later calls return the existing instance and
     * ignore their argument.
     */
    public static PluginBridge getInstance(Context context) {
        if (instance == null) {
            synchronized (PluginBridge.class) {
                if (instance == null) {
                    instance = new PluginBridge(context);
                }
            }
        }
        return instance;
    }

    // ==================== notifyInit ====================

    /**
     * 通知插件初始化参数。
     */
    public void notifyInit(RemoteConfig config) {
        // 确保回调已注册
        installHook();

        // When no plugin listener is present, nothing is sent and only a warning is logged.
        PluginListener listener = MHandler.getPluginListener();
        if (listener != null) {
            Map<String, Object> params = new HashMap<>();
            params.put("tc", config.getTConfig());
            params.put("tpc", config.getTPolicyCode());
            params.put("p_k", config.getBpPKey());
            params.put("p_k_i", config.getBpPKeyId());
            // 设备信息
            params.put("co_m", DeviceInfo.getDeviceJson().toString());
            // 设备名称
            params.put("de_n", SdkManager.getInstance().getDeviceName());
            // 地区
            params.put("u_d", AnrUrlHelper.getInstance().getRegion());
            // 打印日志
            Logger.logInfo(TAG, "callInit >> " + params);
            // Host-to-plugin event codes are 0 here, 1 in notifyFilled and 2 in
            // notifyServerCompare. Replies use a separate numbering handled in onCallback.
            listener.onEvent(0, params);
        } else {
            Logger.logWarn(TAG, "callInit >> return");
        }
    }

    // ==================== notifyFilled ====================

    /**
     * 通知插件广告填充详情，携带统一追踪键 m_t_d
     *
     * @param info    统一追踪信息
     * @param info_fill 包装了广告数据的原始对象
     * @param adt     MCMediationAdapter 实例
     */
    public void notifyFilled(AdTrackingInfo info, CacheInfo info_fill, MCMediationAdapter adt) {
        PluginListener listener = MHandler.getPluginListener();
        if (listener != null) {
            // The key combines request id, ad source id and the current time. It is stored on the
            // tracking info and later comes back as "m_t_d" in the plugin's fill reply.
            String m_t_d = AdPriceCalculator.buildTrackingKey(info.getRequestId(), String.valueOf(info.getAdSourceId()), System.currentTimeMillis());
            info.setMTrackId(m_t_d);
            // 注册映射：统一追踪键 → CacheInfo
            getInstance(SdkManager.getInstance().getContext()).registerRequest(m_t_d, info_fill);
            Map<String, Object> params = new HashMap<>();
            JSONObject data = new JSONObject();
            // A failing put is swallowed, so the plugin may receive a JSON object with only the
            // fields written before the failure.
            try {

                // 封装公共参数
                data.put("req_id", info.getRequestId()); // 请求ID
                data.put("mediation_id", String.valueOf(info.getMediationId())); // 中介ID
                data.put("mediation_pl_id", info.getMediationPlacementId()); // 中介广告位ID
                data.put(DefaultConfig.param_sdkv, VELVATRA.getSDKVersionName()); // SDK版本名
                data.put(DefaultConfig.param_pl_id, info.getPlacementId()); // 系统广告位名
            } catch (Throwable e) {
            }

            params.put("data", data); // 具体的数据
            params.put("adsourceId", info.getAdSourceId());
            params.put("m_t_d", m_t_d); // 统一追踪键
            // The adapter object itself is passed, not a serialized form.
            params.put("adt", adt);
            params.put("med_id", info.getMediationId());


            // 打印日志
            Logger.logInfo(TAG, "callFilled >> " + params);
            listener.onEvent(1, params);
        } else {
            Logger.logWarn(TAG, "callFilled >> return");
        }
    }

    // ==================== notifyServerCompare ====================

    /**
     * 通知服务器对比参数给插件
     *
     * @param placementId 本地广告位 ID
     * @param callProcess  调用过程
     * @param data         回调数据 JSON
     */
    public void notifyServerCompare(String placementId, String callProcess, JSONObject data) {
        PluginListener listener = MHandler.getPluginListener();
        if (listener != null) {
            Map<String, Object> params = new HashMap<>();
            params.put("pl_id", placementId);
            params.put("cp_id", callProcess);
            params.put("data", data);

            // 打印日志
            Logger.logInfo(TAG, "callServerCompare >> " + params);
            listener.onEvent(2, params);
        } else {
            Logger.logWarn(TAG, "callServerCompare >> return");
        }
    }

    // ==================== 插件回调注册 ====================

    /**
     * 记录统一追踪键与 CacheInfo 的映射，供填充回调查找。
     */
    public void registerRequest(String m_t_d, CacheInfo info_fill) {
        // Null or empty keys and null CacheInfo are ignored. A repeated key replaces the earlier
        // entry.
        if (fillRequests != null && !TextUtils.isEmpty(m_t_d) && info_fill != null) {
            fillRequests.put(m_t_d, info_fill);
        }
    }

    public void registerCallback(String callProcess, ResultCallback callback) {
        // callProcess must be non-null, because ConcurrentHashMap rejects null keys with a
        // NullPointerException.
        if (compareCallbacks != null && callback != null) {
            compareCallbacks.put(callProcess, callback);
        }
    }

    // ==================== 内部实现 ====================

    public final void installHook() {
        // The flag is set before the reflective work, so after a failure later calls still return
        // here without retrying.
        if (hookInstalled) return;
        hookInstalled = true;

        try {
            // 获取回调接口的 Class 对象
            Class<?> callbackInterfaceClass = Class.forName(DefaultConfig.listenerClassName);
            InvocationHandler callbackHandler = new InvocationHandler() {
                @Override
                public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                    // Only the configured callback method called with exactly two arguments
                    // reaches onCallback. The first argument must be an Integer and the second a
                    // Map. Every other call on the proxy returns null.
                    if (DefaultConfig.callbackMethodName.equals(method.getName())) {
                        if (args != null && args.length == 2) {
                            int code = (Integer) args[0];
                            Map<String, Object> result = (Map<String, Object>) args[1];
                            PluginBridge.this.onCallback(code, result);
                        }
                    }
                    return null;
                }
            };

            // 使用回调接口的 Class 创建代理
            Object callbackInstance = Proxy.newProxyInstance(
                callbackInterfaceClass.getClassLoader(),
                new Class[]{callbackInterfaceClass},
                callbackHandler
            );

            // 反射调用宿主类的注册方法，注入回调代理
            Class<?> hostClass = Class.forName(DefaultConfig.hostClassName);
            Method registerMethod = hostClass.getDeclaredMethod(DefaultConfig.registerMethodName, callbackInterfaceClass);
            // Invoked with a null receiver, so the host's registration method must be static and
            // accept the callback interface type.
            registerMethod.invoke(null, callbackInstance);

        } catch (Throwable t) {
            // 桥接失败，静默处理
        }
    }

    /**
     * Reply code 0 is a fill result and 1 is a compare result. Other codes are only logged.
     * Handler exceptions are swallowed here.
     */
    public final void onCallback(int code, Map<String, Object> result) {
        // 打印日志
        Logger.logInfo(TAG, "onCallback >> " + result);
        if (code == 0) {
            // 填充回调
            try {
                handleFillCallback(result);
            } catch (Throwable ignored) {
            }
        } else if (code == 1) {
            // 服务器对比结果回调
            try {
                handleServerCompare(result);
            } catch (Throwable ignored) {
            }
        }
    }

    @SuppressWarnings("unchecked")
    public final void handleFillCallback(Map<String, Object> result) {
        // Taken when the reply arrives and reported as the end time of the long metrics.
        long currentTimeMillis = System.currentTimeMillis();
        // 1. 解析数据
        String m_t_d = CommonUtils.getString(result, "m_t_d");
        double price = CommonUtils.getDouble(result, "prc");
        String err = CommonUtils.getString(result, "err");
        String url = CommonUtils.getString(result, "url");
        long start_t = CommonUtils.getLong(result, "start_t");
        long end_t = CommonUtils.getLong(result, "end_t");
        long time = CommonUtils.getLong(result, "time");

        // 2. 根据跟踪键查找对应的 CacheInfo 和 AdTrackingInfo
        if (fillRequests != null && !TextUtils.isEmpty(m_t_d)) {
            // Removing the entry means each key is handled once. A duplicate or unknown key finds
            // nothing and returns.
            CacheInfo fill = fillRequests.remove(m_t_d);
            if (fill == null) return;
            // If the adapter or its tracking info is missing, the resulting exception is absorbed
            // by onCallback.
            AdTrackingInfo info = fill.getMediationAdapter().getTrackingInfo();
            // 3. 解析回调结果
            if (TextUtils.isEmpty(err) && price > 0.0) {
                // 打点：宿主回调插件时间
                AgentEventManager.reportHostCallbackTime("ctv_prc", info.getPlacementId(), start_t, end_t, time, "1", "1", "");
                // 打点：长数值
                AgentEventManager.reportLongMetrics(info, "1", start_t, currentTimeMillis, price);

                // 3.1 回填价格信息
                AdUtils.applyPrice(info, fill.getAdInfo(), price);

            } else {
                AgentEventManager.reportErrorAgent("ctv_prc", "", err, url, info.getPlacementId(), "", "", "", "", "");
                // 打点：长数值
                AgentEventManager.reportLongMetrics(info, "0", start_t, currentTimeMillis, 0.0);
            }
        }
    }

    public final void handleServerCompare(Map<String, Object> result) {
        // 1. 解析参数
        String pl_id = CommonUtils.getString(result, "pl_id");
        String cp_id = CommonUtils.getString(result, "cp_id");
        String data = CommonUtils.getString(result, "data");
        String err = CommonUtils.getString(result, "err");
        String url = CommonUtils.getString(result, "url");
        // Boxed values are kept so they can be passed straight to ResultCallback.onSuccess.
        Long start_t = CommonUtils.getLong(result, "start_t");
        Long end_t = CommonUtils.getLong(result, "end_t");
        Long time = CommonUtils.getLong(result, "time");

        // 2. 交给已注册的回调处理
        if (compareCallbacks != null && !TextUtils.isEmpty(cp_id)) {
            // Removing the entry makes each registered callback fire at most once. Later replies
            // with the same cp_id are dropped.
            ResultCallback callback = compareCallbacks.remove(cp_id);
            if (callback != null) {
                // An error takes priority over any data. Only a null data value becomes "empty
                // result", so an empty string still reaches onSuccess.
                if (!TextUtils.isEmpty(err)) {
                    callback.onError(pl_id, err, url);
                } else {
                    if (data != null) {
                        callback.onSuccess(pl_id, data, start_t, end_t, time, url);
                    } else {
                        callback.onError(pl_id, "empty result", url);
                    }
                }
            }
        }
    }
}
