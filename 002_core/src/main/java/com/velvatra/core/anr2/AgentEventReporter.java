/*
 * Reads a batch of pending agent-event rows from the local database and sends only their content
 * in a single request. The remote config's channel type decides whether the request goes over the
 * socket dispatcher or over HTTP. The rows are kept in the agentEvents field so the result
 * listeners can act on the same batch later. On success the listeners delete those rows and reset
 * the "da" retry counter; on failure they set the rows to status 0 and raise that counter.
 */
package com.velvatra.core.anr2;

import android.content.Context;

import com.velvatra.core.tracking.ErrorInfo;
import com.velvatra.core.db.AgentEventDao;
import com.velvatra.core.db.DatabaseHelper;
import com.velvatra.core.http.AgentHttpRequest;
import com.velvatra.core.http.ResultListener;
import com.velvatra.core.util.Logger;
import com.velvatra.core.request.TimedRecord;
import com.velvatra.core.report.AgentSocketTask;
import com.velvatra.core.report.RequestDispatcher;
import com.velvatra.core.report2.ReportTask;
import com.velvatra.core.strategy.RemoteConfig;
import com.velvatra.core.strategy.AppStrategyManager;
import com.velvatra.core.track.TaskScheduler;
import com.velvatra.core.track.TrackManager;
import com.velvatra.core.load.SdkManager;

import java.util.ArrayList;
import java.util.List;

public class AgentEventReporter {
    private final String tag = AgentEventReporter.class.getSimpleName();
    private Context context;
    private List<TimedRecord> agentEvents;

    public AgentEventReporter() {
        context = SdkManager.getInstance().getContext();
    }

    public void reportAgentEvents(boolean debug) {
        if (!SdkManager.getInstance().isInitialized()) {
            return;
        }
        // The batch size comes from the event config's agent limit, cast to int; debug is passed
        // through to the query unchanged.
        agentEvents = AgentEventDao.getInstance(DatabaseHelper.getInstance(context)).queryPendingEvents((int) TrackManager.getInstance().getEventConfig().getAgentLimit(), debug);
        if (agentEvents != null && !agentEvents.isEmpty()) {
            Logger.info(tag, "agentEventRequestInfos:" + agentEvents.size());
            // Only each message's content is sent. The record list is kept so the same
            // rows can be deleted or updated afterwards.
            List requestMessageList = new ArrayList<>();
            for (TimedRecord timestampedMessage : agentEvents) {
                requestMessageList.add(timestampedMessage.content);
            }
            // The config is looked up by the SDK's app id; a null result falls through to plain
            // HTTP below.
            RemoteConfig abConfig = AppStrategyManager.getInstance(this.context).getAppStrategyByAppId(SdkManager.getInstance().getAppId());
            if (abConfig != null) {
                Logger.info(tag, "getTcpSwitchType:" + abConfig.getTcpTkDaType());
                // Type 1 selects the socket path. Every other value, including 0 and 2, goes over
                // HTTP, and that value is handed to the request.
                if (abConfig.getTcpTkDaType() != 1) {
                    AgentHttpRequest agentEventHttpSender = new AgentHttpRequest(context, abConfig.getTcpTkDaType(), requestMessageList);
                    agentEventHttpSender.isAgentEvent = true;
                    agentEventHttpSender.request(0, httpListener);
                } else {
                    ReportTask.Callback callback = socketListener;
                    AgentSocketTask agentEventSocketSender = new AgentSocketTask(requestMessageList);
                    // rpid is set to 1 here, the same value as the config type that selected this
                    // branch.
                    agentEventSocketSender.rpid = 1;
                    agentEventSocketSender.isAgentEvent = true;
                    RequestDispatcher.getInstance().send(agentEventSocketSender, callback);
                }
            } else {
                // Without any config the HTTP request is built with type 0.
                AgentHttpRequest agentEventHttpSender = new AgentHttpRequest(context, 0, requestMessageList);
                agentEventHttpSender.isAgentEvent = true;
                agentEventHttpSender.request(0, httpListener);
            }
        }
    }

    /**
     * Runs after the socket dispatcher finishes. It reads agentEvents when it fires, so the field
     * must still hold the batch that was sent.
     */
    private ReportTask.Callback socketListener = new ReportTask.Callback() {
        @Override
        public void onSuccess(Object o) {
            Logger.info(tag, "socket onSuccess:");
            if (agentEvents != null) {
                AgentEventDao.getInstance(DatabaseHelper.getInstance(context)).deleteEvents(agentEvents);
            }
            //重置
            TaskScheduler.getInstance().resetRetry("da");
        }

        @Override
        public void onFailure(Throwable err) {
            Logger.info(tag, "socket onError:");
            if (agentEvents != null) {
                // Sets status 0 on the batch's rows instead of deleting them, so the rows stay
                // stored for a later attempt.
                AgentEventDao.getInstance(DatabaseHelper.getInstance(context)).updateStatus(agentEvents, 0);
                //失败提升
                TaskScheduler.getInstance().incrementRetry("da");
            }
        }
    };

    /**
     * onState and onCancel do nothing, so a cancelled request neither deletes the rows nor changes
     * their status or the retry counter.
     */
    private ResultListener httpListener = new ResultListener() {
        @Override
        public void onState(int reqCode) {

        }

        @Override
        public void onData(int reqCode, Object object) {
            Logger.info(tag, "http onData:");
            if (agentEvents != null) {
                AgentEventDao.getInstance(DatabaseHelper.getInstance(context)).deleteEvents(agentEvents);
            }
            // This reset runs even when agentEvents is null, unlike the failure path, which raises
            // the counter only when a batch exists.
            TaskScheduler.getInstance().resetRetry("da");
        }

        @Override
        public void onError(int reqCode, String msg, ErrorInfo errorCode) {
            Logger.info(tag, "http onError:");
            if (agentEvents != null) {
                AgentEventDao.getInstance(DatabaseHelper.getInstance(context)).updateStatus(agentEvents, 0);
                TaskScheduler.getInstance().incrementRetry("da");
            }
        }

        @Override
        public void onCancel(int reqCode) {

        }
    };

}
