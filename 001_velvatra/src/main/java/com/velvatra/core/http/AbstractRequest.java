package com.velvatra.core.http;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.velvatra.core.agent.AgentEventManager;
import com.velvatra.core.cache2.AnrUrlHelper;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.tracking.ErrorInfo;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * App strategy request. POSTs the gzipped signed body {"api_ver","p","p2","sign"} to the strategy
 * address and hands the "data" object of a {"code":0,"data":{..}} reply to the listener. The app id
 * is the cache key, so an HTTP 699 reply marks the app deleted until its Req-Next-Time.
 */
public class AbstractRequest extends HttpLoader {
    public final Context context;
    public final String appId;
    public final String appKey;
    /**
     * Merged "cached"/"n_cache" values of the previous strategy, sent back as "cached" in p so the
     * server can leave out the parts the client already holds. Null or empty sends nothing.
     */
    public final Map<String, String> cacheParams;
    /**
     * Placement id sent as "pl_id" in p when not empty; the app request passes "".
     */
    public final String placementId;

    public long startTime;
    public long startElapsed;

    public AbstractRequest(Context context, String appId, String appKey, Map<String, String> cacheParams,
                           String placementId) {
        this.context = context;
        this.appId = appId;
        this.appKey = appKey;
        this.cacheParams = cacheParams;
        this.placementId = placementId;
    }

    /**
     * Same as request; the start times are kept for the callback-time report.
     */
    public void execute(int requestId, ResultListener listener) {
        request(requestId, listener);
    }

    @Override
    public void request(int requestId, ResultListener listener) {
        startTime = System.currentTimeMillis();
        startElapsed = SystemClock.elapsedRealtime();
        super.request(requestId, listener);
    }

    /**
     * The signed {p, p2, sign} object, as sent over TCP.
     */
    public JSONObject buildRequest() {
        return getSignedParams();
    }

    /**
     * Request type handed to the parameter builders (and to the custom handler) as cache mode.
     */
    public int getRequestType() {
        return 1;
    }

    @Override
    public int getCacheMode() {
        return getRequestType();
    }

    @Override
    public String getCacheKey() {
        return appId;
    }

    @Override
    public int getRequestMethod() {
        return 1;
    }

    @Override
    public String getUrl() {
        return AnrUrlHelper.getInstance().getBaseUrl();
    }

    @Override
    public Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        // Matches getBody, which gzips the signed JSON.
        headers.put("Content-Encoding", "gzip");
        headers.put("Accept-Encoding", "gzip");
        headers.put("Content-Type", "application/json;charset=utf-8");
        return headers;
    }

    @Override
    public byte[] getBody() {
        return gzipCompress(buildSignedQuery());
    }

    @Override
    public boolean isSuccessCode(int code) {
        return code == HttpURLConnection.HTTP_OK;
    }

    @Override
    public boolean isJsonResponse() {
        return true;
    }

    @Override
    public String getPath() {
        return appId;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public String getSignKey() {
        return appKey;
    }

    @Override
    public Map<String, Object> getExtraParams() {
        return null;
    }

    @Override
    public JSONObject getPublicParams() {
        JSONObject params = ReportParams.buildDeviceParams(getCacheMode());
        try {
            params.put(ReportParams.APP_ID, appId);
            if (!TextUtils.isEmpty(placementId)) {
                params.put(ReportParams.PL_ID, placementId);
            }
            if (cacheParams != null && !cacheParams.isEmpty()) {
                params.put(ReportParams.CACHED_A, new JSONObject(cacheParams));
            }
            // The strategy is saved with these params, and a change of them expires it.
            JSONObject custom = ReportParams.mapToJson(SdkManager.getInstance().getCustomMap());
            if (custom != null) {
                params.put(ReportParams.CUSTOM, custom);
            }
        } catch (Throwable ignored) {
        }
        return params;
    }

    @Override
    public Object parseResponse(Map<String, List<String>> headers, Object data) throws IOException {
        // data is the reply's "data" object (isJsonResponse), passed on unchanged.
        AgentEventManager.reportHostCallbackTime("app", null, startTime, System.currentTimeMillis(),
                SystemClock.elapsedRealtime() - startElapsed, "1", "1", "");
        return data;
    }

    @Override
    public void onFailure(String msg, ErrorInfo errorInfo) {
        AgentEventManager.reportErrorAgent("app", errorInfo.getErrorCode(), errorInfo.getErrorMsg(),
                currentUrl, "", "", "", "1", "1", "");
    }

    @Override
    public void attachErrorInfo(ErrorInfo errorInfo) {
    }
}
