package com.velvatra.stubs.plugin;

import com.velvatra.core.adconfig.AdUnitConfig;
import com.velvatra.core.api.MCLoadInfo;
import com.velvatra.core.api.MCMediationAdapter;
import com.velvatra.ctv.MHandler;
import com.velvatra.ctv.PluginListener;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the outside price plugin (outside code), the host class the SDK's plugin bridge
 * finds by name. register(callback) keeps the SDK's callback and sets this plugin as the listener
 * on MHandler. Events: 0 init (ignored), 1 ad filled (answered with code 0 and a
 * price read from the filled ad's data: the "price" of its unit's content JSON, per thousand
 * impressions; without one the answer carries an error), 2 server compare (answered with code 1
 * and an error: this plugin has no compare server). Answers go out on the plugin's own thread.
 */
public class PricePlugin implements PluginListener {

    private static final PricePlugin INSTANCE = new PricePlugin();

    private static volatile PriceCallback callback;

    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "price-plugin");
        t.setDaemon(true);
        return t;
    });

    /**
     * Called by the SDK (by reflection) with its callback; sets the plugin on MHandler.
     */
    public static void register(PriceCallback cb) {
        callback = cb;
        MHandler.setPluginListener(INSTANCE);
    }

    @Override
    public void onEvent(int eventType, final Map<String, Object> params) {
        if (eventType == 1) {
            executor.execute(() -> answerFilled(params));
        } else if (eventType == 2) {
            executor.execute(() -> answerCompare(params));
        }
    }

    private void answerFilled(Map<String, Object> params) {
        long start = System.currentTimeMillis();
        Map<String, Object> result = new HashMap<>();
        result.put("m_t_d", params.get("m_t_d"));
        double price = priceOf(params.get("adt"));
        if (price > 0) {
            result.put("prc", price);
            result.put("err", "");
        } else {
            result.put("err", "no price in ad data");
        }
        long end = System.currentTimeMillis();
        result.put("url", "");
        result.put("start_t", start);
        result.put("end_t", end);
        result.put("time", end - start);
        send(0, result);
    }

    private void answerCompare(Map<String, Object> params) {
        long start = System.currentTimeMillis();
        Map<String, Object> result = new HashMap<>();
        result.put("pl_id", params.get("pl_id"));
        result.put("cp_id", params.get("cp_id"));
        result.put("err", "compare not supported");
        result.put("url", "");
        long end = System.currentTimeMillis();
        result.put("start_t", start);
        result.put("end_t", end);
        result.put("time", end - start);
        send(1, result);
    }

    /** The "price" of the filled ad's unit content, or 0 when it has none. */
    private static double priceOf(Object adapter) {
        if (!(adapter instanceof MCMediationAdapter)) {
            return 0;
        }
        MCLoadInfo loadInfo = ((MCMediationAdapter) adapter).getLoadInfo();
        AdUnitConfig unit = loadInfo != null ? loadInfo.getMediationUnitInfo() : null;
        JSONObject content = unit != null ? unit.getContentJson() : null;
        return content != null ? content.optDouble("price", 0) : 0;
    }

    private static void send(int code, Map<String, Object> result) {
        PriceCallback cb = callback;
        if (cb != null) {
            cb.onResult(code, result);
        }
    }
}
