/*
 * Reads pending track-event rows and sends the full record list over HTTP, over a socket, or both
 * at once, as the remote config type decides. The synchronized pendingChannels and batchSent pair
 * tracks one batch across channels. startBatch sets how many channels are outstanding. markSuccess
 * lets only the first success delete the rows and reset the "tk" retry counter. markFailure lets
 * status 0 and the counter increment go through only after every outstanding channel has failed
 * with no success.
 */
package com.velvatra.core.anr2;

import android.content.Context;

import com.velvatra.core.tracking.ErrorInfo;
import com.velvatra.core.db.DatabaseHelper;
import com.velvatra.core.db.TrackEventDao;
import com.velvatra.core.http.ResultListener;
import com.velvatra.core.http.HttpLoader;
import com.velvatra.core.http.TrackHttpRequest;
import com.velvatra.core.util.Logger;
import com.velvatra.core.request.JsonRecord;
import com.velvatra.core.report2.ReportTask;
import com.velvatra.core.report.RequestDispatcher;
import com.velvatra.core.report.TrackSocketTask;
import com.velvatra.core.strategy.RemoteConfig;
import com.velvatra.core.strategy.AppStrategyManager;
import com.velvatra.core.track.TaskScheduler;
import com.velvatra.core.track.TrackManager;
import com.velvatra.core.load.SdkManager;

import java.util.List;

public class TrackEventReporter {
    private final String tag = TrackEventReporter.class.getSimpleName();
    private List<JsonRecord> trackEvents;
    private Context context;
    /**
     * The number of channels whose result has not arrived yet for the current batch. Only the
     * synchronized methods read or change it.
     */
    private int pendingChannels;
    private boolean batchSent;

    public TrackEventReporter() {
        context = SdkManager.getInstance().getContext();
    }

    /**
     * Must run before any request is sent, so that a callback arriving quickly sees the right
     * count.
     */
    private synchronized void startBatch(int channels) {
        pendingChannels = channels;
        batchSent = false;
    }

    /**
     * Decrements the outstanding count and returns true only for the first success in a batch.
     * Later successes, or a success after a failure was already handled, return false.
     */
    private synchronized boolean markSuccess() {
        pendingChannels--;
        if (batchSent) {
            return false;
        }
        batchSent = true;
        return true;
    }

    /**
     * Example in dual mode: HTTP fails first, leaving a count of 1, so it returns false. If the
     * socket then fails, the count reaches 0 and it returns true. If the socket succeeds instead,
     * markSuccess deletes the rows. A failure that comes after a success always returns false.
     */
    private synchronized boolean markFailure() {
        pendingChannels--;
        return !batchSent && pendingChannels <= 0;
    }

    public void reportTrackEvents(boolean debug) {
        if (!SdkManager.getInstance().isInitialized()) {
            return;
        }
        trackEvents = TrackEventDao.getInstance(DatabaseHelper.getInstance(context)).queryPendingEvents((int) TrackManager.getInstance().getEventConfig().getTrackLimit(), debug);
        if (trackEvents != null && !trackEvents.isEmpty()) {
            Logger.info(tag, "trackEventRequestInfos:" + trackEvents.size());
            // Set before the switch so every single-channel path counts one outstanding result.
            startBatch(1);
            RemoteConfig abConfig = AppStrategyManager.getInstance(this.context).getAppStrategyByAppId(SdkManager.getInstance().getAppId());
            if (abConfig != null) {
                switch (abConfig.getTcpTkDaType()) {
                    // Type 2 sends the same batch on both channels with separate listeners. The
                    // first success deletes the batch and resets the retry counter; updateStatus
                    // and the retry increment apply only when both channels fail.
                    case 2: {
                        // Raised to 2 before either send, so neither channel's failure alone can
                        // trigger updateStatus.
                        startBatch(2);
                        // Send over http and socket
                        HttpLoader httpSender = new TrackHttpRequest(context, abConfig.getTcpTkDaType(), trackEvents);
                        httpSender.request(0, httpListener);
                        TrackSocketTask trackEventSocketSender = new TrackSocketTask(trackEvents);
                        // rpid here matches the config type: 2 in dual mode and 1 in socket-only
                        // mode.
                        trackEventSocketSender.rpid = 2;
                        RequestDispatcher.getInstance().send(trackEventSocketSender, socketListener);
                        break;
                    }
                    case 1: {
                        TrackSocketTask trackEventSocketSender = new TrackSocketTask(trackEvents);
                        trackEventSocketSender.rpid = 1;
                        RequestDispatcher.getInstance().send(trackEventSocketSender, socketListener);
                        break;
                    }
                    // Any other type, including 0, goes over HTTP, and that type value is handed
                    // to the request.
                    default: {
                        HttpLoader httpSender = new TrackHttpRequest(context, abConfig.getTcpTkDaType(), trackEvents);
                        httpSender.request(0, httpListener);
                        break;
                    }

                }
            } else {
                // Without a config the HTTP request is built with type 0 and a single outstanding
                // channel.
                HttpLoader httpSender = new TrackHttpRequest(context, 0, trackEvents);
                httpSender.request(0, httpListener);
            }
        }
    }

    private ReportTask.Callback socketListener = new ReportTask.Callback() {
        @Override
        public void onSuccess(Object o) {
            Logger.info(tag, "socket onSuccess:");
            if (markSuccess() && trackEvents != null) {
                TrackEventDao.getInstance(DatabaseHelper.getInstance(context)).deleteEvents(trackEvents);
                TaskScheduler.getInstance().resetRetry("tk");
            }
        }

        @Override
        public void onFailure(Throwable err) {
            Logger.info(tag, "socket onError:");
            if (markFailure() && trackEvents != null) {
                TrackEventDao.getInstance(DatabaseHelper.getInstance(context)).updateStatus(trackEvents, 0);
                TaskScheduler.getInstance().incrementRetry("tk");
            }
        }
    };

    private ResultListener httpListener = new ResultListener() {
        @Override
        public void onState(int reqCode) {

        }

        @Override
        public void onData(int reqCode, Object object) {
            if (markSuccess() && trackEvents != null) {
                TrackEventDao.getInstance(DatabaseHelper.getInstance(context)).deleteEvents(trackEvents);
                TaskScheduler.getInstance().resetRetry("tk");
            }
            Logger.info(tag, "http onData:");
        }

        @Override
        public void onError(int reqCode, String msg, ErrorInfo errorCode) {

            Logger.info(tag, "http onError:");
            if (markFailure() && trackEvents != null) {
                TrackEventDao.getInstance(DatabaseHelper.getInstance(context)).updateStatus(trackEvents, 0);
                TaskScheduler.getInstance().incrementRetry("tk");
            }
        }

        // onCancel does not call markFailure, so a cancelled HTTP request does not count toward
        // the all-channels-failed check.
        @Override
        public void onCancel(int reqCode) {

        }
    };

}
