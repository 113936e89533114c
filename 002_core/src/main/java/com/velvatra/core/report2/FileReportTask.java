/*
 * Turns a file into a cached report body for channel 4. createBody builds an AnrTraceReport from
 * the file, a byte cap, request parameters, the status code and message set through setTarget, and
 * an optional category. Later calls reuse that body until release runs clearCache. buildParams
 * merges device parameters, user parameters, the SDK app id and the SDK custom map into one JSON
 * object.
 */
package com.velvatra.core.report2;

import com.velvatra.core.http.ReportParams;
import com.velvatra.core.payload.AnrTraceReport;
import com.velvatra.core.payload.CachedBody;
import com.velvatra.core.payload.PayloadBody;
import com.velvatra.core.load.SdkManager;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class FileReportTask extends CachedBody {

    public final File file;
    public final long maxBytes;
    public final String category;
    public AnrTraceReport cachedTask;

    public FileReportTask(File file, long maxBytes) {
        this.file = file;
        this.maxBytes = maxBytes;
        this.category = null;
    }

    public FileReportTask(File file, long maxBytes, String category) {
        this.file = file;
        this.maxBytes = maxBytes;
        this.category = category;
    }

    @Override
    public int getChannel() {
        return 4;
    }

    @Override
    public int getPriority() {
        // ReportTask.getType passes this 14 on to the dispatcher as the type.
        return com.velvatra.core.report2.ReportTask.TYPE_FOURTEEN;
    }

    @Override
    public boolean isEnabled() {
        // isGzip returns this, so the dispatcher is told the body is not gzip-compressed.
        return false;
    }

    @Override
    public PayloadBody createBody() {
        // The body is built once, so a setTarget call after the first createBody doesn't reach the
        // cached body.
        if (cachedTask == null) {
            try {
                cachedTask = new AnrTraceReport(file, maxBytes, buildParams(), statusCode, statusMessage, category);
            } catch (IOException ignore) {
                // Nothing is cached on failure, so the next call tries again.
                return null;
            }
        }
        return cachedTask;
    }

    /**
     * The send mode (1: socket) and the address the file goes to; both travel in the body as its
     * send channel fields, so they must be set before the body is built.
     */
    public void setTarget(int sendMode, String address) {
        setStatus(sendMode, address);
    }

    public void release() {
        clearCache();
    }

    public final JSONObject buildParams() {
        JSONObject headers = ReportParams.buildDeviceParams(getChannel());
        JSONObject params = ReportParams.buildUserParams(getChannel());
        // If there are no device parameters, the result is null and user parameters, app id and
        // custom map are all skipped.
        if (headers != null) {
            Map custom;
            try {
                headers.put("app_id", SdkManager.getInstance().getAppId());
                if (params != null) {
                    Iterator keys = params.keys();
                    while (keys.hasNext()) {
                        String key = (String) keys.next();
                        // User keys are put after app_id and the device keys, so on a clash the
                        // user value wins.
                        headers.put(key, params.opt(key));
                    }
                }
                custom = SdkManager.getInstance().getCustomMap();
            } catch (JSONException e) {
                // A JSON failure returns what was merged so far, without the custom map.
                return headers;
            }
            if (custom != null) {
                try {
                    if (custom.size() > 0) {
                        JSONObject customObj = new JSONObject();
                        for (String key : (Set<String>) custom.keySet()) {
                            Object value = custom.get(key);
                            // Null values are dropped and others stored as their toString text; an
                            // Integer 5 becomes "5".
                            if (value == null) continue;
                            customObj.put(key, value.toString());
                        }
                        headers.put("custom", customObj);
                        return headers;
                    }
                } catch (Throwable ignore) {
                }
            }
        }
        return headers;
    }
}
