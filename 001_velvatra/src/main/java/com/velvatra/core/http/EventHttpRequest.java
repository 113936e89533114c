package com.velvatra.core.http;

import android.content.Context;

import com.velvatra.core.load.SdkManager;
import com.velvatra.core.tracking.ErrorInfo;
import com.velvatra.core.util.Base64Codec;
import com.velvatra.core.util.Md5Util;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Upload of a batch of stored events (TK or DA). POSTs the gzipped JSON
 * {"common":B64(params),"data":B64([event,...]),"api_ver":"1.0","sign":..}, where sign is
 * md5(signKey + "api_ver=1.0&common=<common>&data=<data>"): the same signed form ReportRequest
 * sends. A {"code":0} reply is success; any other code, a non-200 status or a network failure goes
 * to the listener's onError.
 */
public abstract class EventHttpRequest extends HttpLoader {

    public final Context context;
    /**
     * The strategy's tcp_tk_da_type (0 when there is none), sent in common so the server can tell
     * a batch that also went out over TCP.
     */
    public final int type;
    public final String appId;
    public final String signKey;

    public EventHttpRequest(Context context, int type) {
        this.context = context;
        this.type = type;
        // Read once, so later changes in SdkManager do not reach a request already built.
        this.appId = SdkManager.getInstance().getAppId();
        this.signKey = SdkManager.getInstance().getSignKey();
    }

    /**
     * The events of the batch, one element each.
     */
    public abstract JSONArray buildData();

    @Override
    public boolean isAsync() {
        return true;
    }

    @Override
    public int getRequestMethod() {
        return 1;
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // Matches getBody, which gzips the signed JSON.
        headers.put("Content-Encoding", "gzip");
        headers.put("Content-Type", "application/json;charset=utf-8");
        return headers;
    }

    @Override
    public boolean isJsonResponse() {
        return true;
    }

    @Override
    public boolean isSuccessCode(int code) {
        return code == HttpURLConnection.HTTP_OK;
    }

    @Override
    public String getSignKey() {
        return signKey;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public String getPath() {
        return appId;
    }

    /**
     * Device and user parameters in one object, with app_id, the custom map and the transport
     * type.
     */
    @Override
    public JSONObject getPublicParams() {
        JSONObject params = buildCommonParams(getCacheMode(), appId);
        try {
            params.put("tcp_tk_da_type", type);
        } catch (Throwable ignored) {
        }
        return params;
    }

    /**
     * Device and user parameters in one object, with app_id and the custom map; the common part of
     * the event and ANR uploads.
     */
    public static JSONObject buildCommonParams(int cacheMode, String appId) {
        JSONObject params = ReportParams.buildDeviceParams(cacheMode);
        JSONObject userParams = ReportParams.buildUserParams(cacheMode);
        try {
            params.put("app_id", appId);
            if (userParams != null) {
                for (Iterator<String> it = userParams.keys(); it.hasNext(); ) {
                    String key = it.next();
                    params.put(key, userParams.opt(key));
                }
            }
            Map<String, Object> customParams = SdkManager.getInstance().getCustomMap();
            if (customParams != null && !customParams.isEmpty()) {
                JSONObject customJson = new JSONObject();
                for (Map.Entry<String, Object> entry : customParams.entrySet()) {
                    if (entry.getValue() != null) {
                        customJson.put(entry.getKey(), entry.getValue().toString());
                    }
                }
                params.put("custom", customJson);
            }
        } catch (Throwable ignored) {
        }
        return params;
    }

    @Override
    public String buildSignedQuery() {
        JSONObject result = new JSONObject();
        try {
            String common = Base64Codec.encodeBase64String(getPublicParams().toString());
            String data = Base64Codec.encodeBase64String(buildData().toString());
            // The receiver rebuilds this exact string to check the sign.
            String sign = Md5Util.md5(signKey + "api_ver=" + getApiVersion() + "&common=" + common
                    + "&data=" + data);
            result.put("common", common);
            result.put("data", data);
            result.put("api_ver", getApiVersion());
            result.put("sign", sign);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    @Override
    public byte[] getBody() {
        return gzipCompress(buildSignedQuery());
    }

    /**
     * An event is sent as a JSON object when its text parses as one, else as the text itself.
     */
    public static Object toEvent(String content) {
        try {
            return new JSONObject(content);
        } catch (JSONException | NullPointerException e) {
            return content;
        }
    }

    @Override
    public Map<String, Object> getExtraParams() {
        return null;
    }

    @Override
    public void onFailure(String msg, ErrorInfo errorInfo) {
    }

    @Override
    public void attachErrorInfo(ErrorInfo errorInfo) {
    }

    @Override
    public Object parseResponse(Map<String, List<String>> headerFields, Object rspData)
            throws IOException {
        return rspData;
    }
}
