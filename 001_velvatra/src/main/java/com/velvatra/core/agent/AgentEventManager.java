/*
 * Builds EventReport objects for SDK telemetry, one static method per event kind, each stamping a
 * fixed adKey and filling the generic msg slots from tracking info, errors or caller strings. Each
 * report builder passes its report to sendEvent, which drops it when it is null or the SDK has no
 * Context, fills psid and sessionId from SdkManager, stamps a wall-clock timestamp and hands it to
 * EventManager.saveAgent. Many builders wrap their work in try/catch and discard failures, so a
 * problem there does not reach the caller. isEventAllowed and isEventAllowedByMap decide from
 * RemoteConfig tables whether a report with a given adKey and format may be sent.
 */
package com.velvatra.core.agent;

import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdapterError;
import com.velvatra.core.api.MCError;
import com.velvatra.core.bidding.PriceConfig;
import com.velvatra.core.dispatch2.EventManager;
import com.velvatra.core.load.CacheInfo;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.defaults.DefaultConfig.MetricsHelper;
import com.velvatra.core.strategy.RemoteConfig;
import com.velvatra.core.tracking.AdTrackingInfo;
import com.velvatra.core.tracking.EventReport;
import com.velvatra.core.util.Logger;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 代理事件管理类
 *
 */
public class AgentEventManager {
    public static final String TAG = "AgentEventManager";

    public static final int TYPE_ONE = 1;
    public static final int TYPE_TWO = 2;
    public static final int TYPE_FIVE = 5;
    public static final int TYPE_SIX = 6;
    public static final int TYPE_SEVEN = 7;
    public static final int TYPE_EIGHT = 8;
    public static final int TYPE_NINE = 9;
    public static final int TYPE_TEN = 10;
    public static final int TYPE_THIRTEEN = 13;
    public static final int TYPE_ELEVEN = 11;
    public static final int TYPE_TWELVE = 12;
    public static final int TYPE_FOUR = 4;

    public static final int LEVEL_FIVE = 5;
    public static final int LEVEL_FIVE_TWO = 5;

    /**
     * STATE_ONE is the value of RemoteConfig.getEventFilterMode that turns on allow-list filtering
     * in isEventAllowed.
     */
    public static final int STATE_ZERO = 0;
    public static final int STATE_ONE = 1;

    public static final int RESULT_ZERO = 0;
    public static final int RESULT_ONE = 1;
    public static final int RESULT_TWO = 2;
    public static final int RESULT_THREE = 3;
    public static final int RESULT_FOUR = 4;

    public static String intToString(int value) {
        return String.valueOf(value);
    }

    /**
     * Returns without reporting when trackingInfo is null. msg carries the flow id, msg3 and msg4
     * the error code and message only when error is non-null, and msg5 the request id; any
     * throwable is swallowed.
     */
    public static void reportError(AdTrackingInfo trackingInfo, MCError error) {
        try {
            if (trackingInfo == null) {
                return;
            }
            EventReport eventReport = new EventReport(trackingInfo);
            eventReport.adKey = "2004655";
            eventReport.msg = String.valueOf(trackingInfo.getFlowId());
            if (error != null) {
                eventReport.msg3 = String.valueOf(error.getCode());
                eventReport.msg4 = error.getMessage();
            }
            eventReport.msg5 = trackingInfo.getRequestId();

            // msg6 is set only for a positive upper error code, e.g. 7 becomes "7" while 0 or a
            // negative value leaves msg6 unset.
            int retryTime = trackingInfo.getUpperErrorCode();
            if (retryTime > 0) {
                // 21 按 16 上报
                if (retryTime == 21) {
                    eventReport.msg6 = String.valueOf(16);
                } else {
                    eventReport.msg6 = retryTime + "";
                }
            }

            sendEvent(eventReport);
        } catch (Throwable ex) {
        }
    }

    /**
     * 适配器错误
     */
    public static void reportAdapterError(AdTrackingInfo trackingInfo, MCAdapterError adapterError,
                                          MCError error) {
        // trackingInfo must be non-null, since its flow id is read before delegating; the report
        // is marked as not from an impression, so msg7 becomes "2".
        String flowId = String.valueOf(trackingInfo.getFlowId());
        reportAdapterErrorDetail(trackingInfo, adapterError, flowId, false, error);
    }

    /**
     * Adapter code and message go to msg1 and msg2, the mediated network code and message to msg4
     * and msg5, the ad source id to msg3 and the request id to msg6. trackingInfo is dereferenced
     * without a guard, so it must be non-null.
     */
    public static void reportAdapterErrorDetail(AdTrackingInfo trackingInfo, MCAdapterError adapterError, String flowId, boolean isImpression, MCError error) {
        // 适配器错误事件上报
        EventReport eventReport = new EventReport(trackingInfo);
        eventReport.adKey = "2004610";
        // Callers may pass a null flowId to use the tracking info's own flow id.
        if (flowId == null) {
            flowId = String.valueOf(trackingInfo.getFlowId());
        }
        eventReport.msg = flowId;
        if (adapterError != null) {
            eventReport.msg1 = String.valueOf(adapterError.getCode());
            eventReport.msg2 = adapterError.getErrorMessage();
            eventReport.msg4 = String.valueOf(adapterError.getMediatedNetworkErrorCode());
            eventReport.msg5 = adapterError.getMediatedNetworkErrorMessage();
        }
        eventReport.msg3 = String.valueOf(trackingInfo.getAdSourceId());
        eventReport.msg6 = trackingInfo.getRequestId();
        eventReport.msg7 = isImpression ? "1" : "2";
        // msg8 carries the upper error code only when positive; msg9 and msg10 carry the SDK-level
        // error only when one is supplied.
        int reporterCode = trackingInfo.getUpperErrorCode();
        if (reporterCode > 0) {
            eventReport.msg8 = reporterCode + "";
        }
        if (error != null) {
            eventReport.msg9 = error.getCode() + "";
            eventReport.msg10 = error.getMessage();
        }

        sendEvent(eventReport);
    }

    /**
     * msg is "1" on success and "0" on failure. Only failures fill msg1, and a positive upper
     * error code in trackingInfo replaces the passed code, e.g. code 3 with upper code 12 reports
     * "12".
     */
    public static void reportLoadResult(boolean success, int code,
                                        AdTrackingInfo trackingInfo,
                                        JSONArray adapterList, int timeOut) {
        try {
            EventReport eventReport = new EventReport(trackingInfo);
            eventReport.adKey = "2004662";
            eventReport.msg = success ? "1" : "0";
            if (!success) {
                if (trackingInfo != null && trackingInfo.getUpperErrorCode() > 0) {
                    code = trackingInfo.getUpperErrorCode();
                }
                eventReport.msg1 = String.valueOf(code);
            }
            // Flow, source and request fields are filled only when trackingInfo is non-null; the
            // timeout in msg6 is always set.
            if (trackingInfo != null) {
                eventReport.msg2 = String.valueOf(trackingInfo.getFlowId());
                eventReport.msg3 = String.valueOf(trackingInfo.getAdSourceId());
                eventReport.msg4 = trackingInfo.getRequestId();
            }
            if (null != adapterList) {
                eventReport.msg5 = adapterList.toString();
            }
            eventReport.msg6 = String.valueOf(timeOut);
            sendEvent(eventReport);
        } catch (Exception ignored) {
        }
    }

    public static void reportEventCode(AdTrackingInfo trackingInfo, int code, String imp) {
        try {
            EventReport report = new EventReport(trackingInfo);
            report.adKey = "2004633";
            report.msg1 = String.valueOf(code);
            report.msg2 = String.valueOf(trackingInfo.getAdSourceId());
            report.msg3 = imp;
            // A negative impression time leaves msg4 unset; zero and above are reported as is.
            int impressionTime = trackingInfo.getImpressionTime();
            if (impressionTime >= 0) {
                report.msg4 = String.valueOf(impressionTime);
            }
            sendEvent(report);
        } catch (Throwable ex) {
        }
    }

    public static void reportTiming(AdTrackingInfo trackingInfo) {
        // The early return skips building the report at all, since sendEvent would drop it anyway
        // without a Context.
        if (SdkManager.getInstance().getContext() == null) {
            return;
        }
        EventReport eventReport = new EventReport(trackingInfo);
        eventReport.adKey = "2004663";
        eventReport.msg = String.valueOf(trackingInfo.getFlowId());
        eventReport.msg1 = String.valueOf(trackingInfo.getAdSourceId());
        // msg2 and msg3 are milliseconds since the first and last launch timestamps, e.g. now
        // 50000 with first launch 20000 gives "30000"; the differences only make sense when those
        // timestamps come from the same elapsedRealtime clock.
        eventReport.msg2 = String.valueOf(SystemClock.elapsedRealtime() - trackingInfo.getFirstLaunchTs());
        eventReport.msg3 = String.valueOf(SystemClock.elapsedRealtime() - trackingInfo.getLastLaunchTs());
        eventReport.msg4 = trackingInfo.getRequestId();
        sendEvent(eventReport);
    }

    public static void reportMediatedError(AdTrackingInfo trackingInfo, MCAdapterError adapterError) {
        // Both trackingInfo and adapterError are dereferenced without a guard and must be
        // non-null.
        if (SdkManager.getInstance().getContext() == null) {
            return;
        }
        EventReport eventReport = new EventReport(trackingInfo);
        eventReport.adKey = "2004636";
        eventReport.msg = String.valueOf(trackingInfo.getFlowId());
        eventReport.msg1 = String.valueOf(trackingInfo.getMediationId());
        eventReport.msg2 = String.valueOf(trackingInfo.getAdSourceId());
        eventReport.msg3 = String.valueOf(adapterError.getMediatedNetworkErrorCode());
        eventReport.msg4 = adapterError.getMediatedNetworkErrorMessage();
        eventReport.msg5 = String.valueOf(adapterError.getErrorCode());
        eventReport.msg6 = adapterError.getErrorMessage();
        eventReport.msg7 = trackingInfo.getRequestId();
        eventReport.msg8 = trackingInfo.getNetworkPlId();
        sendEvent(eventReport);
    }

    public static void reportSimpleEvent(String msg0, String msg1, String msg2,
                                         String msg3, String msg4, String msg5, String msg6) {
        // Passes empty ifType, method and timing; msg0 becomes the type, msg1 the code and msg4
        // the placement id.
        reportErrorAgent(msg0, msg1, msg2, msg3, msg4, msg5, msg6, "", "", "");
    }

    public static void reportErrorAgent(String type, String code, String detail1,
                                         String detail2, String placementId, String detail3, String detail4,
                                         String ifType, String method, String timing) {
        Logger.logInfo(TAG, "[v4210] sendErrorAgent: type=" + type + ", code=" + code
                + ", ifType=" + ifType + ", method=" + method + ", timing=" + timing);

        // No tracking info is attached, so the placement id is set directly and sendEvent derives
        // the session id from it when it is non-empty.
        EventReport report = new EventReport(null, null);
        report.adKey = "2004664";
        report.placementId = placementId;
        report.msg = type;
        report.msg1 = code;
        report.msg2 = detail1;
        report.msg3 = detail2;
        report.msg4 = detail3;
        report.msg5 = detail4;
        report.msg6 = ifType;
        report.msg7 = method;
        report.msg8 = timing;

        sendEvent(report);
    }

    public static void reportHostCallbackTimeShort(String msg0, String msg1, long host2UsStart,
                                          long US2UsStart, long cost) {
        // Fixes ifType and method to "1" and timing to an empty string.
        reportHostCallbackTime(msg0, msg1, host2UsStart, US2UsStart, cost, "1", "1", "");
    }

    public static void reportHostCallbackTime(String type, String placementId, long host2UsStart,
                                         long US2UsStart, long cost, String ifType,
                                         String method, String timing) {
        Logger.logInfo(TAG, "[v4210] sentHostCallbackTime: type=" + type + ", delay=" + cost
                + "ms, ifType=" + ifType + ", method=" + method + ", timing=" + timing);

        EventReport report = new EventReport(null, null);
        report.adKey = "2004635";
        report.placementId = placementId;
        report.msg = type;
        // The two start times and the cost are sent as decimal strings in msg1 to msg3; the log
        // line labels cost as milliseconds.
        report.msg1 = String.valueOf(host2UsStart);
        report.msg2 = String.valueOf(US2UsStart);
        report.msg3 = String.valueOf(cost);
        report.msg4 = ifType;
        report.msg5 = method;
        report.msg6 = timing;

        sendEvent(report);
    }

    /**
     * 上报 event: 4637
     */
    public static void reportStatus(String msg0, String msg1, String msg2, String msg3) {
        // Uses the one-argument constructor with null; msg0 becomes the placement id and the
        // remaining strings shift one slot down into msg, msg1 and msg2.
        EventReport report = new EventReport(null);
        report.adKey = "2004637";
        report.placementId = msg0;
        report.msg = msg1;
        report.msg1 = msg2;
        report.msg2 = msg3;
        sendEvent(report);
    }

    public static void reportDuration(int msg0, long msg1, long msg2, String counter) {
        EventReport report = new EventReport(null, null);
        report.adKey = "2004644";
        // counter goes into psid, so sendEvent replaces it with the SDK psid only when counter is
        // empty.
        report.psid = counter;
        report.msg = String.valueOf(msg0);
        report.msg1 = String.valueOf(msg1);
        report.msg2 = String.valueOf(msg2);
        // msg3 is the span msg2 minus msg1, e.g. 1000 and 1500 give "500"; a reversed pair yields
        // a negative value.
        report.msg3 = String.valueOf(msg2 - msg1);
        sendEvent(report);
    }

    /**
     * 发送单文本域的事件
     */
    public static void reportTextEvent(String msg0, String msg1, String counter) {
        // The empty pnm lands in msg2.
        reportCodeEvent(msg0, msg1, counter, "");
    }

    /**
     * 发送 code 及单文本域
     */
    public static void reportCodeEvent(String msg0, String msg1, String counter, String pnm) {
        EventReport report = new EventReport(null, null);
        report.adKey = "2004647";
        report.psid = counter;
        // Argument and field order are swapped: msg1 is written to report.msg and msg0 to
        // report.msg1.
        report.msg = msg1;
        report.msg1 = msg0;
        report.msg2 = pnm;
        sendEvent(report);
    }

    public static void reportStartup() {
        // Carries only its adKey; psid and timestamp come from sendEvent.
        EventReport event = new EventReport(null, null);
        event.adKey = "2004657";
        sendEvent(event);
    }

    public static void reportCustomEvent(String adKey, String format, String msg,
                                         String phone, String imei,
                                         String flag0, String flag1) {
        String adFormat = format, imeiId = imei;
        EventReport eventReport = new EventReport("", "");
        if (TextUtils.isEmpty(eventReport.adKey)) {
            eventReport.adKey = "2004685";
        }
        // Each argument is copied only when non-empty, so an empty or null string leaves that slot
        // as the constructor left it.
        if (!TextUtils.isEmpty(adKey)) {
            eventReport.msg = adKey;
        }
        if (!TextUtils.isEmpty(adFormat)) {
            eventReport.msg1 = adFormat;
        }
        if (!TextUtils.isEmpty(msg)) {
            eventReport.msg2 = msg;
        }
        if (!TextUtils.isEmpty(phone)) {
            eventReport.msg3 = phone;
        }
        if (!TextUtils.isEmpty(imeiId)) {
            eventReport.msg4 = imeiId;
        }
        if (!TextUtils.isEmpty(flag0)) {
            eventReport.msg5 = flag0;
        }
        if (!TextUtils.isEmpty(flag1)) {
            eventReport.msg6 = flag1;
        }
        sendEvent(eventReport);
    }

    /**
     * msg1: noPlay 为 false 时为 1, 否则 flag 为 true 时为 2, 其余为 3
     */
    public static void reportRatingEvent(AdTrackingInfo ti, int type, boolean noPlay,
                                         boolean flag, int firstCount, int secondCount,
                                         double firstValue, double secondValue) {
        EventReport eventReport = new EventReport(ti);
        eventReport.adKey = "2004690";
        eventReport.msg = String.valueOf(type);
        if (!noPlay) {
            eventReport.msg1 = "1";
        } else if (flag) {
            eventReport.msg1 = "2";
        } else {
            eventReport.msg1 = "3";
        }
        // The counts go to msg2 and msg3 and the doubles to msg4 and msg5 via String.valueOf, e.g.
        // 0.5 becomes "0.5".
        eventReport.msg2 = String.valueOf(firstCount);
        eventReport.msg3 = String.valueOf(secondCount);
        eventReport.msg4 = String.valueOf(firstValue);
        eventReport.msg5 = String.valueOf(secondValue);
        sendEvent(eventReport);
    }

    /**
     * 发送制造商信息
     */
    public static void reportManufacturerEvent(String imei, String unique) {
        String mId = imei, UUIDString = unique;
        // imei must be non-null because isEmpty is called on it directly. An empty imei reports
        // msg1 "2" with the unique id in msg3, otherwise msg1 "1" with the imei in msg2, so only
        // one of msg2 and msg3 is set.
        boolean isEmptyDimen = mId.isEmpty();

        EventReport event = new EventReport(null, null);
        event.adKey = "2004729";
        event.msg = Build.MANUFACTURER;
        event.msg1 = isEmptyDimen ? "2" : "1";
        if (!isEmptyDimen) {
            event.msg2 = mId;
        } else {
            event.msg3 = UUIDString;
        }

        sendEvent(event);
    }

    /**
     * 发送时间事件代码及文本域, msg6 为距 timeStart 的耗时
     */
    public static void reportTimedEvent(String key, String msg1, String msg2,
                                        String msg3, String msg4, String msg5, long timeStart) {
        EventReport report = new EventReport(null, null);
        report.adKey = "2004738";
        report.msg = key;
        report.msg1 = msg1;
        report.msg2 = msg2;
        report.msg3 = msg3;
        report.msg4 = msg4;
        report.msg5 = msg5;
        // timeStart must come from SystemClock.elapsedRealtime for this difference to be a
        // duration.
        report.msg6 = String.valueOf(SystemClock.elapsedRealtime() - timeStart);
        sendEvent(report);
    }

    /**
     * 发送 带类型标记事件代码及双文本域
     */
    public static void reportTypedEvent(int mediType, String key, String value) {
        EventReport report = new EventReport(null, null);
        report.adKey = "2004735";
        // mediType goes into the report's mediationId field rather than a msg slot.
        report.mediationId = mediType;
        report.msg = key;
        report.msg1 = value;
        sendEvent(report);
    }

    public static void reportMetricLong(AdTrackingInfo ti, double preMax, int times, long msg) {
        try {
            EventReport report = new EventReport(ti);
            report.adKey = "2004740";
            // A null ti makes this read throw inside the try, so the report is silently dropped.
            report.msg = String.valueOf(ti.getFlowId());
            report.msg1 = String.valueOf(ti.getAdSourceId());
            report.msg2 = preMax + "";
            report.msg3 = times + "";
            report.msg4 = msg + "";
            sendEvent(report);
        } catch (Exception e) {
        }
    }

    /**
     * 代码事件, 带 int 代码及双文本域
     */
    public static void reportCodedEvent(AdTrackingInfo ti, int code, int msg,
                                        String placementId, String unitId) {
        // Index -1 means no index, because reportIndexedEvent sets msg2 only for index > 0.
        reportIndexedEvent(ti, code, msg, -1, placementId, unitId);
    }

    public static void reportIndexedEvent(AdTrackingInfo ti, int code, int msg,
                                          int index, String paramId, String unitId) {
        try {
            // 支持空 ti, 需提供 paramId 与 unitId
            EventReport report = new EventReport(ti);
            report.adKey = "2004741";
            // When ti is non-null, paramId and unitId are ignored.
            if (ti == null) {
                report.placementId = paramId;
                report.unitId = unitId;
            }
            report.msg = String.valueOf(code);
            report.msg1 = String.valueOf(msg);
            if (index > 0) {
                report.msg2 = String.valueOf(index);
            }
            sendEvent(report);
        } catch (Exception e) {
        }
    }

    public static void reportFullEvent(AdTrackingInfo ti, int type, int code,
                                       int status, String placementId, String unitId,
                                       String msg5, String msg6, String msg7) {
        EventReport report;
        try {
            // Fills psid itself before sendEvent; a failure while building the report returns
            // without sending.
            report = new EventReport(ti);
            report.adKey = "2004743";
            if (ti == null) {
                report.placementId = placementId;
                report.unitId = unitId;
            }
            if (TextUtils.isEmpty(report.psid)) {
                report.psid = SdkManager.getInstance().getPsid();
            }
        } catch (Exception e) {
            return;
        }

        // A failing session lookup only leaves sessionId unset, and the report is still sent.
        try {
            if (!TextUtils.isEmpty(report.placementId)) {
                report.sessionId = SdkManager.getInstance().getSessionId(report.placementId);
            }
        } catch (Throwable e) {
        }

        try {
            // Types 1, 2 and 3 map msg to "2" and every other type to "1", e.g. type 5 gives "1";
            // the raw type is kept in msg4.
            if (type == 1 || type == 2 || type == 3) {
                report.msg = "2";
            } else {
                report.msg = "1";
            }
            report.msg1 = SdkManager.getInstance().getSdkVersion();
            report.msg2 = String.valueOf(code);
            report.msg3 = String.valueOf(status);
            report.msg4 = String.valueOf(type);
            report.msg5 = msg5;
            // msg6 and msg7 are only assigned when non-empty, while msg5 is always assigned.
            if (!TextUtils.isEmpty(msg6))
                report.msg6 = msg6;
            if (!TextUtils.isEmpty(msg7))
                report.msg7 = msg7;
            sendEvent(report);
        } catch (Exception e) {
        }
    }

    public static void reportMetricText(AdTrackingInfo ti, double preMax, int times, String msg) {
        try {
            EventReport report = new EventReport(ti);
            report.adKey = "2004739";
            // Same null-ti behaviour as reportMetricLong: the flow id read throws and the report
            // is dropped.
            report.msg = String.valueOf(ti.getFlowId());
            report.msg1 = preMax + "";
            report.msg2 = times + "";
            report.msg3 = msg;
            sendEvent(report);
        } catch (Exception e) {
        }
    }

    /**
     * 发送 代码事件, 带 int 代码及文本域 与 被跟踪缓存列表
     */
    public static void reportBatchEvent(int code, String psId, PriceConfig price, int bSize,
                                        long current, long end, long timeStart, List<CacheInfo> cacheList) {
        EventReport report = new EventReport(null, null);
        report.adKey = "2004742";
        report.msg = psId;
        report.msg1 = String.valueOf(code);
        report.msg2 = String.valueOf(bSize);
        report.msg3 = String.valueOf(current);
        // A null price leaves msg4 unset, while a price whose JSON is null gives an empty string.
        if (price != null) {
            JSONObject bidProps = price.getJson();
            report.msg4 = bidProps != null ? bidProps.toString() : "";
        }
        // msg5 maps each cached item's ad source id to its filled timestamp; an item whose adapter
        // or tracking info cannot be read is skipped on its own, and two items with the same
        // source id keep the later one because put overwrites.
        if (cacheList != null) {
            JSONObject array = new JSONObject();
            for (CacheInfo c : cacheList) {
                try {
                    AdTrackingInfo ti = c.getMediationAdapter().getTrackingInfo();
                    array.put(String.valueOf(ti.getAdSourceId()), ti.getFilledTs());
                } catch (Throwable ex) {
                }
            }
            report.msg5 = array.toString();
        }
        report.msg6 = String.valueOf(end);
        report.msg7 = String.valueOf(timeStart);

        sendEvent(report);
    }

    public static void reportAdFormatEvent(MCAdFormat format, String msg0, String msg1,
                                           String msg2) {
        try {
            EventReport report = new EventReport(null, null);
            report.adKey = "2004744";
            // The format name stored here is what isEventAllowed matches against the per-key
            // format list.
            report.format = MetricsHelper.getFormatName(format);
            report.msg = msg0;
            report.msg1 = msg1;
            report.msg2 = msg2;
            sendEvent(report);
        } catch (Throwable ignored) {
        }
    }

    public static void reportAdFormatDetail(MCAdFormat format, String placementId, String cacheFlags,
                                            String displayFlags, String closeFlags) {
        try {
            EventReport report = new EventReport(null, null);
            report.adKey = "2004745";
            report.format = MetricsHelper.getFormatName(format);
            report.msg = placementId;
            report.msg1 = cacheFlags;
            report.msg2 = displayFlags;
            report.msg3 = closeFlags;
            sendEvent(report);
        } catch (Throwable ignored) {
        }
    }

    public static void reportAdFormatFlags(MCAdFormat format, String unitId, boolean swipe,
                                           String swipeInfo, boolean click, String clickInfo) {
        try {
            EventReport report = new EventReport(null, null);
            report.adKey = "2004746";
            report.format = MetricsHelper.getFormatName(format);
            report.unitId = unitId;
            // Both booleans are encoded as "1" or "0".
            report.msg = swipe ? "1" : "0";
            report.msg1 = swipeInfo;
            report.msg2 = click ? "1" : "0";
            report.msg3 = clickInfo;
            sendEvent(report);
        } catch (Throwable ignored) {
        }
    }

    public static void reportAdFormatMetrics(MCAdFormat format, String placementId, String cacheSuccess,
                                   boolean isAutoClose, String popTime, String closeTime,
                                   double all, String caseInfo) {
        try {
            EventReport report = new EventReport(null, null);
            report.adKey = "2004747";
            report.format = MetricsHelper.getFormatName(format);
            report.msg = placementId;
            // isAutoClose is encoded as "1" or "0", and the double in msg5 via String.valueOf,
            // e.g. 2.5 becomes "2.5".
            report.msg1 = isAutoClose ? "1" : "0";
            report.msg2 = cacheSuccess;
            report.msg3 = popTime;
            report.msg4 = closeTime;
            report.msg5 = String.valueOf(all);
            report.msg6 = caseInfo;
            sendEvent(report);
        } catch (Throwable ignored) {
        }
    }

    public static void reportAdFormatCounts(MCAdFormat format, String placementId, int reloads,
                                            int times, boolean isReload, String reason) {
        try {
            EventReport report = new EventReport(null, null);
            report.adKey = "2004749";
            report.format = MetricsHelper.getFormatName(format);
            report.msg = placementId;
            report.msg1 = String.valueOf(reloads);
            report.msg2 = String.valueOf(times);
            // isReload is encoded as "1" or "0".
            report.msg3 = isReload ? "1" : "0";
            report.msg4 = reason;

            sendEvent(report);
        } catch (Throwable ignored) {
        }
    }

    public static void reportLongMetrics(AdTrackingInfo ti, String format, Long cacheSuccess,
                                         long flag, double attempt) {
        try {
            EventReport report = new EventReport(ti);
            report.adKey = "2004748";
            report.msg = format;
            // ti must be non-null or this read throws and the report is dropped; a null
            // cacheSuccess is sent as an empty msg2.
            report.msg1 = String.valueOf(ti.getFilledTs());
            report.msg2 = cacheSuccess != null ? String.valueOf(cacheSuccess) : "";
            report.msg3 = String.valueOf(flag);
            report.msg4 = String.valueOf(attempt);
            sendEvent(report);
        } catch (Throwable ignored) {
        }
    }

    public static void reportEventCode(int code, String placementId, String psId, String msg2) {
        // Unlike the tracking-info overload, this one has no tracking info and sets psid directly
        // from psId.
        EventReport report = new EventReport(null, null);
        report.adKey = "2004500";
        report.psid = psId;
        report.msg = String.valueOf(code);
        report.msg1 = placementId;
        report.msg2 = msg2;
        sendEvent(report);
    }

    public static void sendEvent(EventReport eventReport) {
        // Nothing is sent for a null report or while SdkManager has no Context.
        if (eventReport == null) {
            return;
        }

        if (SdkManager.getInstance().getContext() == null) {
            return;
        }

        // A caller-supplied psid is kept; only an empty one is filled from the SDK.
        if (TextUtils.isEmpty(eventReport.psid)) {
            eventReport.psid = SdkManager.getInstance().getPsid();
        }
        try {
            // sessionId is looked up only for a non-empty placement id, and lookup failures are
            // ignored.
            if (!TextUtils.isEmpty(eventReport.placementId)) {
                eventReport.sessionId = SdkManager.getInstance().getSessionId(eventReport.placementId);
            }
        } catch (Throwable ignored) {
        }

        // Set last, so the timestamp marks hand-off time in wall-clock milliseconds rather than
        // when the report was built.
        eventReport.timestamp = String.valueOf(System.currentTimeMillis());
        EventManager.getInstance().saveAgent(eventReport);
    }

    public static boolean isEventEnabled(EventReport event, RemoteConfig config) {
        if (!TextUtils.isEmpty(event.adKey) && !TextUtils.isEmpty(event.extraInfo)) {
            if (!TextUtils.isEmpty(event.format)) {

            }
        }
        return false;
    }

    /**
     * 根据事件表绑定的代码来判断当前事件是否被允许发送
     */
    public static boolean isEventAllowed(RemoteConfig config, EventReport event) {
        // Any filter mode other than STATE_ONE turns filtering off and allows every event.
        if (config.getEventFilterMode() != STATE_ONE) {
            return true;
        }

        Map allowed = config.getAllowedEventMap();
        if (allowed != null) {
            // Without a format only key presence matters; with a format the key's value must
            // contain it as a substring, e.g. value "banner,native" admits format "native".
            if (TextUtils.isEmpty(event.format)) {
                return allowed.containsKey(event.adKey);
            } else {
                if (allowed.containsKey(event.adKey)) {
                    // 按广告格式控制
                    String formats = (String) allowed.get(event.adKey);
                    if (!TextUtils.isEmpty(formats) && formats.contains(event.format)) {
                        return true;
                    }
                }
                return false;
            }
        } else {
            // 表为空时不允许上报
            return false;
        }
    }

    /**
     * 根据定制事件表判断当前事件是否被允许发送
     */
    public static boolean isEventAllowedByMap(RemoteConfig appStrategy, EventReport event) {
        // Same key and format rules as isEventAllowed, but against the custom event map and with
        // no filter-mode switch, so a null map always denies.
        Map allowed = appStrategy.getCustomEventMap();
        if (allowed != null) {
            if (TextUtils.isEmpty(event.format)) {
                return allowed.containsKey(event.adKey);
            } else {
                if (allowed.containsKey(event.adKey)) {
                    // 按广告格式控制
                    String formats = (String) allowed.get(event.adKey);
                    if (!TextUtils.isEmpty(formats) && formats.contains(event.format)) {
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }
}
