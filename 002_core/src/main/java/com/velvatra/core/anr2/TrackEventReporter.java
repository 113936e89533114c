package com.velvatra.core.anr2;

import android.content.Context;

import com.velvatra.core.adconfig.ErrorCode;
import com.velvatra.core.database.SdkDatabase;
import com.velvatra.core.database.TrackEventDao;
import com.velvatra.core.http.HttpListener;
import com.velvatra.core.http.HttpRequestBase;
import com.velvatra.core.http.TrackEventHttpSender;
import com.velvatra.core.log.Logger;
import com.velvatra.core.message.RequestMessage;
import com.velvatra.core.report2.ReportTask;
import com.velvatra.core.report2.SocketSenderPool;
import com.velvatra.core.report2.TrackEventSocketSender;
import com.velvatra.core.strategy.AbConfig;
import com.velvatra.core.strategy.StrategyClient;
import com.velvatra.core.track.TaskScheduler;
import com.velvatra.core.track.TrackManager;
import com.velvatra.core.util.SdkCore;

import java.util.List;

/**
 * Sends one batch of stored track events, at most getTrackLimit rows. On the outcome it deletes or
 * resets the batch, counting retries under the key "tk".
 */
public class TrackEventReporter {
    private final String tag = TrackEventReporter.class.getSimpleName();
    /**
     * Holds the batch from the latest call, and both listeners act on this field rather than on
     * the list each sender was given.
     */
    private List<RequestMessage> trackEvents;
    private Context context;

    public TrackEventReporter() {
        context = SdkCore.getInstance().getContext();
    }

    public void reportTrackEvents(boolean debug) {
        if (!SdkCore.getInstance().isAvailable()) {
            return;
        }
        trackEvents = TrackEventDao.getInstance(SdkDatabase.getInstance(context)).query(TrackManager.getInstance().getEventConfig().getTrackLimit(), debug);
        if (trackEvents != null && !trackEvents.isEmpty()) {
            Logger.info(tag, "trackEventRequestInfos:" + trackEvents.size());
            AbConfig abConfig = StrategyClient.getInstance(this.context).getConfig(SdkCore.getInstance().getAppId());
            if (abConfig != null) {
                switch (abConfig.getTcpSwitchType()) {
                    // Type 2 sends the same batch on both channels with separate listeners. Delete
                    // or updateStatus and the retry counter are applied once per channel, in
                    // whatever order the results arrive.
                    case 2: {
                        // Send over http and socket
                        HttpRequestBase httpSender = new TrackEventHttpSender(context, abConfig.getTcpSwitchType(), trackEvents);
                        httpSender.canceled = false;
                        // The listener is assigned before start(0) so the result of this request
                        // is delivered to it.
                        httpSender.listener = httpListener;
                        httpSender.start(0);
                        TrackEventSocketSender trackEventSocketSender = new TrackEventSocketSender(trackEvents);
                        trackEventSocketSender.type = 2;
                        trackEventSocketSender.address = abConfig.getReportAddress();
                        SocketSenderPool.getInstance().submit(trackEventSocketSender, socketListener);
                        break;
                    }
                    case 1: {
                        TrackEventSocketSender trackEventSocketSender = new TrackEventSocketSender(trackEvents);
                        trackEventSocketSender.type = 1;
                        trackEventSocketSender.address = abConfig.getReportAddress();
                        SocketSenderPool.getInstance().submit(trackEventSocketSender, socketListener);
                        break;
                    }
                    // Any type other than 1 or 2 sends over HTTP only, passing the type through to
                    // the sender.
                    default: {
                        HttpRequestBase httpSender = new TrackEventHttpSender(context, abConfig.getTcpSwitchType(), trackEvents);
                        httpSender.canceled = false;
                        httpSender.listener = httpListener;
                        httpSender.start(0);
                        break;
                    }

                }
            } else {
                // Without a config the batch goes over HTTP with type 0.
                HttpRequestBase httpSender = new TrackEventHttpSender(context, 0, trackEvents);
                httpSender.canceled = false;
                httpSender.listener = httpListener;
                httpSender.start(0);
            }
        }
    }

    private ReportTask.Callback socketListener = new ReportTask.Callback() {
        @Override
        public void onSuccess(Object o) {
            Logger.info(tag, "socket onSuccess:");
            if (trackEvents != null) {
                TrackEventDao.getInstance(SdkDatabase.getInstance(context)).delete(trackEvents);
                TaskScheduler.getInstance().resetRetry("tk");
            }
        }

        @Override
        public void onFailure(Throwable err) {
            Logger.info(tag, "socket onError:");
            if (trackEvents != null) {
                TrackEventDao.getInstance(SdkDatabase.getInstance(context)).updateStatus(trackEvents, 0);
                TaskScheduler.getInstance().incrementRetry("tk");
            }
        }
    };

    private HttpListener httpListener = new HttpListener() {
        @Override
        public void onLoadStart(int reqCode) {

        }

        @Override
        public void onLoadFinish(int reqCode, Object object) {
            if (trackEvents != null) {
                TrackEventDao.getInstance(SdkDatabase.getInstance(context)).delete(trackEvents);
                TaskScheduler.getInstance().resetRetry("tk");
            }
            Logger.info(tag, "http onLoadFinish:");
        }

        @Override
        public void onLoadError(int reqCode, String msg, ErrorCode errorCode) {

            Logger.info(tag, "http onLoadError:");
            if (trackEvents != null) {
                // Failed rows return to status 0 for a later attempt and the "tk" counter grows. A
                // cancel leaves both untouched.
                TrackEventDao.getInstance(SdkDatabase.getInstance(context)).updateStatus(trackEvents, 0);
                TaskScheduler.getInstance().incrementRetry("tk");
            }
        }

        @Override
        public void onLoadCancel(int reqCode) {

        }
    };

}
