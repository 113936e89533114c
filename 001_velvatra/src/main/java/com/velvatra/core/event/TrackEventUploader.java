/*
 * Uploads a bounded batch of stored track event records and settles their rows from the send
 * outcome, using the "tk" backoff key. uploadTrackEvents queries the batch into trackEventInfos
 * and picks socket for strategy type 1, both HTTP and socket for type 2, and HTTP for any other
 * type or when no strategy exists. pendingChannels and batchSent are changed only through
 * synchronized methods and count channel outcomes. As a result the batch is deleted at most once,
 * and failure handling waits for every channel to report. startBatch must set the channel count
 * before any request goes out.
 */
package com.velvatra.core.event;

import android.content.Context;

import com.velvatra.core.db.DatabaseHelper;
import com.velvatra.core.db.TrackEventDao;
import com.velvatra.core.dispatch2.EventManager;
import com.velvatra.core.dispatch2.TaskScheduler;
import com.velvatra.core.tracking.ErrorInfo;
import com.velvatra.core.http.ResultListener;
import com.velvatra.core.http.TrackHttpRequest;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.report.Payload;
import com.velvatra.core.report.RequestDispatcher;
import com.velvatra.core.report.TrackSocketTask;
import com.velvatra.core.strategy.AppStrategyManager;
import com.velvatra.core.strategy.RemoteConfig;
import com.velvatra.core.request.JsonRecord;
import com.velvatra.core.util.Logger;

import java.util.List;

/**
 * TK数据上报
 */
public class TrackEventUploader {
    public final String tag = TrackEventUploader.class.getSimpleName();


    public Context context;

    public TrackEventUploader() {
        context = SdkManager.getInstance().getContext();
    }

    /**
     * Shared by the upload and the success and error callbacks; the JsonRecord list itself is
     * handed to the requests, with no content extraction.
     */
    public List<JsonRecord> trackEventInfos;
    private int pendingChannels;
    private boolean batchSent;

    /**
     * Opens a batch expecting the given number of channel results and clears the sent flag left
     * over from the previous batch.
     */
    private synchronized void startBatch(int channels) {
        pendingChannels = channels;
        batchSent = false;
    }

    /**
     * Counts one channel as done and returns true only for the batch's first success. With two
     * channels, success then success gives true then false, so the rows are deleted once.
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
     * Returns true only when no channel has succeeded and this was the last one outstanding. With
     * two channels, fail then fail gives false (count 1) then true (count 0), while success then
     * fail gives false because batchSent is already set.
     */
    private synchronized boolean markFailure() {
        pendingChannels--;
        return !batchSent && pendingChannels <= 0;
    }


    public void uploadTrackEvents(final boolean runInCurrentThread){
        if (!SdkManager.getInstance().isReportEnabled()){
            return;
        }
        trackEventInfos =  TrackEventDao.getInstance(DatabaseHelper.getInstance(context)).queryPendingEvents((int) EventManager.getInstance().getEventConfig().getTrackLimit(),runInCurrentThread);

        if (trackEventInfos == null || trackEventInfos.isEmpty()){
            return;
        }else {
            Logger.logInfo(tag, "trackEventRequestInfos:" + trackEventInfos.size());
            // Every path starts as one channel; type 2 raises the count to two below.
            startBatch(1);
            //根据App ID 获取策略
            RemoteConfig config = AppStrategyManager.getInstance(context).getAppStrategyByAppId(SdkManager.getInstance().getAppId());
            if (config != null){
                switch (config.getTcpTkDaType()){
                    case 1:
                        //SocketTask
                        Payload task = new TrackSocketTask(trackEventInfos);
                        task.rpid = 1;
                        task.rate = config.getTcpRate();
                        RequestDispatcher.getInstance().send(task,socketListener);
                        break;
                    // The same batch goes out over both channels. The first success deletes it
                    // and resets the backoff; the rows are re-marked and the backoff grown only
                    // when both channels fail.
                    case 2:
                        // The count is raised before either request goes out so that an early
                        // failure callback sees two pending channels. With a count of one, a
                        // single failure would already re-mark the rows and grow the backoff.
                        startBatch(2);
                        TrackHttpRequest httpRequest0 = new TrackHttpRequest(context,config.getTcpTkDaType(),trackEventInfos);
                        httpRequest0.request(0, httpListener);

                        //SocketTask
                        Payload task0 = new TrackSocketTask(trackEventInfos);
                        // rpid is 2 here, against 1 on the socket-only path.
                        task0.rpid = 2;
                        task0.rate = config.getTcpRate();
                        RequestDispatcher.getInstance().send(task0,socketListener);

                        break;
                    default:
                        TrackHttpRequest httpRequest = new TrackHttpRequest(context,config.getTcpTkDaType(),trackEventInfos);
                        httpRequest.request(0, httpListener);
                }
            }else {
                //默认走HTTP 策略没请求到的情况下
                TrackHttpRequest httpRequest = new TrackHttpRequest(context,0,trackEventInfos);
                httpRequest.request(0, httpListener);
            }
        }
    }


    public Payload.Callback socketListener = new Payload.Callback() {
        @Override
        public void onSuccess(Object result) {
            Logger.logInfo(tag, "socket onSuccess:");
            // Gating on markSuccess means that, on the dual path, a later success from the other
            // channel neither deletes nor resets again.
            if (markSuccess() && trackEventInfos != null) {
                TrackEventDao.getInstance(DatabaseHelper.getInstance(context)).deleteEvents(trackEventInfos);
                TaskScheduler.getInstance().resetBackoff("tk");
            }
        }

        @Override
        public void onError(Throwable error) {
            Logger.logInfo(tag, "socket onError:");
            if (markFailure() && trackEventInfos != null) {
                TrackEventDao.getInstance(DatabaseHelper.getInstance(context)).updateStatus(trackEventInfos, 0);
                TaskScheduler.getInstance().increaseBackoff("tk");
            }
        }
    };

    public ResultListener httpListener = new ResultListener() {
        @Override
        public void onState(int state) {

        }

        @Override
        public void onData(int result, Object extra) {
            if (markSuccess() && trackEventInfos != null) {
                TrackEventDao.getInstance(DatabaseHelper.getInstance(context)).deleteEvents(trackEventInfos);
                TaskScheduler.getInstance().resetBackoff("tk");
            }
            Logger.logInfo(tag, "http onLoadFinish:");
        }

        @Override
        public void onError(int result, String message, ErrorInfo errorInfo) {
            Logger.logInfo(tag, "http onLoadError:");
            if (markFailure() && trackEventInfos != null) {
                TrackEventDao.getInstance(DatabaseHelper.getInstance(context)).updateStatus(trackEventInfos, 0);
                TaskScheduler.getInstance().increaseBackoff("tk");
            }
        }

        @Override
        public void onCancel(int result) {

        }
    };
}
