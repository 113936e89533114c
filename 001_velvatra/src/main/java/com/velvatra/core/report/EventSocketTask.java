/*
 * Builds the body of an event batch for the TCP connection. Subclasses supply the event array
 * through buildData. getBody wraps that array with the shared common fields, Base64-encodes both
 * parts, signs them and gzips the result. Every such batch is sent at high priority.
 */
package com.velvatra.core.report;

import com.velvatra.core.load.SdkManager;
import com.velvatra.core.util.Base64Codec;
import com.velvatra.core.util.Md5Util;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A batch of stored events sent over the TCP connection. The body is the gzipped signed JSON
 * {"common","data","api_ver","sign"} that the HTTP upload sends too, with rpid and rate in common.
 */
public abstract class EventSocketTask extends Payload {

    /**
     * The events of the batch, one element each.
     */
    public abstract JSONArray buildData();

    @Override
    public int getLevel() {
        return PRIORITY_HIGH;
    }

    @Override
    public boolean isGzip() {
        return true;
    }

    @Override
    public byte[] getBody() {
        return gzip(buildPayload());
    }

    public final String buildPayload() {
        JSONObject params = new JSONObject();
        try {
            JSONObject common = getCommonJson();
            JSONObject user = getBaseJson();
            common.put("app_id", SdkManager.getInstance().getAppId());
            // Keys from getBaseJson are copied into common after app_id, so a key of the same name
            // there replaces the earlier value.
            for (Iterator<String> it = user.keys(); it.hasNext(); ) {
                String key = it.next();
                common.put(key, user.opt(key));
            }
            common.put("tcp_tk_da_type", rpid);
            common.put("tcp_rate", rate);
            Map<String, Object> customMap = SdkManager.getInstance().getCustomMap();
            if (customMap != null && !customMap.isEmpty()) {
                JSONObject custom = new JSONObject();
                // Custom values are sent as their string form, and entries with a null value are
                // left out.
                for (Map.Entry<String, Object> entry : customMap.entrySet()) {
                    if (entry.getValue() != null) {
                        custom.put(entry.getKey(), entry.getValue().toString());
                    }
                }
                common.put("custom", custom);
            }
            String commonB64 = Base64Codec.encodeBase64String(common.toString());
            String data = Base64Codec.encodeBase64String(buildData().toString());
            String apiVer = "1.0";
            // The signature covers the sign key followed by the three fields in alphabetical
            // order, taken over their Base64 forms rather than the raw JSON.
            String sign = Md5Util.md5(SdkManager.getInstance().getSignKey() + "api_ver=" + apiVer
                    + "&common=" + commonB64 + "&data=" + data);
            params.put("common", commonB64);
            params.put("data", data);
            params.put("api_ver", apiVer);
            params.put("sign", sign);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return params.toString();
    }
}
