package com.velvatra.core.report;

import android.os.Build;
import android.os.SystemClock;
import android.text.TextUtils;

import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.api.MCAdapterError;
import com.velvatra.core.api.MCError;
import com.velvatra.core.adconfig.RequestInfo;
import com.velvatra.core.adconfig.ReportEvent;
import com.velvatra.core.util.AdItem;
import com.velvatra.core.util.SdkCore;
import com.velvatra.core.response.ResponseInfo;
import com.velvatra.core.track.TrackManager;
import com.velvatra.core.log.Logger;
import com.velvatra.core.format.FormatKeys;
import com.velvatra.core.config.AbConfig;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers that each build one ReportEvent for a fixed event id and pass it to sendReport;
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

    public static boolean sendSimpleEvent(String eventId, String value)
    {
        // true only means the event was handed to sendReport; an empty id, a missing app id, or
        // any throw returns false.
        if (TextUtils.isEmpty(eventId) || SdkCore.getInstance().getAppId() == null)
            return false;
        try
        {
            ReportEvent event = new ReportEvent(null, null);
            event.eventId = eventId;
            event.value = value;
            EventReporter.sendReport(event);
            return true;
        } catch (Throwable t)
        {
            return false;
        }
    }

    public static void reportSdkError(RequestInfo requestInfo, MCError adError)
    {
        // Without a request nothing is reported; a null error just leaves value4 and value5 unset.
        if (requestInfo == null)
            return;
        try
        {
            ReportEvent event = new ReportEvent(requestInfo);
            event.eventId = "2004655";
            event.value = String.valueOf(requestInfo.getRequestType());

            if (adError != null)
            {
                event.value4 = String.valueOf(adError.getCode());
                event.value5 = adError.getMessage();
            }

            event.value6 = requestInfo.getAdUnitId();
            int httpCode = requestInfo.getStatusCode();

            if (httpCode > 0)
            {
                // A status of 21 is sent as 16; any other positive code is sent unchanged, and
                // zero or negative leaves value7 unset.
                if (httpCode == 21)
                    event.value7 = String.valueOf(16);
                else
                    event.value7 = httpCode + "";
            }

            EventReporter.sendReport(event);
        } catch (Throwable t)
        {
        }
    }

    public static void reportAdapterError(RequestInfo requestInfo, MCAdapterError adapterError, MCError error)
    {
        // requestInfo must be non-null, because the request type is read before any check.
        reportAdapterErrorDetail(requestInfo, adapterError, String.valueOf(requestInfo.getRequestType()), false, error);
    }

    public static void reportAdapterErrorDetail(
            RequestInfo requestInfo,
            MCAdapterError adapterError,
            String msg,
            boolean isSdkTimeout,
            MCError error)
    {
        ReportEvent event = new ReportEvent(requestInfo);
        event.eventId = "2004610";
        // A null msg falls back to the request type. There is no try here, so requestInfo must be
        // non-null or the call throws to the caller.
        event.value = msg != null ? msg : String.valueOf(requestInfo.getRequestType());

        if (adapterError != null)
        {
            event.value2 = String.valueOf(adapterError.getCode());
            event.value3 = adapterError.getErrorMessage();
            event.value5 = String.valueOf(adapterError.getMediatedNetworkErrorCode());
            event.value6 = adapterError.getMediatedNetworkErrorMessage();
        }

        event.value4 = String.valueOf(requestInfo.getSlotIndex());
        event.value7 = requestInfo.getAdUnitId();
        // "1" marks an SDK timeout, "2" any other adapter failure.
        event.value8 = isSdkTimeout ? "1" : "2";
        int httpCode = requestInfo.getStatusCode();

        // A status code of zero or less leaves value9 unset.
        if (httpCode > 0)
            event.value9 = httpCode + "";

        if (error != null)
        {
            event.value10 = error.getCode() + "";
            event.value11 = error.getMessage();
        }

        EventReporter.sendReport(event);
    }

    public static void reportBidResult(
            boolean isSuccess, int httpCode, RequestInfo requestInfo, JSONArray priceCacheIds, int bidAdCacheId)
    {
        try
        {
            ReportEvent event = new ReportEvent(requestInfo);
            event.eventId = "2004662";
            event.value = isSuccess ? "1" : "0";

            if (!isSuccess)
            {
                // On failure a positive status code stored on the request wins over the httpCode
                // argument; on success no code is sent.
                httpCode = requestInfo.getStatusCode() > 0 ? requestInfo.getStatusCode() : httpCode;
                event.value2 = String.valueOf(httpCode);
            }

            if (requestInfo != null)
            {
                event.value3 = String.valueOf(requestInfo.getRequestType());
                event.value4 = String.valueOf(requestInfo.getSlotIndex());
                event.value5 = requestInfo.getAdUnitId();
            }

            if (priceCacheIds != null)
                event.value6 = priceCacheIds.toString();

            // The cache id is always sent, even when it is zero or negative.
            event.value7 = String.valueOf(bidAdCacheId);
            EventReporter.sendReport(event);
        } catch (Exception e)
        {
        }
    }

    public static void reportStage(RequestInfo requestInfo, int stage, String msg)
    {
        try
        {
            ReportEvent event = new ReportEvent(requestInfo);
            event.eventId = "2004633";
            event.value2 = String.valueOf(stage);
            event.value3 = String.valueOf(requestInfo.getSlotIndex());
            event.value4 = msg;
            int retryTimes = requestInfo.getAttemptIndex();

            // A negative attempt index is treated as absent and leaves value5 unset.
            if (retryTimes >= 0)
                event.value5 = String.valueOf(retryTimes);

            EventReporter.sendReport(event);
        } catch (Throwable t)
        {
        }
    }

    public static void reportDuration(RequestInfo requestInfo)
    {
        if (SdkCore.getInstance().getAppId() == null)
            return;

        ReportEvent event = new ReportEvent(requestInfo);
        event.eventId = "2004663";
        event.value = String.valueOf(requestInfo.getRequestType());
        event.value2 = String.valueOf(requestInfo.getSlotIndex());
        // Both durations subtract from SystemClock.elapsedRealtime(), so the stored create and
        // load-start times must come from that same clock. For example a create time of 1000 and a
        // now of 1800 give "800".
        event.value3 = String.valueOf(SystemClock.elapsedRealtime() - requestInfo.getCreateTime());
        event.value4 = String.valueOf(SystemClock.elapsedRealtime() - requestInfo.getLoadStartTime());
        event.value5 = requestInfo.getAdUnitId();

        // The slot index is repeated in extra1 only when it is positive.
        if (requestInfo.getSlotIndex() > 0)
            event.extra1 = String.valueOf(requestInfo.getSlotIndex());

        event.extra2 = requestInfo.getExtraInfo() != null ? requestInfo.getExtraInfo() : "";
        EventReporter.sendReport(event);
    }

    public static void reportMediatedFailure(RequestInfo requestInfo, MCAdapterError adapterError)
    {
        try
        {
            if (SdkCore.getInstance().getAppId() == null)
                return;

            ReportEvent event = new ReportEvent(requestInfo);
            event.eventId = "2004636";
            event.value = String.valueOf(requestInfo.getRequestType());
            event.value2 = String.valueOf(requestInfo.getRequestCount());
            event.value3 = String.valueOf(requestInfo.getSlotIndex());
            // A null adapterError throws here, the throw is caught, and nothing is sent.
            event.value4 = String.valueOf(adapterError.getMediatedNetworkErrorCode());
            event.value5 = adapterError.getMediatedNetworkErrorMessage();
            event.value6 = String.valueOf(adapterError.getErrorCode());
            event.value7 = adapterError.getErrorMessage();
            event.value8 = requestInfo.getAdUnitId();
            event.value9 = requestInfo.getAdapterVersion();
            event.value10 = requestInfo.getExtraInfo() != null ? requestInfo.getExtraInfo() : "";
            event.value11 = "";
            EventReporter.sendReport(event);
        } catch (Throwable t)
        {
        }
    }

    public static void reportValue(RequestInfo requestInfo, String reqValue, int slotIndex)
    {
        try
        {
            if (SdkCore.getInstance().getAppId() == null)
                return;

            ReportEvent event = new ReportEvent(requestInfo);
            // This shares event id 2004636 with reportMediatedFailure but fills only value10 and
            // value11.
            event.eventId = "2004636";
            event.value10 = reqValue == null ? "" : reqValue;
            event.value11 = String.valueOf(slotIndex);
            EventReporter.sendReport(event);
        } catch (Throwable t)
        {
        }
    }

    public static void reportPlacementValues(
            String v1, String v2, String v3, String v4, String placementId, String v5, String v6)
    {
        ReportEvent event = new ReportEvent(null, null);
        event.eventId = "2004664";
        event.placementId = placementId;
        event.value = v1;
        event.value2 = v2;
        event.value3 = v3;
        event.value4 = v4;
        event.value5 = v5;
        event.value6 = v6;
        EventReporter.sendReport(event);
    }

    public static void reportManufacturer(String mediationName, String mediationValue)
    {
        // mediationName must not be null; an empty name switches to the value branch.
        boolean useMinManufacturerName = !mediationName.isEmpty();
        ReportEvent event = new ReportEvent(null, null);
        event.eventId = "2004729";
        event.value = Build.MANUFACTURER;
        // "1" means the name is sent in value3, "2" means the value is sent in value4.
        event.value2 = useMinManufacturerName ? "1" : "2";

        if (useMinManufacturerName)
            event.value3 = mediationName;
        else
            event.value4 = mediationValue;

        EventReporter.sendReport(event);
    }

    public static void reportDetailed(String secondValue, String firstValue, String sessionId, String thirdValue)
    {
        ReportEvent event = new ReportEvent(null, null);
        event.eventId = "2004647";
        event.sessionId = sessionId;
        event.value = firstValue;
        event.value2 = secondValue;
        event.value3 = thirdValue;
        EventReporter.sendReport(event);
    }

    public static void reportRange(int phase, long startTime, long endTime, String sessionId)
    {
        ReportEvent event = new ReportEvent(null, null);
        event.eventId = "2004644";
        event.sessionId = sessionId;
        event.value = String.valueOf(phase);
        event.value2 = String.valueOf(startTime);
        event.value3 = String.valueOf(endTime);
        // Plain end minus start with no clamping: 1000 and 1250 give "250", and an end before the
        // start gives a negative value.
        event.value4 = String.valueOf(endTime - startTime);
        EventReporter.sendReport(event);
    }

    public static void reportWithDefault(String secondValue, String firstValue, String sessionId)
    {
        // Sends the detailed event with an empty third value.
        reportDetailed(secondValue, firstValue, sessionId, "");
    }

    public static void reportEmpty()
    {
        // Only the id is set here; sendReport adds the session id and timestamp.
        ReportEvent event = new ReportEvent(null, null);
        event.eventId = "2004657";
        EventReporter.sendReport(event);
    }

    /**
     * Reports event 2004685, copying only the non-empty values.
     */
    public static void reportFields(String v1, String v2, String v3, String v4, String v5, String v6, String v7)
    {
        // The event id is set only if the constructor left it empty.
        ReportEvent event = new ReportEvent("", "");

        if (TextUtils.isEmpty(event.eventId))
            event.eventId = "2004685";

        // Empty or null arguments leave the matching field untouched instead of overwriting it
        // with an empty string.
        if (!TextUtils.isEmpty(v1))
            event.value = v1;

        if (!TextUtils.isEmpty(v2))
            event.value2 = v2;

        if (!TextUtils.isEmpty(v3))
            event.value3 = v3;

        if (!TextUtils.isEmpty(v4))
            event.value4 = v4;

        if (!TextUtils.isEmpty(v5))
            event.value5 = v5;

        if (!TextUtils.isEmpty(v6))
            event.value6 = v6;

        if (!TextUtils.isEmpty(v7))
            event.value7 = v7;

        EventReporter.sendReport(event);
    }

    public static void reportRatio(
            RequestInfo requestInfo,
            int formatIndex,
            boolean isV2,
            boolean v2PubState,
            int v2TotalCount,
            int v2FillCount,
            double v2Rate,
            double v3Rate)
    {
        ReportEvent event = new ReportEvent(requestInfo);
        event.eventId = "2004690";
        event.value = String.valueOf(formatIndex);

        // "1" when not V2, "2" when V2 with pubState set, "3" when V2 without it.
        if (!isV2)
        {
            event.value2 = "1";
        } else
        {
            if (v2PubState)
                event.value2 = "2";
            else
                event.value2 = "3";
        }

        event.value3 = String.valueOf(v2TotalCount);
        event.value4 = String.valueOf(v2FillCount);
        // Doubles are written with Double.toString, so 0.5 becomes "0.5".
        event.value5 = String.valueOf(v2Rate);
        event.value6 = String.valueOf(v3Rate);
        EventReporter.sendReport(event);
    }

    public static void reportTimings(String path, String placementId, long requestCount, long bidCount, long errorCode)
    {
        ReportEvent event = new ReportEvent(null, null);
        event.eventId = "2004635";
        event.placementId = placementId;
        event.value = path;
        event.value2 = String.valueOf(requestCount);
        event.value3 = String.valueOf(bidCount);
        event.value4 = String.valueOf(errorCode);
        EventReporter.sendReport(event);
    }

    public static void reportSimpleDetail(String placementId, String value1, String value2, String value3)
    {
        ReportEvent event = new ReportEvent(null);
        event.eventId = "2004637";
        event.placementId = placementId;
        event.value = value1;
        event.value2 = value2;
        event.value3 = value3;
        EventReporter.sendReport(event);
    }

    public static void reportElapsed(String v1, String v2, String v3, String v4, String v5, String v6, long startTime)
    {
        ReportEvent event = new ReportEvent(null, null);
        event.eventId = "2004738";
        event.value = v1;
        event.value2 = v2;
        event.value3 = v3;
        event.value4 = v4;
        event.value5 = v5;
        event.value6 = v6;
        // startTime must be a SystemClock.elapsedRealtime() reading; a start of 5000 read at 5300
        // reports "300".
        event.value7 = String.valueOf(SystemClock.elapsedRealtime() - startTime);
        EventReporter.sendReport(event);
    }

    public static void reportCode(int errorCode, String state, String v2)
    {
        ReportEvent event = new ReportEvent(null, null);
        event.eventId = "2004735";
        event.typeCode = errorCode;
        event.value = state;
        event.value2 = v2;
        EventReporter.sendReport(event);
    }

    public static void reportMetrics(RequestInfo requestInfo, double v2Rate, int totalCount, long requestCount)
    {
        try
        {
            ReportEvent event = new ReportEvent(requestInfo);
            event.eventId = "2004740";
            event.value = String.valueOf(requestInfo.getRequestType());
            event.value2 = String.valueOf(requestInfo.getSlotIndex());
            event.value3 = v2Rate + "";
            event.value4 = totalCount + "";
            event.value5 = requestCount + "";
            EventReporter.sendReport(event);
        } catch (Exception e)
        {
        }
    }

    public static void reportPlacement(RequestInfo requestInfo, int format, int type, String phase, String slot)
    {
        // A mode of -1 keeps value3 out of the event.
        reportPlacementDetail(requestInfo, format, type, -1, phase, slot);
    }

    public static void reportPlacementDetail(
            RequestInfo requestInfo, int format, int type, int mode, String phase, String slot)
    {
        try
        {
            ReportEvent event = new ReportEvent(requestInfo);
            event.eventId = "2004741";

            // Placement and smart request ids come from the arguments only when there is no
            // request.
            if (requestInfo == null)
            {
                event.placementId = phase;
                event.smartReqId = slot;
            }

            event.value = String.valueOf(format);
            event.value2 = String.valueOf(type);

            // Only a positive mode is sent; reportPlacement passes -1, which leaves value3 unset.
            if (mode > 0)
                event.value3 = String.valueOf(mode);

            EventReporter.sendReport(event);
        } catch (Exception e)
        {
        }
    }

    public static void reportFillDetail(
            RequestInfo requestInfo,
            int flowType,
            int extra,
            int total,
            String phase,
            String slot,
            String placementIds,
            String adIds,
            String winnerType)
    {
        // Building the event and filling its ids happen in their own try so a failure there
        // returns before anything is sent.
        ReportEvent event;

        try
        {
            event = new ReportEvent(requestInfo);
            event.eventId = "2004743";

            if (requestInfo == null)
            {
                event.placementId = phase;
                event.smartReqId = slot;
            }

            // The session id and placement info are filled here as well as in sendReport. Since
            // the session id is now set, sendReport keeps it.
            if (TextUtils.isEmpty(event.sessionId))
                event.sessionId = SdkCore.getInstance().getSessionId();
        } catch (Exception e)
        {
            return;
        }

        // Placement lookup has its own try so a failure leaves placementInfo unset without
        // stopping the report.
        try
        {
            if (!TextUtils.isEmpty(event.placementId))
                event.placementInfo = SdkCore.getInstance().getPlacementInfo(event.placementId);
        } catch (Throwable t)
        {
        }

        try
        {
            // Flow types 1, 2 and 3 report "2", any other value reports "1"; for example flowType
            // 7 gives "1".
            event.value = flowType != 1 && flowType != 2 && flowType != 3 ? "1" : "2";
            event.value2 = SdkCore.getInstance().getNetworkType();
            event.value3 = String.valueOf(extra);
            event.value4 = String.valueOf(total);
            event.value5 = String.valueOf(flowType);
            event.value6 = placementIds;

            if (!TextUtils.isEmpty(adIds))
                event.value7 = adIds;

            if (!TextUtils.isEmpty(winnerType))
                event.value8 = winnerType;

            EventReporter.sendReport(event);
        } catch (Exception e)
        {
        }
    }

    public static void reportMetricsText(RequestInfo requestInfo, double v2Rate, int totalCount, String v3Count)
    {
        try
        {
            ReportEvent event = new ReportEvent(requestInfo);
            event.eventId = "2004739";
            event.value = String.valueOf(requestInfo.getRequestType());
            event.value2 = v2Rate + "";
            event.value3 = totalCount + "";
            event.value4 = v3Count;
            EventReporter.sendReport(event);
        } catch (Exception e)
        {
        }
    }

    public static void reportTrackingList(
            int flowType,
            String phase,
            ResponseInfo responseInfo,
            int mode,
            long sessionId,
            long adId,
            long winnerType,
            List<AdItem> trackingList)
    {
        ReportEvent event = new ReportEvent(null, null);
        event.eventId = "2004742";
        event.value = phase;
        event.value2 = String.valueOf(flowType);
        event.value3 = String.valueOf(mode);
        event.value4 = String.valueOf(sessionId);

        // A null responseInfo leaves value5 unset, while a response without JSON sends an empty
        // string.
        if (responseInfo != null)
        {
            JSONObject responseJson = responseInfo.getJson();
            String json = responseJson != null ? responseJson.toString() : "";
            event.value5 = json;
        }

        if (trackingList != null)
        {
            JSONObject result = new JSONObject();

            // Each item has its own try so one item whose request or tracking info is missing is
            // skipped without losing the others.
            for (AdItem adItem : trackingList)
            {
                try
                {
                    RequestInfo trackingInfo = adItem.getRequestInfo().getTrackingInfo();
                    // Keys are slot indexes, so two items with the same slot keep only the later
                    // elapsed value; for example slots 2 and 5 give {"2":150,"5":80}.
                    result.put(String.valueOf(trackingInfo.getSlotIndex()), trackingInfo.getElapsed());
                } catch (Throwable t)
                {
                }
            }

            event.value6 = result.toString();
        }

        event.value7 = String.valueOf(adId);
        event.value8 = String.valueOf(winnerType);
        EventReporter.sendReport(event);
    }

    /**
     * Report format event 2004744
     */
    public static void reportFormatEvent(MCAdFormat format, String msg1, String msg2, String msg3)
    {
        try
        {
            ReportEvent event = new ReportEvent(null, null);
            event.eventId = "2004744";
            event.formatKey = FormatKeys.AdFormatMapper.map(format);
            event.value = msg1;
            event.value2 = msg2;
            event.value3 = msg3;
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
            ReportEvent event = new ReportEvent(null, null);
            event.eventId = "2004745";
            event.formatKey = FormatKeys.AdFormatMapper.map(format);
            event.value = msg1;
            event.value2 = msg2;
            event.value3 = v3;
            event.value4 = v4;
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
            ReportEvent event = new ReportEvent(null, null);
            event.eventId = "2004746";
            event.formatKey = FormatKeys.AdFormatMapper.map(format);
            event.smartReqId = msg1;
            event.cycleReqId = msg1;
            event.value = msg2 ? "1" : "0";
            event.value2 = v3;
            event.value3 = msg3 ? "1" : "0";
            event.value4 = msg4;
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
            ReportEvent event = new ReportEvent(null, null);
            event.eventId = "2004747";
            event.formatKey = FormatKeys.AdFormatMapper.map(format);
            event.smartReqId = msg2;
            // v4 is both the placement id and value4, so sendReport looks up placement info under
            // v4. Likewise msg2 is both smartReqId and value3.
            event.placementId = v4;
            event.extra1 = msg5;
            event.value = msg1;
            event.value2 = msg3 ? "1" : "0";
            event.value3 = msg2;
            event.value4 = v4;
            event.value5 = v5;
            event.value6 = String.valueOf(msg4);
            event.value7 = v6;
            event.value8 = v7;
            // value9 is always "1" for this event.
            event.value9 = "1";
            event.value10 = String.valueOf(msg6);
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
            ReportEvent event = new ReportEvent(null, null);
            event.eventId = "2004749";
            event.formatKey = FormatKeys.AdFormatMapper.map(format);
            event.value = msg1;
            event.value2 = String.valueOf(v2);
            event.value3 = String.valueOf(v3);
            event.value4 = String.valueOf(msg2);
            event.value5 = msg3;
            event.count1 = msg4;
            event.count2 = msg5;
            // Negative counts are sent as empty strings, so callers pass -1 to mark a value as
            // absent; count1 and count2 are copied raw.
            event.value6 = msg6 >= 0 ? String.valueOf(msg6) : "";
            event.value7 = v4 >= 0 ? String.valueOf(v4) : "";
            event.value8 = msg7 != null ? msg7 : "";
            event.value9 = v5 >= 0 ? String.valueOf(v5) : "";
            event.value10 = v6 >= 0 ? String.valueOf(v6) : "";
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
            // The smart request id is logged and sent in both smartReqId and value3.
            Logger.debug("Agent2004750", "discard: placementId=" + phase + ", unitId=" + slot + ", reason=" + errorCode + ", format=" + format + ", smartRequestId=" + msg);
            ReportEvent event = new ReportEvent(null, null);
            event.eventId = "2004764";
            event.formatKey = FormatKeys.AdFormatMapper.map(format);
            event.placementId = phase;
            event.smartReqId = msg;
            event.value = slot;
            event.value2 = String.valueOf(errorCode);
            event.value3 = msg;
            EventReporter.sendReport(event);
        } catch (Throwable t)
        {
        }
    }

    /**
     * Report format event 2004748
     */
    public static void reportLoadMetrics(
            RequestInfo requestInfo, String msg1, Long msg2, long requestId, double slotIndex)
    {
        try
        {
            ReportEvent event = new ReportEvent(requestInfo);
            event.eventId = "2004748";
            event.value = msg1;
            event.value2 = String.valueOf(requestInfo.getElapsed());
            event.value3 = msg2 != null ? String.valueOf(msg2) : "";
            event.value4 = String.valueOf(requestId);
            event.value5 = String.valueOf(slotIndex);
            EventReporter.sendReport(event);
        } catch (Throwable t)
        {
        }
    }

    /**
     * Report format event 2004751
     */
    public static void reportFlagResult(
            RequestInfo requestInfo, String v1, String phase, int msg1, int slotIndex, int winnerType, int limit)
    {
        try
        {
            ReportEvent event = requestInfo != null ? new ReportEvent(requestInfo) : new ReportEvent(null, null);
            event.eventId = "2004751";

            // Ids from the request take precedence; the arguments only fill a placementId or
            // smartReqId that the request left empty.
            if (TextUtils.isEmpty(event.placementId))
                event.placementId = v1;

            if (TextUtils.isEmpty(event.smartReqId))
                event.smartReqId = phase;

            event.value = phase;
            event.value2 = String.valueOf(msg1);
            event.value3 = String.valueOf(slotIndex);
            event.value4 = String.valueOf(winnerType);
            event.value5 = String.valueOf(limit);
            // "1" when winnerType has reached the limit, for example 3 and 3 give "1" and 2 and 3
            // give "0".
            event.value6 = winnerType >= limit ? "1" : "0";
            EventReporter.sendReport(event);
        } catch (Throwable t)
        {
        }
    }

    /**
     * Report format event 2004752
     */
    public static void reportBoolResult(
            RequestInfo requestInfo, String v1, String phase, boolean version1, boolean version2, String slot)
    {
        try
        {
            ReportEvent event = requestInfo != null ? new ReportEvent(requestInfo) : new ReportEvent(null, null);
            event.eventId = "2004752";

            // Ids from the request take precedence; the arguments only fill what the request left
            // empty.
            if (TextUtils.isEmpty(event.placementId))
                event.placementId = v1;

            if (TextUtils.isEmpty(event.smartReqId))
                event.smartReqId = phase;

            event.value = phase;
            event.value2 = version1 ? "1" : "0";
            event.value3 = version2 ? "1" : "0";
            event.value4 = slot != null ? slot : "";
            EventReporter.sendReport(event);
        } catch (Throwable t)
        {
        }
    }

    /**
     * Report format event 2004753
     */
    public static void reportRatioDetail(
            RequestInfo requestInfo,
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
            ReportEvent event = requestInfo != null ? new ReportEvent(requestInfo) : new ReportEvent(null, null);
            event.eventId = "2004753";

            // Ids from the request take precedence; the arguments only fill what the request left
            // empty.
            if (TextUtils.isEmpty(event.placementId))
                event.placementId = placementId;

            if (TextUtils.isEmpty(event.smartReqId))
                event.smartReqId = sessionId;

            event.extra1 = slotIndex;
            event.value = sessionId;
            event.value2 = slotIndex;
            event.value3 = isV2 ? "1" : "0";
            event.value4 = String.valueOf(msg1);
            event.value5 = String.valueOf(v3Rate);
            event.value6 = msg3 ? "1" : "0";
            EventReporter.sendReport(event);
        } catch (Throwable t)
        {
        }
    }

    /**
     * Report format event 2004754
     */
    public static void reportSettle(
            RequestInfo requestInfo, String phase, String slot, int errorCode, String msg)
    {
        try
        {
            ReportEvent event = requestInfo != null ? new ReportEvent(requestInfo) : new ReportEvent(null, null);
            event.eventId = "2004754";

            // Ids from the request take precedence; the arguments only fill what the request left
            // empty.
            if (TextUtils.isEmpty(event.placementId))
                event.placementId = phase;

            if (TextUtils.isEmpty(event.smartReqId))
                event.smartReqId = slot;

            event.value = slot;
            event.value2 = String.valueOf(errorCode);
            // An empty or null pending list is sent as "[]", so the field always holds a
            // list-shaped value.
            event.value3 = TextUtils.isEmpty(msg) ? "[]" : msg;
            Logger.debug("Agent2004754", "settle: pl=" + phase + ", reason=" + errorCode + ", reqId=" + slot + ", pending=" + event.value3);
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
            ReportEvent event = new ReportEvent(null, null);
            event.eventId = "2004755";
            event.formatKey = FormatKeys.AdFormatMapper.map(format);
            event.smartReqId = msg1;
            // msg1 fills smartReqId, cycleReqId, value and value2 alike.
            event.cycleReqId = msg1;
            event.value = msg1;
            event.value2 = msg1;
            event.value3 = String.valueOf(msg2);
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
            RequestInfo requestInfo,
            String phase,
            String slot,
            int errorCode,
            int totalCount,
            int trackingCount,
            boolean adId)
    {
        try
        {
            ReportEvent event = requestInfo != null ? new ReportEvent(requestInfo) : new ReportEvent(null, null);
            event.eventId = "2004756";

            // Ids from the request take precedence; the arguments only fill what the request left
            // empty.
            if (TextUtils.isEmpty(event.placementId))
                event.placementId = phase;

            if (TextUtils.isEmpty(event.smartReqId))
                event.smartReqId = slot;

            event.value = slot;
            event.value2 = String.valueOf(errorCode);
            event.value3 = String.valueOf(totalCount);
            // A tracking count of zero or less is sent as an empty string.
            event.value4 = trackingCount > 0 ? String.valueOf(trackingCount) : "";
            event.value5 = adId ? "1" : "0";
            EventReporter.sendReport(event);
        } catch (Throwable t)
        {
        }
    }

    /**
     * Report format event 2004757
     */
    public static void reportPendingDetail(
            RequestInfo requestInfo,
            String phase,
            String slot,
            int errorCode,
            String msg1,
            String msg2,
            int totalCount)
    {
        try
        {
            ReportEvent event = requestInfo != null ? new ReportEvent(requestInfo) : new ReportEvent(null, null);
            event.eventId = "2004757";

            // Ids from the request take precedence; the arguments only fill what the request left
            // empty.
            if (TextUtils.isEmpty(event.placementId))
                event.placementId = phase;

            if (TextUtils.isEmpty(event.smartReqId))
                event.smartReqId = slot;

            event.value = slot;
            event.value2 = String.valueOf(errorCode);
            event.value3 = TextUtils.isEmpty(msg1) ? "[]" : msg1;
            event.value4 = msg2 != null ? msg2 : "";
            event.value5 = String.valueOf(totalCount);
            EventReporter.sendReport(event);
        } catch (Throwable t)
        {
        }
    }

    /**
     * Report format event 2004758
     */
    public static void reportPending(
            RequestInfo requestInfo, String v1, String phase, int msg1, String msg2)
    {
        try
        {
            ReportEvent event = requestInfo != null ? new ReportEvent(requestInfo) : new ReportEvent(null, null);
            event.eventId = "2004758";

            // Ids from the request take precedence; the arguments only fill what the request left
            // empty.
            if (TextUtils.isEmpty(event.placementId))
                event.placementId = v1;

            if (TextUtils.isEmpty(event.smartReqId))
                event.smartReqId = phase;

            event.value = phase;
            event.value2 = String.valueOf(msg1);
            event.value3 = TextUtils.isEmpty(msg2) ? "[]" : msg2;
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
            ReportEvent event = new ReportEvent(null, null);
            event.eventId = "2004759";

            // The format key is set only when a non-empty format string is given.
            if (!TextUtils.isEmpty(format))
                event.formatKey = format;

            event.placementId = phase;
            event.smartReqId = v1;
            event.value = msg1;
            event.value2 = String.valueOf(msg2);
            event.value3 = msg3 != null ? msg3 : "";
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
            ReportEvent event = new ReportEvent(null, null);
            event.eventId = "2004760";
            event.formatKey = FormatKeys.AdFormatMapper.map(format);
            event.smartReqId = v2;
            event.cycleReqId = v2;
            event.value = v2;
            event.value2 = String.valueOf(type);
            event.value3 = String.valueOf(extra);
            // A null placement id or pending value is sent as an empty string.
            event.value4 = placementId != null ? placementId : "";
            event.value5 = pending != null ? pending : "";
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
            ReportEvent event = new ReportEvent(null, null);
            event.eventId = "2004761";
            event.formatKey = FormatKeys.AdFormatMapper.map(format);
            event.smartReqId = msg1;
            event.cycleReqId = msg1;
            event.value = msg1;
            event.value2 = msg2 != null ? msg2 : "";
            event.value3 = TextUtils.isEmpty(msg3) ? "[]" : msg3;
            // A count of zero or less is sent as empty, and empty slot lists are sent as "[]".
            event.value4 = v2 > 0 ? String.valueOf(v2) : "";
            event.value5 = TextUtils.isEmpty(msg4) ? "[]" : msg4;
            Logger.debug("Agent2004761", "dispatch: noFill=" + v2 + ", smartReqId=" + msg1 + ", slots=" + event.value2);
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
            ReportEvent event = new ReportEvent(null, null);
            event.eventId = "2004762";
            event.formatKey = FormatKeys.AdFormatMapper.map(format);
            event.smartReqId = msg1;
            event.cycleReqId = msg1;
            event.value = msg1;
            event.value2 = String.valueOf(v2);
            event.value3 = String.valueOf(v3);
            event.value4 = String.valueOf(v4);
            event.value5 = msg2 ? "1" : "0";
            event.value6 = msg3 ? "1" : "0";
            event.value7 = msg4 != null ? msg4 : "";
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
            ReportEvent event = new ReportEvent(null, null);
            event.eventId = "2004763";
            event.formatKey = FormatKeys.AdFormatMapper.map(format);
            event.placementId = phase;
            event.smartReqId = v2;
            event.cycleReqId = v2;
            event.value = v2;
            event.value2 = phase;
            event.value3 = String.valueOf(trackingCount);
            event.value4 = String.valueOf(totalCount);
            event.value5 = adId ? "1" : "0";
            // The logged failCount, backoff and excluded map to value3, value4 and value5.
            Logger.debug("Agent2004763", "failedPlacement: pl=" + phase + ", failCount=" + trackingCount + ", backoff=" + totalCount + ", excluded=" + adId);
            EventReporter.sendReport(event);
        } catch (Throwable t)
        {
        }
    }

    public static void reportError(int errorCode, String msg, String packageName, String trackingInfo)
    {
        ReportEvent event = new ReportEvent(null, null);
        event.eventId = "2004500";
        event.value = String.valueOf(errorCode);
        event.value2 = msg;
        event.value3 = trackingInfo;
        EventReporter.sendReport(event);
    }

    /**
     * Order matters: the event is dropped before any work when there is no app id, then the
     * session id is filled only if the caller left it empty, then the placement info is looked up,
     * and the timestamp is stamped last, at hand-off time, as wall-clock milliseconds. Every
     * report in this class ends here, so a null app id silences them all.
     */
    public static void sendReport(ReportEvent event)
    {
        if (event == null)
            return;

        if (SdkCore.getInstance().getAppId() == null)
            return;

        if (TextUtils.isEmpty(event.sessionId))
            event.sessionId = SdkCore.getInstance().getSessionId();

        try
        {
            // A failing placement lookup is swallowed so the event is still saved without
            // placementInfo; an empty placementId skips the lookup.
            if (!TextUtils.isEmpty(event.placementId))
                event.placementInfo = SdkCore.getInstance().getPlacementInfo(event.placementId);
        } catch (Throwable t)
        {
        }

        event.timestamp = String.valueOf(System.currentTimeMillis());
        TrackManager.getInstance().saveAgent(event);
    }

    public static boolean shouldReport(ReportEvent event, AbConfig config)
    {
        if (TextUtils.isEmpty(event.eventId) || TextUtils.isEmpty(event.extraKey) || TextUtils.isEmpty(event.formatKey))
            return false;

        return false;
    }

    public static boolean isAllowedByMap(AbConfig config, ReportEvent event)
    {
        // Any mode other than 1 allows every event; only mode 1 consults the map.
        if (config.getMode() != 1)
            return true;

        Map<String, String> allowedMap = config.getAllowedMap();

        // With mode 1 and no map, nothing is allowed.
        if (allowedMap != null)
        {
            boolean applyInAllMediaType;

            // An event without a format key passes on the event id alone, whatever format list is
            // stored for it.
            if (TextUtils.isEmpty(event.formatKey))
            {
                applyInAllMediaType = allowedMap.containsKey(event.eventId);
            } else
            {
                if (allowedMap.containsKey(event.eventId))
                {
                    String formatList = allowedMap.get(event.eventId);
                    // This is a substring test, not a list lookup: a format key "1" also matches a
                    // stored list "10,11". An empty or null list for a known id denies the event.
                    applyInAllMediaType = !TextUtils.isEmpty(formatList)
                            && formatList.contains(event.formatKey);
                } else
                {
                    applyInAllMediaType = false;
                }
            }

            return applyInAllMediaType;
        }

        return false;
    }

    public static boolean isListed(AbConfig config, ReportEvent event)
    {
        // Same matching rules as isAllowedByMap, but with no mode check; a null map means the
        // event is not listed.
        Map<String, String> rejectedMap = config.getListedMap();

        if (rejectedMap != null)
        {
            boolean inTheList;

            // Without a format key, presence of the event id is enough to count as listed.
            if (TextUtils.isEmpty(event.formatKey))
            {
                inTheList = rejectedMap.containsKey(event.eventId);
            } else
            {
                if (rejectedMap.containsKey(event.eventId))
                {
                    String formatList = rejectedMap.get(event.eventId);
                    // Substring match again, so key "2" is listed under "12"; an empty list never
                    // lists the event.
                    inTheList = !TextUtils.isEmpty(formatList) && formatList.contains(event.formatKey);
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
