/*
 * Holds three settings parsed from a JSON string in the st_ext field of a server response, and
 * pushes two of them into MediationUtilsFacade thresholds using the SDK context.
 */
package com.velvatra.core.strategy;

import android.content.Context;
import android.text.TextUtils;

import com.velvatra.core.load.SdkManager;
import com.velvatra.core.mediation.MediationUtilsFacade;

import org.json.JSONObject;

/**
 * 保存服务端 {@code st_ext} 扩展字段下发的配置项。
 */
public class NetworkConfig {

    public static NetworkConfig instance = null;

    /**
     * Starts at 30, but a parsed st_ext object that lacks this key sets 50.
     */
    public int heartbeatTime = 30;

    public long mobileMinTime = 0;

    public boolean smartModeEnabled = false;

    public static NetworkConfig getInstance() {
        if (null == instance) {
            synchronized (NetworkConfig.class) {
                if (null == instance) {
                    instance = new NetworkConfig();
                }
            }
        }
        return instance;
    }

    /**
     * 从服务器返回的 {@code st_ext} 扩展字段解析心跳、流量和 smart mode 配置。
     */
    public void parseConfig(JSONObject responseJson) {
        if (null == responseJson) {
            return;
        }
        // Any exception, including a malformed st_ext string, is swallowed; fields assigned before
        // the failure keep their new values.
        try {
            String stExt = responseJson.optString("st_ext");
            if (TextUtils.isEmpty(stExt)) {
                return;
            }

            JSONObject settingsJSONObject = new JSONObject(stExt);
            heartbeatTime = settingsJSONObject.optInt("h_c_t", 50);
            mobileMinTime = settingsJSONObject.optLong("m_m_t", 0);
            // Any nonzero integer enables smart mode, so 2 gives true and a missing key gives
            // false.
            smartModeEnabled = settingsJSONObject.optInt("s_m_c_l", 0) != 0;

            // 同步阈值配置
            MediationUtilsFacade factory = MediationUtilsFacade.getInstance();
            Context context = SdkManager.getInstance().getContext();
            factory.setHighConsumptionThreshold(context, heartbeatTime);
            factory.setMinMemoryThresholdMB(context, mobileMinTime);

        } catch (Throwable throwable) {
            return;
        }
    }

    public boolean isSmartMode() {
        return smartModeEnabled;
    }
}
