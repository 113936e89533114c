/*
 * Builds an asynchronous HTTP report that sends a list of stack-trace strings, each paired with
 * CPU and memory details, to the URL supplied by AnrUrlHelper. The constructor captures the app id
 * and sign key from SdkManager. getBody calls buildSignedQuery, which Base64-encodes the public
 * parameters (device, user and custom fields) and a per-stack data array, and signs both with an
 * MD5 of the sign key plus a query-style string. The resulting JSON is passed through
 * gzipCompress, matching the gzip and JSON headers.
 */
package com.velvatra.core.http;

import android.content.Context;

import com.velvatra.core.load.SdkManager;
import com.velvatra.core.tracking.ErrorInfo;
import com.velvatra.core.cache2.AnrUrlHelper;
import com.velvatra.core.util.Base64Codec;
import com.velvatra.core.util.DeviceInfo;
import com.velvatra.core.util.Md5Util;
import com.velvatra.core.device.MemoryInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportRequest extends HttpLoader {

    public static final String TYPE_NAME = "a";
    public Context context;
    public String appId;
    public String signKey;
    public boolean pending = false;
    /**
     * Stack traces to report, one entry per report item.
     */
    public List<String> stacks;
    public int reportType;
    public long sdkTime;

    /**
     * appId and signKey are read from the SdkManager singleton once, here, so later changes there
     * do not reach an existing request.
     */
    public ReportRequest(Context context, int type, List<String> stackString, long sdkTime) {
        this.context = context;
        reportType = type;
        stacks = stackString;
        appId = SdkManager.getInstance().getAppId();
        signKey = SdkManager.getInstance().getSignKey();
        this.sdkTime = sdkTime;
    }

    @Override
    public boolean isAsync() {
        return true;
    }

    @Override
    public int getRequestMethod() {
        return 1;
    }

    /**
     * 获取请求路径
     *
     * @return The url
     */
    @Override
    public String getUrl() {
        return AnrUrlHelper.getInstance().getAnrUrl();
    }

    /**
     * 请求协议头
     */
    @Override
    public Map<String, String> getHeaders() {
        // The gzip encoding header matches getBody, which compresses the signed JSON before it is
        // sent.
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Encoding", "gzip");
        headers.put("Content-Type", "application/json;charset=utf-8");
        return headers;
    }

    /**
     * 获取加签参数
     */
    @Override
    public String getSignKey() {
        return this.signKey;
    }

    @Override
    public Context getContext() {
        return this.context;
    }

    @Override
    public String getPath() {
        return this.appId;
    }

    /**
     * 获取请求的公共参数
     */
    @Override
    public JSONObject getPublicParams() {
        // Both builders receive getCacheMode(), which this class fixes at 6.
        JSONObject params = ReportParams.buildDeviceParams(getCacheMode());
        JSONObject userParams = ReportParams.buildUserParams(getCacheMode());
        Map<String, ?> customParams;
        // A JSONException while copying app_id or user keys returns the params gathered so far and
        // skips the custom map entirely.
        try {
            params.put("app_id", appId);
            // User keys are written over the device params, so a user key named app_id would
            // replace the value put just above.
            for (Iterator it = userParams.keys(); it.hasNext(); ) {
                String key = (String) it.next();
                params.put(key, userParams.opt(key));
            }

            customParams = SdkManager.getInstance().getCustomMap();
        } catch (JSONException e) {
            return params;
        }
        // Custom values are stored as strings and null values are skipped. An empty map adds no
        // custom object, and any error here is swallowed so the params are still returned.
        if (customParams != null) {
            try {
                if (customParams.size() > 0) {
                    JSONObject customJson = new JSONObject();
                    for (String key : customParams.keySet()) {
                        Object value = customParams.get(key);
                        if (value != null) {
                            customJson.put(key, value.toString());
                        }
                    }
                    params.put("custom", customJson);
                }
            } catch (Throwable localThrowable) {
            }
        }
        return params;
    }

    @Override
    public int getCacheMode() {
        return 6;
    }

    @Override
    public String buildSignedQuery() {
        // Fields go into result only after encoding and signing succeed, so an exception before
        // the first result.put returns the string {}.
        JSONObject result = new JSONObject();
        try {
            String common = Base64Codec.encodeBase64String(getPublicParams().toString());
            JSONArray dataArray = new JSONArray();
            // A null or empty stacks list still produces a signed request whose data is the Base64
            // of [].
            if (stacks != null && !stacks.isEmpty()) {
                // The order of the array is the same as the traversal order of the data array.
                for (String stackItem : stacks) {
                    // CPU and memory values are read again for every stack item, and each
                    // sub-object is stored as a JSON string rather than a nested object.
                    JSONObject item = new JSONObject();
                    JSONObject cpuJson = new JSONObject();
                    cpuJson.put("cpu_info_s", DeviceInfo.getCpuInfo());
                    cpuJson.put("cpu_core_c", MemoryInfo.getInstance().getCpuCoreCount());
                    JSONObject memJson = new JSONObject();
                    memJson.put("mem_t_s", MemoryInfo.getInstance().getTotalMemory());
                    JSONObject stackJson = new JSONObject();
                    stackJson.put("stack_s", stackItem);
                    item.put("sdk_time", sdkTime);
                    item.put("sdk_start_time", SdkManager.getInstance().getSdkStartTime());
                    item.put("cpu_d", cpuJson.toString());
                    item.put("mem_d", memJson.toString());
                    item.put("stack_d", stackJson.toString());
                    dataArray.put(item);
                }
            }
            String dataStr = Base64Codec.encodeBase64String(dataArray.toString());

            // The sign key is joined directly to the query text. With signKey k, common c and data
            // d, this gives kapi_ver=1.0&common=c&data=d. The signed common and data are the same
            // strings placed in result.
            String preSign =
                    signKey + "api_ver" + "=" + "1.0" + "&" + "common" + "=" + common + "&" + "data" + "=" + dataStr;
            /**
             * 获取sign
             */
            String sign = Md5Util.md5(preSign);
            result.put("common", common);
            result.put("data", dataStr);
            result.put("api_ver", "1.0");
            result.put("sign", sign);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return result.toString();
    }

    /**
     * 离线标记
     */
    public void putOfflineFlag(JSONObject json, int mode) {
        if (json != null) {
            try {
                // A null json is ignored, and a put failure only prints the stack trace.
                json.put("ofl", mode);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public Map<String, Object> getExtraParams() {
        return null;
    }

    @Override
    public void onFailure(String message, ErrorInfo errorInfo) {
    }

    @Override
    public boolean isSuccessCode(int i) {
        return false;
    }

    @Override
    public void attachErrorInfo(ErrorInfo info) {
    }

    @Override
    public Object parseResponse(Map<String, List<String>> headers, Object data) throws IOException {
        // Headers are ignored and the response data is returned unchanged.
        return data;
    }

    @Override
    public byte[] getBody() {
        // The body is rebuilt on every call, so device, user and custom values are read again each
        // time.
        return gzipCompress(buildSignedQuery());
    }
}
