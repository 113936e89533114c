/*
 * Uploads a bounded batch of stored agent event records and settles their database rows from the
 * send outcome. uploadAgentEvents queries the batch into agentEventInfos and pulls out each
 * record's content. It sends that content over a socket task when the app's remote strategy type
 * is 1, over HTTP for any other type, and over HTTP with type 0 when no strategy is found. The
 * listeners read the same field when they fire: success deletes the rows and resets the "da"
 * backoff, and failure sets their status to 0 and grows that backoff.
 */
package com.velvatra.core.event;

import android.content.Context;

import com.velvatra.core.db.AgentEventDao;
import com.velvatra.core.db.DatabaseHelper;
import com.velvatra.core.dispatch2.EventManager;
import com.velvatra.core.dispatch2.TaskScheduler;
import com.velvatra.core.tracking.ErrorInfo;
import com.velvatra.core.http.AgentHttpRequest;
import com.velvatra.core.http.ResultListener;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.report.AgentSocketTask;
import com.velvatra.core.report.Payload;
import com.velvatra.core.report.RequestDispatcher;
import com.velvatra.core.strategy.AppStrategyManager;
import com.velvatra.core.strategy.RemoteConfig;
import com.velvatra.core.request.TimedRecord;
import com.velvatra.core.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * DA上报
 */
public class AgentEventUploader {
    public final String tag = AgentEventUploader.class.getSimpleName();


    public Context context;

    /**
     * The context is taken from the SdkManager singleton once, at construction, and reused for
     * every DAO and strategy lookup.
     */
    public AgentEventUploader() {
        context = SdkManager.getInstance().getContext();
    }

    /**
     * Holds the batch from the latest query; the listeners act on whatever list this holds when
     * their callback runs, not on a copy taken at send time.
     */
    public List<TimedRecord> agentEventInfos;


    public void uploadAgentEvents(final boolean runInCurrentThread){
        if (!SdkManager.getInstance().isReportEnabled()){
            return;
        }
        // The batch size comes from the event config and is narrowed to int by the cast;
        // runInCurrentThread is only passed through to the query.
        agentEventInfos = AgentEventDao.getInstance(DatabaseHelper.getInstance(context)).queryPendingEvents((int) EventManager.getInstance().getEventConfig().getAgentLimit(),runInCurrentThread);

        // A null or empty batch returns before any request is made, so no listener fires and the
        // backoff is left as it is.
        if (agentEventInfos == null || agentEventInfos.isEmpty()){
            return;
        }else {
            Logger.logInfo(tag, "agentEventRequestInfos:" + agentEventInfos.size());
            //构建DA上报数据
            List agentEventRequestInfos = new ArrayList<>();
            // Only each record's content goes into the payload; the records themselves stay in
            // agentEventInfos for the later delete or status update.
            for (TimedRecord trackInfo : agentEventInfos){
                agentEventRequestInfos.add(trackInfo.content);
            }
            //根据App ID 获取策略
            RemoteConfig config = AppStrategyManager.getInstance(context).getAppStrategyByAppId(SdkManager.getInstance().getAppId());
            if (config != null){
                Logger.logInfo(tag, "getTcpSwitchType:" + config.getTcpTkDaType());
                // Only type 1 selects the socket path; any other value, 0 included, goes to HTTP
                // and is handed to the request as its type.
                if (config.getTcpTkDaType() == 1){
                    //SocketTask
                    AgentSocketTask task = new AgentSocketTask(agentEventRequestInfos);
                    task.rpid = 1;
                    task.rate = config.getTcpRate();
                    task.urgent = true;
                    RequestDispatcher.getInstance().send(task,socketListener);
                }else {
                    //HttpRequest
                    AgentHttpRequest request = new AgentHttpRequest(context,config.getTcpTkDaType(),agentEventRequestInfos);
                    request.urgent = true;
                    request.request(0,httpListener);
                }
            }else {
                //默认走HTTP 策略没请求到的情况下
                AgentHttpRequest request = new AgentHttpRequest(context,0,agentEventRequestInfos);
                request.urgent = true;
                request.request(0,httpListener);
            }
        }
    }


    public Payload.Callback socketListener = new Payload.Callback() {
        @Override
        public void onSuccess(Object result) {
            Logger.logInfo(tag, "socket onSuccess:");
            if (agentEventInfos != null) {
                AgentEventDao.getInstance(DatabaseHelper.getInstance(context)).deleteEvents(agentEventInfos);
            }
            TaskScheduler.getInstance().resetBackoff("da");
        }

        @Override
        public void onError(Throwable error) {
            Logger.logInfo(tag, "socket onError:");
            if (agentEventInfos != null) {
                // On failure the rows are kept with status 0 instead of being deleted, and the
                // backoff grows only when a batch was held.
                AgentEventDao.getInstance(DatabaseHelper.getInstance(context)).updateStatus(agentEventInfos, 0);
                TaskScheduler.getInstance().increaseBackoff("da");
            }
        }
    };

    public ResultListener httpListener = new ResultListener() {
        @Override
        public void onState(int state) {

        }

        @Override
        public void onData(int result, Object extra) {
            Logger.logInfo(tag, "http onLoadFinish:");
            if (agentEventInfos != null) {
                AgentEventDao.getInstance(DatabaseHelper.getInstance(context)).deleteEvents(agentEventInfos);
            }
            TaskScheduler.getInstance().resetBackoff("da");
        }

        @Override
        public void onError(int result, String message, ErrorInfo errorInfo) {
            Logger.logInfo(tag, "http onLoadError:");
            if (agentEventInfos != null) {
                AgentEventDao.getInstance(DatabaseHelper.getInstance(context)).updateStatus(agentEventInfos, 0);
                TaskScheduler.getInstance().increaseBackoff("da");
            }
        }

        @Override
        public void onCancel(int result) {

        }
    };
}
