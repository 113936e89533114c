/*
 * Wraps android.util.Log with SDK-level helpers. Most entry points first check SdkManager's
 * isLogEnabled and return silently when it is off, but logChunked, logIfError and logBoxed print
 * without that check. Plain text goes through logChunked, either at info level via logIfEnabled or
 * at error level with an optional throwable via logThrowable. Ad events and API calls are first
 * assembled into JSONObjects. Mediation results go through logIfError to logBoxed, which
 * pretty-prints JSON between border lines. Many one-line wrappers only fix a tag or a level.
 */
package com.velvatra.core.util;

import android.text.TextUtils;
import android.util.Log;

import com.velvatra.core.defaults.DefaultConfig;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.tracking.AdTrackingInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LogUtils {
    public static final String TAG_VELVATRA = "velvatra";
    public static final String TAG_API = "velvatra_api";
    public static final String TAG_MEDIATION = "velvatra_mediation";
    /**
     * Levels understood by logBoxed; any other value prints at info level.
     */
    public static final int LEVEL_INFO=0;
    public static final int LEVEL_ERROR=1;
    public static final int LEVEL_WARN=2;

    public static void logIfEnabled(String tag, String msg) {
        if (SdkManager.getInstance().isLogEnabled()) {
            // Info level with no throwable, unlike logThrowable, which prints at error level.
            logChunked(tag, msg, false, null);
        }
    }

    public static void logAdEvent(AdTrackingInfo adTrackingInfo, String action, String result, String errorMsg) {
        if(!SdkManager.getInstance().isLogEnabled()){
            return;
        }

        // Null tracking info is dropped without logging.
        if (adTrackingInfo == null) {
            return;
        }
        JSONObject json = new JSONObject();
        // JSONObject.put removes a key whose value is null, so absent fields are simply left out;
        // a failing put stops the filling, but the partly built object is still logged.
        try {
            json.put("placementId", adTrackingInfo.getPlacementId());
            json.put("adType",adTrackingInfo.getFormat());
            json.put("action", action);
            json.put("loadType",adTrackingInfo.getRefreshType());
            json.put("result", result);
            json.put("segmentId", adTrackingInfo.getSegId());
            json.put("adSourceId",adTrackingInfo.getAdSourceId());
            json.put("mediationId",adTrackingInfo.getMediationId());
            json.put("mediationVersion",adTrackingInfo.getNwVer());
            json.put("mediationContent",adTrackingInfo.getMediationContent());
            json.put("networkName",adTrackingInfo.getNwFirmName());
            json.put("networkPlacementId",adTrackingInfo.getNetworkPlId());
            json.put("msg",errorMsg);
            json.put("imp_weight",adTrackingInfo.getImpWeight());
            json.put("request_num",adTrackingInfo.getRequestNum());
            json.put("request_next_ad_time",adTrackingInfo.getRequestNextAdTime());
            json.put("cache_count",adTrackingInfo.getCacheCount());
            json.put("handle_class",adTrackingInfo.getPlacementName());
        } catch (Throwable ignore) {
        }
        // Printed as one compact info line under the mediation tag, not in boxed form.
        logIfEnabled(TAG_MEDIATION, json.toString());
    }


    public static void logMediation(String action, String placementId, String adType, String errorMsg) {
        if(!SdkManager.getInstance().isLogEnabled())return;

        try {
            JSONObject json = new JSONObject();
            // The caller's action argument goes under "result", while "action" holds a fixed
            // constant.
            json.put("action", DefaultConfig.AdConstants.MEDIATION_ACTION);
            json.put("result", action);
            json.put("placementId", placementId);
            json.put("adtype", adType);
            json.put("errorMsg", errorMsg);
            // Only when the action equals the failed-result constant is the box printed at error
            // level; otherwise it is printed at info level.
            boolean logError = TextUtils.equals(DefaultConfig.AdConstants.RESULT_FAILED, action);
            logIfError(TAG_MEDIATION, json.toString(), logError);
        } catch (Throwable ignore) {
        }
    }

    public static void logIfError(String tag, String msg, boolean isError) {
        if (isError) {
            logBoxed(tag, msg, LEVEL_ERROR);
        } else {
            logBoxed(tag, msg, LEVEL_INFO);
        }
    }

    public static void logApiMessage(String msg) {
        logIfEnabled(TAG_API, msg);
    }

    public static void logVelvatraPlain(String msg) {
        // Prints at error level through logThrowable, whereas logVelvatraMessage prints the same
        // tag at info level.
        logThrowable(TAG_VELVATRA, msg, null);
    }

    public static void logVelvatraMessage(String msg) {
        logIfEnabled(TAG_VELVATRA, msg);
    }

    public static void logApiPlain(String msg) {
        // Error level under the API tag; logApiMessage is the info-level form.
        logThrowable(TAG_API, msg, null);
    }
    public static void logThrowable(String tag, String msg, Throwable th) {
        if (SdkManager.getInstance().isLogEnabled()) {
            logChunked(tag, msg, true, th);
        }
    }

    // 按 tag 长度分段输出，避免单条日志过长被截断
    public static void logChunked(String tag, String msg, boolean isError, Throwable th) {
        // Chunk size shrinks as the tag grows. Tag "velvatra" (5 chars) gives 1996-char pieces, so a
        // 5000-char message prints as 1996 + 1996 + 1008.
        int len = 2001 - tag.length();
        // Each pass prints the first len characters and keeps the rest; for the tag velvatra_api
        // (12 characters) len is 1989, so a 4000-character message prints as 1989, 1989 and 22
        // characters.
        while (msg.length() > len) {
            if (isError) {
                // With isError set, the same throwable is attached to every chunk, so its stack
                // trace repeats once per piece.
                Log.e(tag, msg.substring(0, len), th);
            } else {
                Log.i(tag, msg.substring(0, len));
            }
            msg = msg.substring(len);
        }
        if (isError) {
            // The remainder, even if empty, is printed once after the loop.
            Log.e(tag, msg, th);
        } else {
            Log.i(tag, msg);
        }
    }

    public static void logApi(String placementId, String adType, String api, String result, String message) {
        logApiRecord(placementId, adType, api, result, message,false);
    }

    public static void logApiRecord(String placementId, String adType, String api, String result, String message, boolean portrait) {
        if(!SdkManager.getInstance().isLogEnabled()){
            return;
        }

        try {
            JSONObject json = new JSONObject();
            json.put("placementId", placementId);
            json.put("adtype", adType);
            json.put("api", api);
            json.put("result", result);
            json.put("reason",message);
            // Written straight to Log.i in one call under TAG_API, without chunking or boxing.
            Log.i(TAG_API, json.toString());
        } catch (Throwable ignore) {
        }
    }


    public static void logWarning(String tag, String msg){
        if (SdkManager.getInstance().isLogEnabled()) {
            Log.w(tag, msg);
        }
    }

    public static void logWait(String msg) {
        logWarning(TAG_VELVATRA, msg);
    }

    public static void logBoxed(String tag, String msg, int LEVEL) {

        // Splitting uses the system line separator, so each line of the pretty-printed JSON
        // becomes one prefixed line.
        String split = System.getProperty("line.separator");

        try {
            // Text starting with { or [ is reformatted with a four-space indent; if it fails to
            // parse, it is kept as given.
            if (msg.startsWith("{")) {
                //格式化 json 字符串，4 为缩进字符数
                msg = new JSONObject(msg).toString(4);
            } else if (msg.startsWith("[")) {
                msg = new JSONArray(msg).toString(4);
            }
        } catch (JSONException e) {
        }

        String top =     "\u2554\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550";
        String bottom =  "\u255a\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550";

        String[] split1 = msg.split(split);

        for (String item : split1) {
            // Each line gets the side marker and is appended below the top border; the bottom
            // border closes the block.
            top += "\n" + "\u2551 " + item;
        }
        // A space and newline are later put in front of the block so the top border starts on a
        // line of its own rather than after the logcat prefix.
        top += "\n" + bottom;


        //log处理
        String line = " \n" + top;

        //量级区分
        switch (LEVEL){
            case LEVEL_INFO:
                Log.i(tag, line);
                break;
            case LEVEL_ERROR:
                Log.e(tag, line);
                break;
            case LEVEL_WARN:
                Log.w(tag, line);
                break;
            default:
                Log.i(tag, line);
        }
    }

    public static void logTagged(String tag, String msg){
        // Error level under any tag the caller chooses.
        logThrowable(tag, msg, null);
    }

    public static void logModuleThrowable(String module, String msg, Throwable th) {
        // A module "x" gives the tag "velvatra_x".
        logThrowable(TAG_VELVATRA + "_" + module, msg, th);
    }

    /**
     * logModule prints at info level, while logModuleDetail and logModuleThrowable print at error
     * level, all under the composed module tag.
     */
    public static void logModule(String module, String msg) {
        logIfEnabled(TAG_VELVATRA + "_" + module, msg);
    }

    public static void logModuleDetail(String module, String msg) {
        logThrowable(TAG_VELVATRA + "_" + module, msg, null);
    }

    public static void logVelvatraThrowable(String msg, Throwable th) {
        logThrowable(TAG_VELVATRA, msg, th);
    }

    /**
     * Same effect as logVelvatraMessage: info level under TAG_VELVATRA.
     */
    public static void logVelvatraDetail(String msg) {
        logIfEnabled(TAG_VELVATRA, msg);
    }
    public static void logPlacementApi(String placementId,String adType,String api,String result,String reason){
        if (SdkManager.getInstance().isLogEnabled()) {
            String adTypeStr = "";
            // Type codes "0" to "4" map to display names from DefaultConfig; any other code leaves
            // the name empty.
            switch (adType) {
                case "0":
                    adTypeStr = DefaultConfig.AdConstants.AD_TYPE_NAME_0;
                    break;
                case "1":
                    adTypeStr = DefaultConfig.AdConstants.AD_TYPE_NAME_1;
                    break;
                case "2":
                    adTypeStr = DefaultConfig.AdConstants.AD_TYPE_NAME_2;
                    break;
                case "3":
                    adTypeStr = DefaultConfig.AdConstants.AD_TYPE_NAME_3;
                    break;
                case "4":
                    adTypeStr = DefaultConfig.AdConstants.AD_TYPE_NAME_4;
                    break;
            }
            // This check and the one inside logApiRecord read the same flag, so the record prints
            // exactly when logging is on.
            LogUtils.logApiRecord(placementId, adTypeStr, api, result, reason,false);
        }
    }

}
