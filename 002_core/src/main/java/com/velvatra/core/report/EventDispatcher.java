/*
 * Hands tracking records straight to TrackManager under a track type, through one lazily created
 * shared instance. Records that are AdTrackingInfo first get the current request id from
 * SdkManager. The batch hook inherited from BatchBuffer is left empty here.
 */
package com.velvatra.core.report;

import android.content.Context;

import com.velvatra.core.adconfig.AdRequestInfo;
import com.velvatra.core.cache2.BatchBuffer;
import com.velvatra.core.track.TrackManager;
import com.velvatra.core.tracking.AdTrackingInfo;
import com.velvatra.core.tracking.TimedReport;
import com.velvatra.core.load.SdkManager;

import java.util.List;

public class EventDispatcher extends BatchBuffer<TimedReport> {

    public static volatile EventDispatcher instance;

    public EventDispatcher(Context context) {
        super(context);
    }

    /**
     * Double-checked locking on the volatile field: only the first caller's context builds the
     * instance, and later contexts are ignored.
     */
    public static EventDispatcher getInstance(Context context) {
        if (instance == null) {
            synchronized (EventDispatcher.class) {
                if (instance == null) {
                    instance = new EventDispatcher(context);
                }
            }
        }
        return instance;
    }


    @Override
    public void sendBatch(List<TimedReport> data) {
    }


    public void send(int trackType, AdRequestInfo data) {
        sendWithDelay(trackType, data, -1L);
    }

    // The delay is accepted but not used; the record is handed on at once.
    public void sendWithDelay(int trackType,
                              AdRequestInfo data,
                              long delayMillis) {
        // A null record is dropped, so nothing reaches TrackManager.
        if (data == null) return;
        // Only AdTrackingInfo carries a request id; other AdRequestInfo types are saved as given.
        if (data instanceof AdTrackingInfo) {
            ((AdTrackingInfo) data).setRequestId(
                    SdkManager.getInstance().getRequestId()
            );
        }
        TrackManager.getInstance().saveTrack(trackType, data);
    }
}
