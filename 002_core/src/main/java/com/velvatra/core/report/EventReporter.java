/*
 * Builds analytics events for ad loading, bidding, errors and cache pools, and passes each one to
 * sendReport, the one exit point every reporter here calls. Each reporter creates an EventReport,
 * sets adKey to a fixed event id and fills the generic msg fields from its arguments or from an
 * AdTrackingInfo, turning numbers and booleans into strings. sendReport drops the event while
 * there is no app id. Otherwise it fills psid with the SDK session id when empty, looks up a
 * sessionId for the placement, stamps the wall-clock time and hands the event to
 * TrackManager.saveAgent. isAllowedByMap and isListed test an event's id and format against maps
 * from RemoteConfig.
 */
package com.velvatra.core.report;

import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdapterError;
import com.velvatra.core.api.MCError;
import com.velvatra.core.bidding.PriceConfig;
import com.velvatra.core.load.CacheInfo;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.track.TrackManager;
import com.velvatra.core.util.Logger;
import com.velvatra.core.defaults.DefaultConfig.FormatKeys;
import com.velvatra.core.strategy.RemoteConfig;
import com.velvatra.core.tracking.AdTrackingInfo;
import com.velvatra.core.tracking.EventReport;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers that each build one EventReport for a fixed event id and pass it to sendReport;
 * many wrap the work in a catch-all so a reporting failure does not reach the caller.
 */
public class EventReporter
{
    public static final int VALUE_ONE = 1;
    public static final int VALUE_TWO = 2;
    public static final int VALUE_FIVE = 5;
    public static final int VALUE_SIX = 6;
    public static final int VALUE_SEVEN = 7;
    public static final int VALUE_EIGHT = 8;
    public static final int VALUE_NINE = 9;
    public static final int VALUE_TEN = 10;
    public static final int VALUE_THIRTEEN = 13;
    public static final int VALUE_ELEVEN = 11;
    public static final int VALUE_TWELVE = 12;
    public static final int VALUE_FOUR = 4;
    public static final int SECOND_VALUE_FIVE = 5;
    public static final int THIRD_VALUE_FIVE = 5;
    public static final int VALUE_ZERO = 0;
    public static final int SECOND_VALUE_ONE = 1;
    public static final int THIRD_VALUE_ONE = 1;
    public static final int SECOND_VALUE_TWO = 2;
    public static final int VALUE_THREE = 3;
    public static final int SECOND_VALUE_THREE = 3;

    /**
     * Returns false for an empty id, a missing app id or any throwable. True only means sendReport
     * returned without throwing, not that anything was stored. No AdTrackingInfo is attached; only
     * adKey and msg are set.
     */
    public static boolean sendSimpleEvent(String eventId, String value)
    {
        // Repeating the app id check that sendReport also makes lets the caller see false instead
        // of a silent drop.
        if (TextUtils.isEmpty(eventId) || SdkManager.getInstance().getAppId() == null)
            return false;
        try
        {
            EventReport event = new EventReport(null, null);
            event.adKey = eventId;
            event.msg = value;
            EventReporter.sendReport(event);
            return true;
        } catch (Throwable t)
        {
            return false;
        }
    }

    /**
     * Reports an SDK-level failure of one request: flow id in msg, error code and message in msg3
     * and msg4, request id in msg5 and the upper error code in msg6. Any throwable while building
     * or sending is swallowed.
     */
    public static void reportSdkError(AdTrackingInfo requestInfo, MCError adError)
    {
        // Without a request nothing is reported; a null error just leaves msg3 and msg4 unset.
        if (requestInfo == null)
            return;
        try
        {
            EventReport event = new EventReport(requestInfo);
            event.adKey = "2004655";
            event.msg = String.valueOf(requestInfo.getFlowId());

            if (adError != null)
            {
                event.msg3 = String.valueOf(adError.getCode());
                event.msg4 = adError.getMessage();
            }

            event.msg5 = requestInfo.getRequestId();
            // Example: an upper error code of 503 is sent as "503" in msg6.
            int httpCode = requestInfo.getUpperErrorCode();

            if (httpCode > 0)
            {
                // A status of 21 is sent as 16; any other positive code is sent unchanged, and
                // zero or negative leaves msg6 unset.
                if (httpCode == 21)
                    event.msg6 = String.valueOf(16);
                else
                    event.msg6 = httpCode + "";
            }

            EventReporter.sendReport(event);
        } catch (Throwable t)
        {
        }
    }

    /**
     * Sends the request's flow id as msg and marks the failure as not an SDK timeout, so msg7
     * becomes "2". requestInfo must not be null, because getFlowId is called here outside any try.
     */
    public static void reportAdapterError(AdTrackingInfo requestInfo, MCAdapterError adapterError, MCError error)
    {
        reportAdapterErrorDetail(requestInfo, adapterError, String.valueOf(requestInfo.getFlowId()), false, error);
    }

    /**
     * Reports one adapter failure with the adapter's own code and message and the mediated
     * network's code and message. This method has no try, so a null requestInfo or a throw from
     * sendReport reaches the caller. getSlotIndex is called even when msg is supplied.
     */
    public static void reportAdapterErrorDetail(
            AdTrackingInfo requestInfo,
            MCAdapterError adapterError,
            String msg,
            boolean isSdkTimeout,
            MCError error)
    {
        EventReport event = new EventReport(requestInfo);
        event.adKey = "2004610";
        // A null msg falls back to the flow id, the same value reportAdapterError passes.
        event.msg = msg != null ? msg : String.valueOf(requestInfo.getFlowId());

        if (adapterError != null)
        {
            event.msg1 = String.valueOf(adapterError.getCode());
            event.msg2 = adapterError.getErrorMessage();
            event.msg4 = String.valueOf(adapterError.getMediatedNetworkErrorCode());
            event.msg5 = adapterError.getMediatedNetworkErrorMessage();
        }

        event.msg3 = String.valueOf(requestInfo.getSlotIndex());
        event.msg6 = requestInfo.getRequestId();
        // The timeout flag is encoded as "1" for an SDK timeout and "2" otherwise, not as 1 and 0.
        event.msg7 = isSdkTimeout ? "1" : "2";
        int httpCode = requestInfo.getUpperErrorCode();

        // A status code of zero or less leaves msg8 unset.
        if (httpCode > 0)
            event.msg8 = httpCode + "";

        // The MCError code and message go to msg9 and msg10, separate from the adapter fields in
        // msg1, msg2, msg4 and msg5.
        if (error != null)
        {
            event.msg9 = error.getCode() + "";
            event.msg10 = error.getMessage();
        }

        EventReporter.sendReport(event);
    }

    /**
     * Reports whether a bid request succeeded: msg is "1" or "0", and only a failure carries a
     * status code in msg1. requestInfo may be null, which leaves msg2 to msg4 unset. Only
     * Exception is caught here, so an Error still propagates.
     */
    public static void reportBidResult(
            boolean isSuccess, int httpCode, AdTrackingInfo requestInfo, JSONArray priceCacheIds, int bidAdCacheId)
    {
        try
        {
            EventReport event = new EventReport(requestInfo);
            event.adKey = "2004662";
            event.msg = isSuccess ? "1" : "0";

            if (!isSuccess)
            {
                // On failure a positive upper error code from the request takes precedence over
                // the httpCode argument. Example: httpCode 500 with an upper code of 408 sends
                // "408"; with an upper code of 0 it sends "500".
                httpCode = requestInfo != null && requestInfo.getUpperErrorCode() > 0 ? requestInfo.getUpperErrorCode() : httpCode;
                event.msg1 = String.valueOf(httpCode);
            }

            if (requestInfo != null)
            {
                event.msg2 = String.valueOf(requestInfo.getFlowId());
                event.msg3 = String.valueOf(requestInfo.getSlotIndex());
                event.msg4 = requestInfo.getRequestId();
            }

            // The cache ids are sent as the JSON array's text, for example ["a","b"].
            if (priceCacheIds != null)
                event.msg5 = priceCacheIds.toString();

            // bidAdCacheId is sent on success and on failure alike.
            event.msg6 = String.valueOf(bidAdCacheId);
            EventReporter.sendReport(event);
        } catch (Exception e)
        {
        }
    }

    /**
     * Reports a stage number for a request with its slot index and a free message. A null
     * requestInfo throws at the latest at getSlotIndex, before sendReport, so the throw is
     * swallowed and nothing is sent.
     */
    public static void reportStage(AdTrackingInfo requestInfo, int stage, String msg)
    {
        try
        {
            EventReport event = new EventReport(requestInfo);
            event.adKey = "2004633";
            event.msg1 = String.valueOf(stage);
            event.msg2 = String.valueOf(requestInfo.getSlotIndex());
            event.msg3 = msg;
            // The value from getImpressionTime fills msg4, and zero is still sent.
            int retryTimes = requestInfo.getImpressionTime();

            // A negative attempt index is treated as absent and leaves msg4 unset.
            if (retryTimes >= 0)
                event.msg4 = String.valueOf(retryTimes);

            EventReporter.sendReport(event);
        } catch (Throwable t)
        {
        }
    }

    /**
     * Reports how long the request has run since its first launch and since its latest launch,
     * measured on the elapsedRealtime clock. That clock counts from boot, includes deep sleep and
     * does not jump when the wall clock is changed. There is no try, so a null requestInfo or any
     * other throw reaches the caller.
     */
    public static void reportDuration(AdTrackingInfo requestInfo)
    {
        if (SdkManager.getInstance().getAppId() == null)
            return;

        EventReport event = new EventReport(requestInfo);
        event.adKey = "2004663";
        event.msg = String.valueOf(requestInfo.getFlowId());
        event.msg1 = String.valueOf(requestInfo.getSlotIndex());
        // Both launch timestamps must come from SystemClock.elapsedRealtime for these differences
        // to mean anything. Example: a first launch at 10000, a relaunch at 14000 and a report at
        // 15000 give msg2 "5000" and msg3 "1000".
        event.msg2 = String.valueOf(SystemClock.elapsedRealtime() - requestInfo.getFirstLaunchTs());
        event.msg3 = String.valueOf(SystemClock.elapsedRealtime() - requestInfo.getLastLaunchTs());
        event.msg4 = requestInfo.getRequestId();

        // The slot index is repeated in msg11 only when it is positive.
        if (requestInfo.getSlotIndex() > 0)
            event.msg11 = String.valueOf(requestInfo.getSlotIndex());

        // A missing extra string is sent as an empty string instead of being left null.
        event.msg12 = requestInfo.getExtraStr() != null ? requestInfo.getExtraStr() : "";
        EventReporter.sendReport(event);
    }

    /**
     * Reports a mediated network failure with the mediation id, both code and message pairs, the
     * request id and the network version. msg10 is set to an empty string explicitly. A null
     * requestInfo or adapterError throws inside the try, and nothing is sent.
     */
    public static void reportMediatedFailure(AdTrackingInfo requestInfo, MCAdapterError adapterError)
    {
        try
        {
            if (SdkManager.getInstance().getAppId() == null)
                return;

            EventReport event = new EventReport(requestInfo);
            event.adKey = "2004636";
            event.msg = String.valueOf(requestInfo.getFlowId());
            event.msg1 = String.valueOf(requestInfo.getMediationId());
            event.msg2 = String.valueOf(requestInfo.getSlotIndex());
            event.msg3 = String.valueOf(adapterError.getMediatedNetworkErrorCode());
            event.msg4 = adapterError.getMediatedNetworkErrorMessage();
            event.msg5 = String.valueOf(adapterError.getErrorCode());
            event.msg6 = adapterError.getErrorMessage();
            event.msg7 = requestInfo.getRequestId();
            event.msg8 = requestInfo.getNwVer();
            event.msg9 = requestInfo.getExtraStr() != null ? requestInfo.getExtraStr() : "";
            event.msg10 = "";
            EventReporter.sendReport(event);
        } catch (Throwable t)
        {
        }
    }

    /**
     * The slotIndex argument, not the request's own slot index, is sent in msg10. msg through msg8
     * stay unset.
     */
    public static void reportValue(AdTrackingInfo requestInfo, String reqValue, int slotIndex)
    {
        try
        {
            if (SdkManager.getInstance().getAppId() == null)
                return;

            EventReport event = new EventReport(requestInfo);
            // This shares event id 2004636 with reportMediatedFailure but fills only msg9 and
            // msg10.
            event.adKey = "2004636";
            event.msg9 = reqValue == null ? "" : reqValue;
            event.msg10 = String.valueOf(slotIndex);
            EventReporter.sendReport(event);
        } catch (Throwable t)
        {
        }
    }

    /**
     * Copies the strings straight into placementId and msg through msg5, with no null handling.
     * placementId sits between v4 and v5 in the parameter list, and v5 and v6 fill msg4 and msg5.
     * There is no try, so a failure in sendReport reaches the caller.
     */
    public static void reportPlacementValues(
            String v1, String v2, String v3, String v4, String placementId, String v5, String v6)
    {
        EventReport event = new EventReport(null, null);
        event.adKey = "2004664";
        event.placementId = placementId;
        event.msg = v1;
        event.msg1 = v2;
        event.msg2 = v3;
        event.msg3 = v4;
        event.msg4 = v5;
        event.msg5 = v6;
        EventReporter.sendReport(event);
    }

    /**
     * Sends the device maker from Build.MANUFACTURER together with the mediation name, or with the
     * mediation value when the name is empty. mediationName must not be null, because isEmpty is
     * called on it directly.
     */
    public static void reportManufacturer(String mediationName, String mediationValue)
    {
        boolean useMinManufacturerName = !mediationName.isEmpty();
        EventReport event = new EventReport(null, null);
        event.adKey = "2004729";
        event.msg = Build.MANUFACTURER;
        // "1" means the name is sent in msg2, "2" means the value is sent in msg3.
        event.msg1 = useMinManufacturerName ? "1" : "2";

        if (useMinManufacturerName)
            event.msg2 = mediationName;
        else
            event.msg3 = mediationValue;

        EventReporter.sendReport(event);
    }

    /**
     * firstValue goes to msg and secondValue to msg1, the reverse of the parameter order.
     * sendReport keeps a non-empty sessionId in psid, and an empty one is replaced by the SDK
     * session id.
     */
    public static void reportDetailed(String secondValue, String firstValue, String sessionId, String thirdValue)
    {
        EventReport event = new EventReport(null, null);
        event.adKey = "2004647";
        event.psid = sessionId;
        event.msg = firstValue;
        event.msg1 = secondValue;
        event.msg2 = thirdValue;
        EventReporter.sendReport(event);
    }

    /**
     * Sends a start time, an end time and their difference. Example: a start of 1000 and an end of
     * 1750 give msg3 "750". An end before the start gives a negative value, which is sent
     * unchanged.
     */
    public static void reportRange(int phase, long startTime, long endTime, String sessionId)
    {
        EventReport event = new EventReport(null, null);
        event.adKey = "2004644";
        event.psid = sessionId;
        event.msg = String.valueOf(phase);
        event.msg1 = String.valueOf(startTime);
        event.msg2 = String.valueOf(endTime);
        event.msg3 = String.valueOf(endTime - startTime);
        EventReporter.sendReport(event);
    }

    /**
     * Same as reportDetailed with msg2 set to an empty string, which is different from leaving it
     * null.
     */
    public static void reportWithDefault(String secondValue, String firstValue, String sessionId)
    {
        reportDetailed(secondValue, firstValue, sessionId, "");
    }

    /**
     * Sends only the event id. sendReport still adds psid and the timestamp.
     */
    public static void reportEmpty()
    {
        EventReport event = new EventReport(null, null);
        event.adKey = "2004657";
        EventReporter.sendReport(event);
    }

    /**
     * Reports event 2004685, copying only the non-empty values.
     */
    public static void reportFields(String v1, String v2, String v3, String v4, String v5, String v6, String v7)
    {
        // The adKey check makes 2004685 a default: the id is set only if the constructor left
        // adKey empty.
        EventReport event = new EventReport("", "");

        if (TextUtils.isEmpty(event.adKey))
            event.adKey = "2004685";

        // Null and empty values are both skipped, so none of these fields is set to an empty
        // string here, and anything the constructor put there stays.
        if (!TextUtils.isEmpty(v1))
            event.msg = v1;

        if (!TextUtils.isEmpty(v2))
            event.msg1 = v2;

        if (!TextUtils.isEmpty(v3))
            event.msg2 = v3;

        if (!TextUtils.isEmpty(v4))
            event.msg3 = v4;

        if (!TextUtils.isEmpty(v5))
            event.msg4 = v5;

        if (!TextUtils.isEmpty(v6))
            event.msg5 = v6;

        if (!TextUtils.isEmpty(v7))
            event.msg6 = v7;

        EventReporter.sendReport(event);
    }

    /**
     * msg1 folds the two flags into one code. It is "1" when isV2 is false (v2PubState is
     * ignored), "2" for isV2 with v2PubState, and "3" for isV2 without it. The rates go through
     * String.valueOf, so 0.25 becomes "0.25" and NaN becomes "NaN". There is no try, so exceptions
     * reach the caller.
     */
    public static void reportRatio(
            AdTrackingInfo requestInfo,
            int formatIndex,
            boolean isV2,
            boolean v2PubState,
            int v2TotalCount,
            int v2FillCount,
            double v2Rate,
            double v3Rate)
    {
        EventReport event = new EventReport(requestInfo);
        event.adKey = "2004690";
        event.msg = String.valueOf(formatIndex);

        if (!isV2)
        {
            event.msg1 = "1";
        } else
        {
            if (v2PubState)
                event.msg1 = "2";
            else
                event.msg1 = "3";
        }

        event.msg2 = String.valueOf(v2TotalCount);
        event.msg3 = String.valueOf(v2FillCount);
        event.msg4 = String.valueOf(v2Rate);
        event.msg5 = String.valueOf(v3Rate);
        EventReporter.sendReport(event);
    }

    /**
     * All three longs are turned into strings without checks, so zero and negative values are sent
     * as they are.
     */
    public static void reportTimings(String path, String placementId, long requestCount, long bidCount, long errorCode)
    {
        EventReport event = new EventReport(null, null);
        event.adKey = "2004635";
        event.placementId = placementId;
        event.msg = path;
        event.msg1 = String.valueOf(requestCount);
        event.msg2 = String.valueOf(bidCount);
        event.msg3 = String.valueOf(errorCode);
        EventReporter.sendReport(event);
    }

    /**
     * Uses the one-argument EventReport constructor with null, unlike the two-argument form most
     * reporters here use.
     */
    public static void reportSimpleDetail(String placementId, String value1, String value2, String value3)
    {
        EventReport event = new EventReport(null);
        event.adKey = "2004637";
        event.placementId = placementId;
        event.msg = value1;
        event.msg1 = value2;
        event.msg2 = value3;
        EventReporter.sendReport(event);
    }

    /**
     * msg6 is the time since startTime on the elapsedRealtime clock, so startTime must also come
     * from SystemClock.elapsedRealtime. Example: a start of 2000 reported at 2600 sends "600".
     */
    public static void reportElapsed(String v1, String v2, String v3, String v4, String v5, String v6, long startTime)
    {
        EventReport event = new EventReport(null, null);
        event.adKey = "2004738";
        event.msg = v1;
        event.msg1 = v2;
        event.msg2 = v3;
        event.msg3 = v4;
        event.msg4 = v5;
        event.msg5 = v6;
        event.msg6 = String.valueOf(SystemClock.elapsedRealtime() - startTime);
        EventReporter.sendReport(event);
    }

    /**
     * The error code is stored in mediationId rather than in a msg field. state and v2 fill msg
     * and msg1.
     */
    public static void reportCode(int errorCode, String state, String v2)
    {
        EventReport event = new EventReport(null, null);
        event.adKey = "2004735";
        event.mediationId = errorCode;
        event.msg = state;
        event.msg1 = v2;
        EventReporter.sendReport(event);
    }

    /**
     * A null requestInfo throws before sendReport and is swallowed. Only Exception is caught, so
     * an Error still propagates. The double and the long become text through string concatenation.
     */
    public static void reportMetrics(AdTrackingInfo requestInfo, double v2Rate, int totalCount, long requestCount)
    {
        try
        {
            EventReport event = new EventReport(requestInfo);
            event.adKey = "2004740";
            event.msg = String.valueOf(requestInfo.getFlowId());
            event.msg1 = String.valueOf(requestInfo.getSlotIndex());
            event.msg2 = v2Rate + "";
            event.msg3 = totalCount + "";
            event.msg4 = requestCount + "";
            EventReporter.sendReport(event);
        } catch (Exception e)
        {
        }
    }

    /**
     * Shorter form of reportPlacementDetail for callers that have no mode to send.
     */
    public static void reportPlacement(AdTrackingInfo requestInfo, int format, int type, String phase, String slot)
    {
        // A mode of -1 keeps msg2 out of the event.
        reportPlacementDetail(requestInfo, format, type, -1, phase, slot);
    }

    /**
     * When requestInfo is null, phase and slot stand in as placementId and unitId. When a request
     * is given, those two arguments are not used.
     */
    public static void reportPlacementDetail(
            AdTrackingInfo requestInfo, int format, int type, int mode, String phase, String slot)
    {
        try
        {
            EventReport event = new EventReport(requestInfo);
            event.adKey = "2004741";

            if (requestInfo == null)
            {
                event.placementId = phase;
                event.unitId = slot;
            }

            event.msg = String.valueOf(format);
            event.msg1 = String.valueOf(type);

            // Only a positive mode is sent; reportPlacement passes -1, which leaves msg2 unset.
            if (mode > 0)
                event.msg2 = String.valueOf(mode);

            EventReporter.sendReport(event);
        } catch (Exception e)
        {
        }
    }

    /**
     * Built in three try blocks. If creating the event fails, nothing is sent. A failing placement
     * lookup only leaves sessionId unset. A failure in the last block drops the event. psid and
     * sessionId are filled here ahead of sendReport, which keeps the filled psid and repeats the
     * sessionId lookup.
     */
    public static void reportFillDetail(
            AdTrackingInfo requestInfo,
            int flowType,
            int extra,
            int total,
            String phase,
            String slot,
            String placementIds,
            String adIds,
            String winnerType)
    {
        // Declared outside the first try so the later blocks can use it; the return in the first
        // catch ensures it is assigned whenever they run.
        EventReport event;

        try
        {
            event = new EventReport(requestInfo);
            event.adKey = "2004743";

            if (requestInfo == null)
            {
                event.placementId = phase;
                event.unitId = slot;
            }

            if (TextUtils.isEmpty(event.psid))
                event.psid = SdkManager.getInstance().getSessionId();
        } catch (Exception e)
        {
            return;
        }

        // Placement lookup has its own try so a failure leaves sessionId unset without
        // stopping the report.
        try
        {
            if (!TextUtils.isEmpty(event.placementId))
                event.sessionId = SdkManager.getInstance().getSessionId(event.placementId);
        } catch (Throwable t)
        {
        }

        try
        {
            // msg is "2" for flow types 1, 2 and 3 and "1" for any other value, so 3 gives "2"
            // while 0 or 4 gives "1". The raw flow type is also sent in msg4.
            event.msg = flowType != 1 && flowType != 2 && flowType != 3 ? "1" : "2";
            event.msg1 = SdkManager.getInstance().getNetworkType();
            event.msg2 = String.valueOf(extra);
            event.msg3 = String.valueOf(total);
            event.msg4 = String.valueOf(flowType);
            event.msg5 = placementIds;

            // An empty or null adIds or winnerType leaves msg6 or msg7 unset rather than empty.
            if (!TextUtils.isEmpty(adIds))
                event.msg6 = adIds;

            if (!TextUtils.isEmpty(winnerType))
                event.msg7 = winnerType;

            EventReporter.sendReport(event);
        } catch (Exception e)
        {
        }
    }

    /**
     * Works like reportMetrics but has no slot index and takes the third count as text; a null
     * v3Count leaves msg3 null.
     */
    public static void reportMetricsText(AdTrackingInfo requestInfo, double v2Rate, int totalCount, String v3Count)
    {
        try
        {
            EventReport event = new EventReport(requestInfo);
            event.adKey = "2004739";
            event.msg = String.valueOf(requestInfo.getFlowId());
            event.msg1 = v2Rate + "";
            event.msg2 = totalCount + "";
            event.msg3 = v3Count;
            EventReporter.sendReport(event);
        } catch (Exception e)
        {
        }
    }

    /**
     * Sends the phase, flow type, mode and a numeric session value, plus the bid response JSON and
     * a map from slot index to fill time built from trackingList. There is no outer try, so a
     * throw while building the event or from sendReport reaches the caller. Only failures for
     * single list items are caught.
     */
    public static void reportTrackingList(
            int flowType,
            String phase,
            PriceConfig responseInfo,
            int mode,
            long sessionId,
            long adId,
            long winnerType,
            List<CacheInfo> trackingList)
    {
        EventReport event = new EventReport(null, null);
        event.adKey = "2004742";
        event.msg = phase;
        event.msg1 = String.valueOf(flowType);
        event.msg2 = String.valueOf(mode);
        event.msg3 = String.valueOf(sessionId);

        // A null responseInfo leaves msg4 unset, while a response without JSON sends an empty
        // string.
        if (responseInfo != null)
        {
            JSONObject responseJson = responseInfo.getJson();
            String json = responseJson != null ? responseJson.toString() : "";
            event.msg4 = json;
        }

        if (trackingList != null)
        {
            // Keys are slot indexes as strings. Items with the same slot index overwrite each
            // other, so the last one in list order wins. Example: slots 0 and 1 filled at 500 and
            // 700 give keys "0" and "1" mapped to 500 and 700.
            JSONObject result = new JSONObject();

            for (CacheInfo adItem : trackingList)
            {
                // An item whose adapter or tracking info is missing, or whose put fails, is
                // skipped without aborting the rest of the map.
                try
                {
                    AdTrackingInfo trackingInfo = adItem.getMediationAdapter().getTrackingInfo();
                    result.put(String.valueOf(trackingInfo.getSlotIndex()), trackingInfo.getFilledTs());
                } catch (Throwable t)
                {
                }
            }

            // An empty list still sends "{}", while a null list leaves msg5 unset.
            event.msg5 = result.toString();
        }

        event.msg6 = String.valueOf(adId);
        event.msg7 = String.valueOf(winnerType);
        EventReporter.sendReport(event);
    }

    /**
     * Report format event 2004744
     */
    public static void reportFormatEvent(MCAdFormat format, String msg1, String msg2, String msg3)
    {
        try
        {
            EventReport event = new EventReport(null, null);
            event.adKey = "2004744";
            // FormatKeys.AdFormatMapper turns the MCAdFormat into the string format field, the
            // same field that isAllowedByMap and isListed match against.
            event.format = FormatKeys.AdFormatMapper.map(format);
            event.msg = msg1;
            event.msg1 = msg2;
            event.msg2 = msg3;
            EventReporter.sendReport(event);
        } catch (Throwable t)
        {
        }
    }

    /**
     * Report format event 2004745
     */
    public static void reportFormatEventExtra(MCAdFormat format, String msg1, String msg2, String v3, String v4)
    {
        try
        {
            // Works like reportFormatEvent, with a fourth value sent in msg3.
            EventReport event = new EventReport(null, null);
            event.adKey = "2004745";
            event.format = FormatKeys.AdFormatMapper.map(format);
            event.msg = msg1;
            event.msg1 = msg2;
            event.msg2 = v3;
            event.msg3 = v4;
            EventReporter.sendReport(event);
        } catch (Throwable t)
        {
        }
    }

    /**
     * Report format event 2004746
     */
    public static void reportFormatFlags(
            MCAdFormat format, String msg1, boolean msg2, String v3, boolean msg3, String msg4)
    {
        try
        {
            EventReport event = new EventReport(null, null);
            event.adKey = "2004746";
            event.format = FormatKeys.AdFormatMapper.map(format);
            // unitId and asid both receive msg1, and the two booleans become "1" or "0" in msg and
            // msg2.
            event.unitId = msg1;
            event.asid = msg1;
            event.msg = msg2 ? "1" : "0";
            event.msg1 = v3;
            event.msg2 = msg3 ? "1" : "0";
            event.msg3 = msg4;
            EventReporter.sendReport(event);
        } catch (Throwable t)
        {
        }
    }

    /**
     * Report format event 2004747
     */
    public static void reportFormatDetail(
            MCAdFormat format,
            String msg1,
            String msg2,
            boolean msg3,
            String v4,
            String v5,
            double msg4,
            String v6,
            String msg5,
            String v7,
            long msg6)
    {
        try
        {
            EventReport event = new EventReport(null, null);
            event.adKey = "2004747";
            event.format = FormatKeys.AdFormatMapper.map(format);
            event.unitId = msg2;
            // v4 is both the placement id and msg3, so sendReport looks up placement info under
            // v4. Likewise msg2 is both unitId and msg2.
            event.placementId = v4;
            event.msg11 = msg5;
            event.msg = msg1;
            event.msg1 = msg3 ? "1" : "0";
            event.msg2 = msg2;
            event.msg3 = v4;
            event.msg4 = v5;
            // The double parameter msg4 becomes field msg5 through String.valueOf, so 1.5 gives
            // "1.5". The long parameter msg6 becomes msg9 and msg5 fills msg11, so parameters map
            // by position rather than by name.
            event.msg5 = String.valueOf(msg4);
            event.msg6 = v6;
            event.msg7 = v7;
            // msg8 is always "1" for this event.
            event.msg8 = "1";
            event.msg9 = String.valueOf(msg6);
            EventReporter.sendReport(event);
        } catch (Throwable t)
        {
        }
    }

    /**
     * Report format event 2004749
     */
    public static void reportFormatCounts(
            MCAdFormat format,
            String msg1,
            int v2,
            int v3,
            int msg2,
            String msg3,
            int msg4,
            int msg5,
            int msg6,
            int v4,
            String msg7,
            int v5,
            int v6)
    {
        try
        {
            EventReport event = new EventReport(null, null);
            event.adKey = "2004749";
            event.format = FormatKeys.AdFormatMapper.map(format);
            // Parameters map by position rather than name: msg2 fills msg3, msg3 fills msg4, and
            // msg4 and msg5 fill msg13 and msg14.
            event.msg = msg1;
            event.msg1 = String.valueOf(v2);
            event.msg2 = String.valueOf(v3);
            event.msg3 = String.valueOf(msg2);
            event.msg4 = msg3;
            event.msg13 = String.valueOf(msg4);
            event.msg14 = String.valueOf(msg5);
            // Negative counts are sent as empty strings, so callers pass -1 to mark a value as
            // absent; msg13 and msg14 are copied raw.
            event.msg5 = msg6 >= 0 ? String.valueOf(msg6) : "";
            event.msg6 = v4 >= 0 ? String.valueOf(v4) : "";
            // A null msg7 is sent as an empty string, just like the absent counts.
            event.msg7 = msg7 != null ? msg7 : "";
            event.msg8 = v5 >= 0 ? String.valueOf(v5) : "";
            event.msg9 = v6 >= 0 ? String.valueOf(v6) : "";
            EventReporter.sendReport(event);
        } catch (Throwable t)
        {
        }
    }

    /**
     * Report format event 2004764
     */
    public static void reportDiscard(MCAdFormat format, String phase, String slot, int errorCode, String msg)
    {
        try
        {
            // The smart request id is logged and sent in both unitId and msg2.
            Logger.debug("Agent2004750", "discard: placementId=" + phase + ", unitId=" + slot + ", reason=" + errorCode + ", format=" + format + ", smartRequestId=" + msg);
            EventReport event = new EventReport(null, null);
            event.adKey = "2004764";
            event.format = FormatKeys.AdFormatMapper.map(format);
            // phase is the placement, so sendReport can look up its sessionId. slot is sent only
            // as msg.
            event.placementId = phase;
            event.unitId = msg;
            event.msg = slot;
            event.msg1 = String.valueOf(errorCode);
            event.msg2 = msg;
            EventReporter.sendReport(event);
        } catch (Throwable t)
        {
        }
    }

    /**
     * Report format event 2004748
     */
    public static void reportLoadMetrics(
            AdTrackingInfo requestInfo, String msg1, Long msg2, long requestId, double slotIndex)
    {
        try
        {
            // requestInfo is needed for getFilledTs; a null throws, is swallowed, and nothing is
            // sent.
            EventReport event = new EventReport(requestInfo);
            event.adKey = "2004748";
            event.msg = msg1;
            event.msg1 = String.valueOf(requestInfo.getFilledTs());
            // Without this check a null Long would be sent as the text "null" by String.valueOf;
            // here it becomes an empty string.
            event.msg2 = msg2 != null ? String.valueOf(msg2) : "";
            event.msg3 = String.valueOf(requestId);
            // The double is sent with its decimal part, so 2.0 becomes "2.0".
            event.msg4 = String.valueOf(slotIndex);
            EventReporter.sendReport(event);
        } catch (Throwable t)
        {
        }
    }

    /**
     * Report format event 2004751
     */
    public static void reportFlagResult(
            AdTrackingInfo requestInfo, String v1, String phase, int msg1, int slotIndex, int winnerType, int limit)
    {
        try
        {
            // Without a request the event is built from nulls, so the argument ids below become
            // its only ids.
            EventReport event = requestInfo != null ? new EventReport(requestInfo) : new EventReport(null, null);
            event.adKey = "2004751";

            // Ids from the request take precedence; the arguments only fill a placementId or
            // unitId that the request left empty.
            if (TextUtils.isEmpty(event.placementId))
                event.placementId = v1;

            if (TextUtils.isEmpty(event.unitId))
                event.unitId = phase;

            event.msg = phase;
            event.msg1 = String.valueOf(msg1);
            event.msg2 = String.valueOf(slotIndex);
            event.msg3 = String.valueOf(winnerType);
            event.msg4 = String.valueOf(limit);
            // msg5 flags whether winnerType has reached limit: 3 against a limit of 3 gives "1",
            // and 2 gives "0".
            event.msg5 = winnerType >= limit ? "1" : "0";
            EventReporter.sendReport(event);
        } catch (Throwable t)
        {
        }
    }

    /**
     * Report format event 2004752
     */
    public static void reportBoolResult(
            AdTrackingInfo requestInfo, String v1, String phase, boolean version1, boolean version2, String slot)
    {
        try
        {
            EventReport event = requestInfo != null ? new EventReport(requestInfo) : new EventReport(null, null);
            event.adKey = "2004752";

            if (TextUtils.isEmpty(event.placementId))
                event.placementId = v1;

            if (TextUtils.isEmpty(event.unitId))
                event.unitId = phase;

            event.msg = phase;
            event.msg1 = version1 ? "1" : "0";
            event.msg2 = version2 ? "1" : "0";
            // A null slot is sent as an empty string in msg3.
            event.msg3 = slot != null ? slot : "";
            EventReporter.sendReport(event);
        } catch (Throwable t)
        {
        }
    }

    /**
     * Report format event 2004753
     */
    public static void reportRatioDetail(
            AdTrackingInfo requestInfo,
            String placementId,
            String sessionId,
            String slotIndex,
            boolean isV2,
            double msg1,
            double v3Rate,
            boolean msg3)
    {
        try
        {
            EventReport event = requestInfo != null ? new EventReport(requestInfo) : new EventReport(null, null);
            event.adKey = "2004753";

            if (TextUtils.isEmpty(event.placementId))
                event.placementId = placementId;

            if (TextUtils.isEmpty(event.unitId))
                event.unitId = sessionId;

            // slotIndex fills both msg11 and msg1, and sessionId fills msg as well as unitId when
            // the request has none.
            event.msg11 = slotIndex;
            event.msg = sessionId;
            event.msg1 = slotIndex;
            event.msg2 = isV2 ? "1" : "0";
            event.msg3 = String.valueOf(msg1);
            event.msg4 = String.valueOf(v3Rate);
            event.msg5 = msg3 ? "1" : "0";
            EventReporter.sendReport(event);
        } catch (Throwable t)
        {
        }
    }

    /**
     * Report format event 2004754
     */
    public static void reportSettle(
            AdTrackingInfo requestInfo, String phase, String slot, int errorCode, String msg)
    {
        try
        {
            EventReport event = requestInfo != null ? new EventReport(requestInfo) : new EventReport(null, null);
            event.adKey = "2004754";

            if (TextUtils.isEmpty(event.placementId))
                event.placementId = phase;

            if (TextUtils.isEmpty(event.unitId))
                event.unitId = slot;

            event.msg = slot;
            event.msg1 = String.valueOf(errorCode);
            // An empty or null pending list is sent as "[]", so msg2 is never empty, and the log
            // line shows this adjusted text.
            event.msg2 = TextUtils.isEmpty(msg) ? "[]" : msg;
            Logger.debug("Agent2004754", "settle: pl=" + phase + ", reason=" + errorCode + ", reqId=" + slot + ", pending=" + event.msg2);
            EventReporter.sendReport(event);
        } catch (Throwable t)
        {
        }
    }

    /**
     * Report format event 2004755
     */
    public static void reportCycle(MCAdFormat format, String msg1, int msg2)
    {
        try
        {
            EventReport event = new EventReport(null, null);
            event.adKey = "2004755";
            event.format = FormatKeys.AdFormatMapper.map(format);
            event.unitId = msg1;
            // msg1 fills unitId, asid, msg and msg1 alike.
            event.asid = msg1;
            event.msg = msg1;
            event.msg1 = msg1;
            // The int reason is sent as text in msg2.
            event.msg2 = String.valueOf(msg2);
            Logger.debug("Agent2004755", "cycleFinished: smartReqId=" + msg1 + ", reason=" + msg2);
            EventReporter.sendReport(event);
        } catch (Throwable t)
        {
        }
    }

    /**
     * Report format event 2004756
     */
    public static void reportPending(
            AdTrackingInfo requestInfo,
            String phase,
            String slot,
            int errorCode,
            int totalCount,
            int trackingCount,
            boolean adId)
    {
        try
        {
            EventReport event = requestInfo != null ? new EventReport(requestInfo) : new EventReport(null, null);
            event.adKey = "2004756";

            if (TextUtils.isEmpty(event.placementId))
                event.placementId = phase;

            if (TextUtils.isEmpty(event.unitId))
                event.unitId = slot;

            event.msg = slot;
            event.msg1 = String.valueOf(errorCode);
            event.msg2 = String.valueOf(totalCount);
            // A tracking count of zero or less is sent as an empty string rather than "0": 4 gives
            // "4", 0 gives "".
            event.msg3 = trackingCount > 0 ? String.valueOf(trackingCount) : "";
            event.msg4 = adId ? "1" : "0";
            EventReporter.sendReport(event);
        } catch (Throwable t)
        {
        }
    }

    /**
     * Report format event 2004757
     */
    public static void reportPendingDetail(
            AdTrackingInfo requestInfo,
            String phase,
            String slot,
            int errorCode,
            String msg1,
            String msg2,
            int totalCount)
    {
        try
        {
            EventReport event = requestInfo != null ? new EventReport(requestInfo) : new EventReport(null, null);
            event.adKey = "2004757";

            if (TextUtils.isEmpty(event.placementId))
                event.placementId = phase;

            if (TextUtils.isEmpty(event.unitId))
                event.unitId = slot;

            event.msg = slot;
            event.msg1 = String.valueOf(errorCode);
            // An empty msg1 becomes "[]" and a null msg2 becomes "", so msg2 and msg3 are never
            // null.
            event.msg2 = TextUtils.isEmpty(msg1) ? "[]" : msg1;
            event.msg3 = msg2 != null ? msg2 : "";
            event.msg4 = String.valueOf(totalCount);
            EventReporter.sendReport(event);
        } catch (Throwable t)
        {
        }
    }

    /**
     * Report format event 2004758
     */
    public static void reportPending(
            AdTrackingInfo requestInfo, String v1, String phase, int msg1, String msg2)
    {
        // Overload of reportPending with another event id. Java picks it by its five-argument
        // signature, so mixing up the argument lists changes which event is sent.
        try
        {
            EventReport event = requestInfo != null ? new EventReport(requestInfo) : new EventReport(null, null);
            event.adKey = "2004758";

            if (TextUtils.isEmpty(event.placementId))
                event.placementId = v1;

            if (TextUtils.isEmpty(event.unitId))
                event.unitId = phase;

            event.msg = phase;
            event.msg1 = String.valueOf(msg1);
            event.msg2 = TextUtils.isEmpty(msg2) ? "[]" : msg2;
            EventReporter.sendReport(event);
        } catch (Throwable t)
        {
        }
    }

    /**
     * Report format event 2004759
     */
    public static void reportPlacementInfo(
            String msg1, int msg2, String msg3, String phase, String v1, String format)
    {
        try
        {
            EventReport event = new EventReport(null, null);
            event.adKey = "2004759";

            // The format arrives as a ready string here, not as an MCAdFormat. An empty one leaves
            // the constructor's value in place.
            if (!TextUtils.isEmpty(format))
                event.format = format;

            event.placementId = phase;
            event.unitId = v1;
            event.msg = msg1;
            event.msg1 = String.valueOf(msg2);
            event.msg2 = msg3 != null ? msg3 : "";
            EventReporter.sendReport(event);
        } catch (Throwable t)
        {
        }
    }

    /**
     * Report format event 2004760
     */
    public static void reportPoolInit(
            MCAdFormat format, String v2, int type, int extra, String placementId, String pending)
    {
        try
        {
            EventReport event = new EventReport(null, null);
            event.adKey = "2004760";
            event.format = FormatKeys.AdFormatMapper.map(format);
            event.unitId = v2;
            event.asid = v2;
            event.msg = v2;
            event.msg1 = String.valueOf(type);
            event.msg2 = String.valueOf(extra);
            // Null placement id and pending strings are sent as empty strings.
            event.msg3 = placementId != null ? placementId : "";
            event.msg4 = pending != null ? pending : "";
            Logger.debug("Agent2004760", "poolInit: type=" + type + ", shelf=" + extra + ", smartReqId=" + v2);
            EventReporter.sendReport(event);
        } catch (Throwable t)
        {
        }
    }

    /**
     * Report format event 2004761
     */
    public static void reportDispatch(
            MCAdFormat format, String msg1, String msg2, String msg3, int v2, String msg4)
    {
        try
        {
            EventReport event = new EventReport(null, null);
            event.adKey = "2004761";
            event.format = FormatKeys.AdFormatMapper.map(format);
            event.unitId = msg1;
            event.asid = msg1;
            event.msg = msg1;
            event.msg1 = msg2 != null ? msg2 : "";
            // Empty slot lists are sent as "[]", and a no-fill count of zero or less as an empty
            // string.
            event.msg2 = TextUtils.isEmpty(msg3) ? "[]" : msg3;
            event.msg3 = v2 > 0 ? String.valueOf(v2) : "";
            event.msg4 = TextUtils.isEmpty(msg4) ? "[]" : msg4;
            Logger.debug("Agent2004761", "dispatch: noFill=" + v2 + ", smartReqId=" + msg1 + ", slots=" + event.msg1);
            EventReporter.sendReport(event);
        } catch (Throwable t)
        {
        }
    }

    /**
     * Report format event 2004762
     */
    public static void reportShelf(
            MCAdFormat format,
            String msg1,
            int v2,
            int v3,
            int v4,
            boolean msg2,
            boolean msg3,
            String msg4)
    {
        try
        {
            EventReport event = new EventReport(null, null);
            event.adKey = "2004762";
            event.format = FormatKeys.AdFormatMapper.map(format);
            // msg1 fills unitId, asid and msg. The three ints and the two flags follow in msg1 to
            // msg5, with the flags as "1" or "0".
            event.unitId = msg1;
            event.asid = msg1;
            event.msg = msg1;
            event.msg1 = String.valueOf(v2);
            event.msg2 = String.valueOf(v3);
            event.msg3 = String.valueOf(v4);
            event.msg4 = msg2 ? "1" : "0";
            event.msg5 = msg3 ? "1" : "0";
            event.msg6 = msg4 != null ? msg4 : "";
            EventReporter.sendReport(event);
        } catch (Throwable t)
        {
        }
    }

    /**
     * Report format event 2004763
     */
    public static void reportFailedPlacement(
            MCAdFormat format, String v2, String phase, int trackingCount, int totalCount, boolean adId)
    {
        try
        {
            EventReport event = new EventReport(null, null);
            event.adKey = "2004763";
            event.format = FormatKeys.AdFormatMapper.map(format);
            // phase goes to both placementId and msg1, and v2 to unitId, asid and msg.
            event.placementId = phase;
            event.unitId = v2;
            event.asid = v2;
            event.msg = v2;
            event.msg1 = phase;
            event.msg2 = String.valueOf(trackingCount);
            event.msg3 = String.valueOf(totalCount);
            event.msg4 = adId ? "1" : "0";
            // The logged failCount, backoff and excluded map to msg2, msg3 and msg4.
            Logger.debug("Agent2004763", "failedPlacement: pl=" + phase + ", failCount=" + trackingCount + ", backoff=" + totalCount + ", excluded=" + adId);
            EventReporter.sendReport(event);
        } catch (Throwable t)
        {
        }
    }

    /**
     * Report compare step 2004765: one step of a cache compare (adconfig.AdCache
     * sendCompareStepReport) with its show id, step number, Json payload and format type.
     */
    public static void reportCompareStep(String showId, int stepId, String payload, String placementId, String unitId, int adType)
    {
        try
        {
            EventReport event = new EventReport(null, null);
            event.adKey = "2004765";
            event.placementId = placementId;
            event.unitId = unitId;
            event.msg = showId;
            event.msg1 = String.valueOf(stepId);
            event.msg2 = payload;
            // The int ad type is sent as text in msg3, and the payload is copied unchanged.
            event.msg3 = String.valueOf(adType);
            EventReporter.sendReport(event);
        } catch (Throwable t)
        {
        }
    }

    /**
     * Reports an error code with a message and extra text. A non-empty psId is kept instead of the
     * SDK session id that sendReport would fill in. There is no try, so a failure reaches the
     * caller.
     */
    public static void reportError(int errorCode, String msg, String psId, String trackingInfo)
    {
        EventReport event = new EventReport(null, null);
        event.adKey = "2004500";
        event.psid = psId;
        event.msg = String.valueOf(errorCode);
        event.msg1 = msg;
        event.msg2 = trackingInfo;
        EventReporter.sendReport(event);
    }

    /**
     * Every reporter in this class ends here. A null event is ignored. While the SDK has no app
     * id, events are dropped silently rather than held back. The timestamp is wall-clock
     * milliseconds, unlike the elapsedRealtime durations some reporters compute.
     */
    public static void sendReport(EventReport event)
    {
        if (event == null)
            return;

        if (SdkManager.getInstance().getAppId() == null)
            return;

        // A psid the caller set, as in reportDetailed or reportError, is kept; only an empty one
        // is replaced.
        if (TextUtils.isEmpty(event.psid))
            event.psid = SdkManager.getInstance().getSessionId();

        try
        {
            // A failing placement lookup is swallowed so the event is still saved without
            // sessionId; an empty placementId skips the lookup.
            if (!TextUtils.isEmpty(event.placementId))
                event.sessionId = SdkManager.getInstance().getSessionId(event.placementId);
        } catch (Throwable t)
        {
        }

        // The timestamp is set last, at the moment of sending, and overwrites any earlier value.
        event.timestamp = String.valueOf(System.currentTimeMillis());
        TrackManager.getInstance().saveAgent(event);
    }

    public static boolean shouldReport(EventReport event, RemoteConfig config)
    {
        if (TextUtils.isEmpty(event.adKey) || TextUtils.isEmpty(event.extraInfo) || TextUtils.isEmpty(event.format))
            return false;

        return false;
    }

    /**
     * Allow-list check: with any filter mode other than 1, every event passes. In mode 1 an event
     * without a format passes if its id is a key of the allowed map. An event with a format also
     * needs that key's value to contain the format text. A null map in mode 1 rejects every event.
     * config must not be null.
     */
    public static boolean isAllowedByMap(RemoteConfig config, EventReport event)
    {
        if (config.getEventFilterMode() != 1)
            return true;

        Map<String, String> allowedMap = config.getAllowedEventMap();

        if (allowedMap != null)
        {
            boolean applyInAllMediaType;

            if (TextUtils.isEmpty(event.format))
            {
                // Without a format only the event id is checked, whatever formats the entry lists.
                applyInAllMediaType = allowedMap.containsKey(event.adKey);
            } else
            {
                if (allowedMap.containsKey(event.adKey))
                {
                    String formatList = allowedMap.get(event.adKey);
                    // contains looks for the format as a substring of the listed text. Example: a
                    // list "1,2" with format "2" passes, and format "3" fails. An empty or null
                    // list rejects the event.
                    applyInAllMediaType = !TextUtils.isEmpty(formatList)
                            && formatList.contains(event.format);
                } else
                {
                    applyInAllMediaType = false;
                }
            }

            return applyInAllMediaType;
        }

        return false;
    }

    /**
     * Uses the same matching as isAllowedByMap, but against the custom event map and with no mode
     * check. A null map matches nothing, and an event without a format matches by id alone. With a
     * format, the listed text must contain it. config must not be null.
     */
    public static boolean isListed(RemoteConfig config, EventReport event)
    {
        Map<String, String> rejectedMap = config.getCustomEventMap();

        if (rejectedMap != null)
        {
            boolean inTheList;

            if (TextUtils.isEmpty(event.format))
            {
                inTheList = rejectedMap.containsKey(event.adKey);
            } else
            {
                if (rejectedMap.containsKey(event.adKey))
                {
                    String formatList = rejectedMap.get(event.adKey);
                    inTheList = !TextUtils.isEmpty(formatList) && formatList.contains(event.format);
                } else
                {
                    inTheList = false;
                }
            }

            return inTheList;
        }

        return false;
    }
}
