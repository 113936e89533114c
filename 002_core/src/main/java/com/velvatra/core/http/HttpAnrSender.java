package com.velvatra.core.http;

import android.content.Context;
import android.text.TextUtils;

import com.velvatra.core.cache2.AnrUrlHelper;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.payload.AnrTraceReport;
import com.velvatra.core.payload.PayloadBody;
import com.velvatra.core.payload.ProtoRequestBody;
import com.velvatra.core.tracking.ErrorInfo;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Uploads one ANR trace file over HTTP: a POST of the gzipped protobuf {@link AnrTraceReport}
 * (device and user parameters, the ANR time, the trace file streamed inline and the extra ANR
 * info as its tag), signed with the app's sign key. Any HTTP 200 reply is success.
 */
public class HttpAnrSender extends ProtoRequestBody {

    public final Context context;
    public final File anrFile;
    public final long reportTime;
    /** Upload address; empty means the ANR url of the strategy (or the default). */
    public final String url;
    public final String anrMsg;
    public final String appId;
    public final String signKey;

    public HttpAnrSender(Context context, File anrFile, long reportTime, String url, String anrMsg) {
        this.context = context;
        this.anrFile = anrFile;
        this.reportTime = reportTime;
        this.url = url;
        this.anrMsg = anrMsg;
        this.appId = SdkManager.getInstance().getAppId();
        this.signKey = SdkManager.getInstance().getSignKey();
    }

    /** Sends the file; the outcome reaches the listener. */
    public void load(int requestId, ResultListener listener) {
        request(requestId, listener);
    }

    /** Drops the encoded body. */
    public void release() {
        clearCache();
    }

    /**
     * Null when the trace file is gone; the body is then empty.
     */
    @Override
    public PayloadBody buildPayload() {
        try {
            return new AnrTraceReport(anrFile, reportTime, buildMeta(), 0, null, anrMsg);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Device and user parameters in one object, with app_id and the custom map.
     */
    public final JSONObject buildMeta() {
        return EventHttpRequest.buildCommonParams(getCacheMode(), appId);
    }

    @Override
    public String getUrl() {
        return TextUtils.isEmpty(url) ? AnrUrlHelper.getInstance().getAnrUrl() : url;
    }

    @Override
    public int getRequestMethod() {
        return 1;
    }

    @Override
    public boolean isSuccessCode(int code) {
        return code == HttpURLConnection.HTTP_OK;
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
    public Map<String, Object> getExtraParams() {
        return null;
    }

    @Override
    public String getSignKey() {
        return signKey;
    }

    @Override
    public void onFailure(String msg, ErrorInfo errorInfo) {
    }

    @Override
    public void attachErrorInfo(ErrorInfo errorInfo) {
    }

    @Override
    public Object parseResponse(Map<String, List<String>> headerFields, Object rspData) {
        return rspData;
    }
}
