package com.velvatra.core.anr2;

import android.content.Context;

import com.velvatra.core.adconfig.ErrorCode;
import com.velvatra.core.database.AgentEventDao;
import com.velvatra.core.database.SdkDatabase;
import com.velvatra.core.http.AgentEventHttpSender;
import com.velvatra.core.http.HttpListener;
import com.velvatra.core.log.Logger;
import com.velvatra.core.message.TimestampedMessage;
import com.velvatra.core.report2.AgentEventSocketSender;
import com.velvatra.core.report2.ReportTask;
import com.velvatra.core.report2.SocketSenderPool;
import com.velvatra.core.strategy.AbConfig;
import com.velvatra.core.strategy.StrategyClient;
import com.velvatra.core.track.TaskScheduler;
import com.velvatra.core.track.TrackManager;
import com.velvatra.core.util.SdkCore;

import java.util.ArrayList;
import java.util.List;

/**
 * Sends one batch of stored agent events, at most getAgentLimit rows, over HTTP or a socket. On
 * the outcome it deletes the batch or returns it for retry, counting retries under the key "da".
 */
public class AgentEventReporter {
    private final String tag = AgentEventReporter.class.getSimpleName();
    private Context context;
    /**
     * Holds the batch from the latest call, and the listeners act on this field. A second call
     * before the first finishes therefore makes both outcomes apply to the newer batch.
     */
    private List<TimestampedMessage> agentEvents;

    public AgentEventReporter() {
        context = SdkCore.getInstance().getContext();
    }

    public void reportAgentEvents(boolean debug) {
        if (!SdkCore.getInstance().isAvailable()) {
            return;
        }
        agentEvents = AgentEventDao.getInstance(SdkDatabase.getInstance(context)).query(TrackManager.getInstance().getEventConfig().getAgentLimit(), debug);
        if (agentEvents != null && !agentEvents.isEmpty()) {
            Logger.info(tag, "agentEventRequestInfos:" + agentEvents.size());
            // Only each message's content is sent. The TimestampedMessage list is kept so the same
            // rows can be deleted or updated afterwards.
            List requestMessageList = new ArrayList<>();
            for (TimestampedMessage timestampedMessage : agentEvents) {
                requestMessageList.add(timestampedMessage.content);
            }
            AbConfig abConfig = StrategyClient.getInstance(this.context).getConfig(SdkCore.getInstance().getAppId());
            if (abConfig != null) {
                Logger.info(tag, "getTcpSwitchType:" + abConfig.getTcpSwitchType());
                // Type 1 goes through the shared socket pool. Other types go over HTTP with the
                // type passed along, and a missing config sends type 0.
                if (abConfig.getTcpSwitchType() != 1) {
                    AgentEventHttpSender agentEventHttpSender = new AgentEventHttpSender(context, abConfig.getTcpSwitchType(), requestMessageList);
                    agentEventHttpSender.agentEvent = true;
                    agentEventHttpSender.load(0, httpListener);
                } else {
                    ReportTask.Callback callback = socketListener;
                    AgentEventSocketSender agentEventSocketSender = new AgentEventSocketSender(requestMessageList);
                    agentEventSocketSender.type = 1;
                    agentEventSocketSender.address = abConfig.getReportAddress();
                    agentEventSocketSender.agentEvent = true;
                    SocketSenderPool.getInstance().submit(agentEventSocketSender, callback);
                }
            } else {
                AgentEventHttpSender agentEventHttpSender = new AgentEventHttpSender(context, 0, requestMessageList);
                agentEventHttpSender.agentEvent = true;
                agentEventHttpSender.load(0, httpListener);
            }
        }
    }

    private ReportTask.Callback socketListener = new ReportTask.Callback() {
        @Override
        public void onSuccess(Object o) {
            Logger.info(tag, "socket onSuccess:");
            if (agentEvents != null) {
                AgentEventDao.getInstance(SdkDatabase.getInstance(context)).delete(agentEvents);
            }
            //重置
            TaskScheduler.getInstance().resetRetry("da");
        }

        @Override
        public void onFailure(Throwable err) {
            Logger.info(tag, "socket onError:");
            if (agentEvents != null) {
                AgentEventDao.getInstance(SdkDatabase.getInstance(context)).updateStatus(agentEvents, 0);
                //失败提升
                TaskScheduler.getInstance().incrementRetry("da");
            }
        }
    };

    private HttpListener httpListener = new HttpListener() {
        @Override
        public void onLoadStart(int reqCode) {

        }

        @Override
        public void onLoadFinish(int reqCode, Object object) {
            Logger.info(tag, "http onLoadFinish:");
            if (agentEvents != null) {
                AgentEventDao.getInstance(SdkDatabase.getInstance(context)).delete(agentEvents);
            }
            TaskScheduler.getInstance().resetRetry("da");
        }

        @Override
        public void onLoadError(int reqCode, String msg, ErrorCode errorCode) {
            Logger.info(tag, "http onLoadError:");
            if (agentEvents != null) {
                // Failed rows go back to status 0 and the "da" retry counter grows. A cancel
                // changes neither.
                AgentEventDao.getInstance(SdkDatabase.getInstance(context)).updateStatus(agentEvents, 0);
                TaskScheduler.getInstance().incrementRetry("da");
            }
        }

        @Override
        public void onLoadCancel(int reqCode) {

        }
    };

}
