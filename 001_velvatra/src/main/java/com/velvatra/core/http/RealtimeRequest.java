/*
 * Builds and sends a realtime status request whose URL, headers, signed body and shared parameters
 * are supplied to the HttpLoader base through overridden hooks. `request` records start clocks,
 * resets the cancel flag and hands off to `doRequest`. The base then reads the hooks below.
 * `parseResponse` reports timing on a reply and `onFailure` reports the error, both tagged "rt"
 * with `source` as a string. The request parameters are fixed at construction, while the two
 * start-time fields are rewritten on every `request` call.
 */
package com.velvatra.core.http;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.velvatra.core.agent.AgentEventManager;
import com.velvatra.core.cache2.AnrUrlHelper;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.metrics.AdMetricsManager;
import com.velvatra.core.tracking.ErrorInfo;
import com.velvatra.core.util.DeviceInfo;
import com.velvatra.core.util.Logger;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 实时状态通道
 *
 */
public class RealtimeRequest extends HttpLoader {
    /**
     * Log tag used by `getPublicParams`.
     */
    public static final String TAG2 = "k";

    public final String type;
    public final String placementIds;
    public final String formats;
    public final String traceId;
    public final int source;

    /**
     * Wall-clock start, set in `request` and passed to the timing report in `parseResponse`.
     */
    public long startTime;
    /**
     * Monotonic start from `elapsedRealtime`, so the reported duration is unaffected by changes to
     * the device clock.
     */
    public long startElapsed;
    public final Context context;

    public RealtimeRequest(Context context, String type, String placementIds, String formats,
                           String traceId, int source) {
        this.context = context;
        this.type = type;
        this.placementIds = placementIds;
        this.formats = formats;
        this.traceId = traceId;
        this.source = source;
    }

    @Override
    public void request(int maxTryTimes, ResultListener listener) {
        // Both clocks are captured before `doRequest` so the duration covers the whole call,
        // including retries up to `maxTryTimes`.
        startTime = System.currentTimeMillis();
        startElapsed = SystemClock.elapsedRealtime();
        // Clearing the inherited flag lets an instance that was cancelled earlier be requested
        // again.
        this.cancelled = false;
        this.listener = listener;
        doRequest(maxTryTimes);
    }

    @Override
    public int getRequestMethod() {
        return 1;
    }

    @Override
    public String getUrl() {
        // The base comes from AnrUrlHelper. type is always sent. formats is added only
        // for "smart_cache" and placement_ids only for "placement". All values are appended
        // exactly as given.
        StringBuilder result = new StringBuilder(AnrUrlHelper.getInstance().getTargetUrl());
        result.append("?type=").append(type);
        // For example, type "placement", placementIds "a,b" and traceId "t1" give
        // base?type=placement&api_ver=1.0&placement_ids=a,b&traceid=t1, and an empty traceId drops
        // the traceid parameter.
        result.append("&api_ver=1.0");
        if ("smart_cache".equals(type) && !TextUtils.isEmpty(formats)) {
            result.append("&formats=").append(formats);
        }
        if ("placement".equals(type) && !TextUtils.isEmpty(placementIds)) {
            result.append("&placement_ids=").append(placementIds);
        }
        if (!TextUtils.isEmpty(traceId)) {
            result.append("&traceid=").append(traceId);
        }
        return result.toString();
    }

    @Override
    public Map<String, String> getHeaders() {

        Map<String, String> headers = new HashMap<>();
        headers.put("Accept-Encoding", "gzip");
        headers.put("Content-Type", "application/json;charset=utf-8");
        return headers;
    }

    @Override
    public byte[] getBody() {
        try {
            // Encodes the signed query as UTF-8. If that throws, it calls `buildSignedQuery` again
            // and encodes with the platform default charset.
            return buildSignedQuery().getBytes("utf-8");
        } catch (Exception e) {
            return buildSignedQuery().getBytes();
        }
    }

    @Override
    public boolean isSuccessCode(int code) {
        return false;
    }

    @Override
    public String getPath() {
        return SdkManager.getInstance().getAppId();
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public String getSignKey() {
        return SdkManager.getInstance().getAppKey();
    }

    @Override
    public Map<String, Object> getExtraParams() {
        return null;
    }

    @Override
    public JSONObject getPublicParams() {
        // Starts from device parameters built for cache mode 3 from `getCacheMode`, then adds app
        // and SDK fields.
        JSONObject result = ReportParams.buildDeviceParams(getCacheMode());
        try {
            result.put("app_id", SdkManager.getInstance().getAppId());
            result.put("nw_ver", DeviceInfo.getNetworkVersion());
            String sySEmpty = SdkManager.getInstance().getSyId();
            // sy_id and bk_id are sent only when non-empty, while is_first_launch_req and deny are
            // always put.
            if (!TextUtils.isEmpty(sySEmpty)) {
                result.put("sy_id", sySEmpty);
            }
            String bkIdEmpty = SdkManager.getInstance().getBkId();
            if (!TextUtils.isEmpty(bkIdEmpty)) {
                result.put("bk_id", bkIdEmpty);
            }
            String isFirst = SdkManager.getFirstLaunchFlag();
            result.put("is_first_launch_req", isFirst);
            result.put("deny", DeviceInfo.formatDenyInfo(SdkManager.getInstance().getDenyConfig()));
            JSONObject metrics = AdMetricsManager.getInstance().getFullMetrics();
            // rt_metric and custom are attached only when their sources return non-null.
            if (metrics != null) {
                result.put("rt_metric", metrics);
            }
            Logger.logInfo(TAG2, "[v4210] getBaseInfoObject: is_first_launch_req=" + isFirst + ", rt_metric=" + ((metrics != null) ? "attached" : "null"));
            JSONObject custom = ReportParams.mapToJson(SdkManager.getInstance().getCustomMap());
            if (custom != null) {
                result.put("custom", custom);
            }
        } catch (JSONException e) {
            // 忽略
        }
        // A JSONException stops the additions early, and the object is returned with whatever
        // fields were put before it.
        return result;
    }

    public String getType() {
        return type;
    }

    public int getSource() {
        return source;
    }

    @Override
    public Object parseResponse(Map<String, List<String>> headers, Object obj) throws IOException {
        // Reports wall start, wall end and monotonic elapsed time, then returns the body unchanged
        // for the base to handle.
        AgentEventManager.reportHostCallbackTime("rt", null,
                startTime, System.currentTimeMillis(),
                SystemClock.elapsedRealtime() - startElapsed, "2", "1", String.valueOf(source));
        return obj;
    }

    @Override
    public void attachErrorInfo(ErrorInfo errorInfo) {

    }

    @Override
    public void onFailure(String message, ErrorInfo errorInfo) {
        // errorInfo's getters are called directly, so it must be non-null; the URL is rebuilt by
        // `getUrl` from the current fields.
        AgentEventManager.reportErrorAgent("rt", errorInfo.getErrorCode(),
                errorInfo.getErrorMsg(), getUrl(), "", "", "", "2", "1", String.valueOf(source));
    }

    @Override
    public boolean isJsonResponse() {
        return true;
    }

    @Override
    public int getCacheMode() {
        return 3;
    }

    @Override
    public String getCacheKey() {
        // For example, app id "123" with type "smart_cache" gives "123_rt_smart_cache", so each
        // type gets its own cache entry per app.
        return SdkManager.getInstance().getAppId() + "_rt_" + type;
    }

}
