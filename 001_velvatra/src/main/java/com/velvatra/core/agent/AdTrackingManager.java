/*
 * Sends ad tracking records to the event store, first stamping each ad record with the SDK's
 * current request id and feeding show and session events into the metrics manager. The static
 * trackWithTimes builds an app-duration record and passes it to the lazily created singleton's
 * track. track then calls addTrackingInfo, which for AdTrackingInfo records sets the request id,
 * runs interceptForMetrics, and then passes every non-null record to EventManager.saveTrack.
 */
package com.velvatra.core.agent;

import android.content.Context;

import com.velvatra.core.dispatch2.EventManager;
import com.velvatra.core.cache2.BatchBuffer;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.metrics.AdMetricsManager;
import com.velvatra.core.tracking.AdTrackingInfo;
import com.velvatra.core.tracking.TimedReport;
import com.velvatra.core.adconfig.AdRequestInfo;
import com.velvatra.core.util.Logger;

import java.util.List;

/** Records ad tracking events. */
public class AdTrackingManager extends BatchBuffer<TimedReport> {

  public static final String TAG = "AdTrackingManager";

  public static final int TYPE_1 = 1;
  public static final int TYPE_2 = 2;
  public static final int TYPE_6 = 6;
  public static final int TYPE_8 = 8;
  public static final int TYPE_9 = 9;
  public static final int TYPE_12 = 12;
  public static final int TYPE_13 = 13;
  public static final int TYPE_16 = 16;
  public static final int TYPE_17 = 17;
  public static final int TYPE_21 = 21; // session
  public static final int TYPE_22 = 22;
  public static final int TYPE_23 = 23;
  public static final int TYPE_25 = 25;
  public static final int TYPE_SHOW = 4; // show
  public static final int TYPE_30 = 30;
  public static final int TYPE_28 = 28;
  // app duration event
  public static final int TYPE_EVENT_29 = 29;

  public static final int TYPE_10 = 10;

  /**
   * Volatile so the double-checked locking in getInstance lets other threads see a fully
   * constructed instance.
   */
  public static volatile AdTrackingManager instance;

  /**
   * Only the first caller's context builds the instance; contexts passed on later calls are
   * ignored.
   */
  public static AdTrackingManager getInstance(Context context) {
    if (instance == null) {
      synchronized (AdTrackingManager.class) {
        if (instance == null) {
          instance = new AdTrackingManager(context);
        }
      }
    }
    return instance;
  }

  public static void trackWithTimes(int durationType, long enterTime, long exitTime) {
    Context context = SdkManager.getInstance().getContext();
    // The event is dropped without a trace if the SDK has no context yet.
    if (context == null) {
      return;
    }

    AdTrackingInfo adTrackingInfo = new AdTrackingInfo();
    adTrackingInfo.appDurScene = durationType;
    adTrackingInfo.appEnterTs = enterTime;
    adTrackingInfo.appExitTs = exitTime;
    // Goes through track, so it gets a request id and metric interception like any other
    // AdTrackingInfo.
    getInstance(context).track(TYPE_EVENT_29, adTrackingInfo);

  }

  public AdTrackingManager(Context context) {
    super(context);
  }

  /**
   * 跟踪广告数据 Logs data of ad.
   *
   * @param tkType log data type id
   * @param trackingInfo data to report server
   */
  public void track(int tkType, AdRequestInfo trackingInfo) {
    // The -1 offset is not read anywhere in addTrackingInfo.
    addTrackingInfo(tkType, trackingInfo, -1);
  }

  /**
   * 添加记录数据：为广告数据设置 request id，统计展示/会话指标，然后保存。
   *
   * @param trackType 数据类型
   * @param trackingInfo 数据上报需要的数据
   * @param timestampOffSet 未使用
   */
  public void addTrackingInfo(int trackType, AdRequestInfo trackingInfo, long timestampOffSet) {
    // Null records stop here and never reach EventManager.
    if (trackingInfo == null) {
      return;
    }

    // Only AdTrackingInfo records get a request id and metrics; other AdRequestInfo records go
    // straight to saveTrack.
    if (trackingInfo instanceof AdTrackingInfo) {
      AdTrackingInfo adTk = (AdTrackingInfo) trackingInfo;
      // Overwrites any earlier id with the id current at tracking time.
      adTk.setRequestId(SdkManager.getInstance().getRequestId());

      Logger.logInfo(TAG,
          "[v4210] addAdTrackingInfo: tkType=" + trackType + ", plId=" + adTk.getPlacementId() + ", adType=" + adTk
              .getFormat());

      // Runs before saving; interceptForMetrics catches its own failures, so saveTrack still runs.
      interceptForMetrics(trackType, adTk);
    }


    EventManager.getInstance()
        .saveTrack(trackType, trackingInfo);
  }

  @Override
  public void sendBatch(List<TimedReport> value) {
  }

  /**
   * Only TYPE_SHOW and TYPE_21 do anything; all other types pass through untouched.
   */
  public final void interceptForMetrics(int trackType, AdTrackingInfo adTk) {
    if (trackType == TYPE_SHOW) {
      try {
        String plId = adTk.getPlacementId();
        String adTypeStr = adTk.getFormat();
        // A format of "3" gives 3; a null or non-numeric format leaves -1.
        int adType = -1;
        try {
          if (adTypeStr != null) {
            adType = Integer.parseInt(adTypeStr);
          }
        } catch (NumberFormatException ignored) {
        }


        double preEcpm = adTk.getPreEcpm();
        double ecpmValue = 0;
        double revenueValue = 0;
        // Example: preEcpm 2.5 records ecpm 2.5 and revenue 0.0025, the per-mille price divided by
        // 1000; zero or negative preEcpm records 0 for both.
        if (preEcpm > 0) {
          ecpmValue = preEcpm;
          double usd = ecpmValue / 1000.0;
          revenueValue = usd;
        }
        Logger.logInfo(TAG,
            "[v4210] interceptForMetrics(SHOW): plId=" + plId + ", fmt=" + adType + ", preEcpm="
                + preEcpm + ", ecpm=" + ecpmValue + ", revenue=" + revenueValue + ", srvPrice="
                + adTk.getSrvPrice());

        // Shows with no placement id are logged but not counted.
        if (plId != null) {
          AdMetricsManager.getInstance()
              .recordImpression(plId, adType, ecpmValue, revenueValue);
        }
      } catch (Throwable e) {
        // Never let Metrics crash the show event
      }
    } else if (trackType == TYPE_21) {
      try {
        Logger.logInfo(TAG, "[v4210] interceptForMetrics(SESSION): app-level only");
        // A null placement and type -1 record the session at app level.
        AdMetricsManager.getInstance()
            .recordSession(null, -1);
      } catch (Throwable e) {
      }
    }
  }
}
