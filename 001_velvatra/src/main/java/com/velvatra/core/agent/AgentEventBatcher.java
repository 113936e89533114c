/*
 * Turns a batch of buffered EventReport objects into JSON strings and ships them either over HTTP
 * or through a socket task, chosen by the remote strategy for the current app id. The class is a
 * lazily created singleton over BatchBuffer, and sendBatch is the override through which buffered
 * reports leave. Neither path passes a result listener, so the outcome of a send is not observed
 * here.
 */
package com.velvatra.core.agent;

import android.content.Context;

import com.velvatra.core.cache2.BatchBuffer;
import com.velvatra.core.http.AgentHttpRequest;
import com.velvatra.core.http.ResultListener;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.report.AgentSocketTask;
import com.velvatra.core.report.RequestDispatcher;
import com.velvatra.core.strategy.AppStrategyManager;
import com.velvatra.core.strategy.RemoteConfig;
import com.velvatra.core.tracking.EventReport;

import java.util.ArrayList;
import java.util.List;

/*
事件批量上报
 */
public class AgentEventBatcher extends BatchBuffer<EventReport> {

    /**
     * volatile so the double-checked lock in getInstance publishes a fully built object; the
     * Context of the first call is the one passed to BatchBuffer.
     */
    public static volatile AgentEventBatcher INSTANCE;

    public static AgentEventBatcher getInstance(Context c) {
        if (INSTANCE == null) {
            synchronized (AgentEventBatcher.class) {
                if (INSTANCE == null) {
                    INSTANCE = new AgentEventBatcher(c);
                }
            }
        }
        return INSTANCE;
    }

    public AgentEventBatcher(Context context) {
        super(context);
    }

    @Override
    public void sendBatch(List<EventReport> batch) {
        ArrayList<String> list1 = new ArrayList<>();
        for (EventReport eventReport : batch) {
            list1.add( eventReport.toJson().toString());
        }

        // The strategy is looked up again on every batch, so a changed config applies from the
        // next flush.
        RemoteConfig appStrategy = AppStrategyManager.getInstance(SdkManager.getInstance().getContext())
                .getAppStrategyByAppId(SdkManager.getInstance().getAppId());
        if (null != appStrategy) {
            // Type 1 selects the socket path; any other value, e.g. 0 or 2, is passed through as
            // the AgentHttpRequest type. A missing strategy falls back to HTTP with type 0.
            if (appStrategy.getTcpTkDaType() != 1) {

                AgentHttpRequest request = new AgentHttpRequest(
                        context, appStrategy.getTcpTkDaType(), list1
                );
                request.isAgentEvent = true;
                request.request(0, (ResultListener) null);

            } else {
                AgentSocketTask eventSocketTask = new AgentSocketTask(list1);
                eventSocketTask.rpid = 1;
                eventSocketTask.rate = appStrategy.getTcpRate();
                eventSocketTask.isAgentEvent = true;
                RequestDispatcher.getInstance().send(eventSocketTask, null);
            }
        } else {
            AgentHttpRequest sender = new AgentHttpRequest(context, 0, list1);
            sender.isAgentEvent = true;
            sender.request(0, (ResultListener) null);
        }
    }
}
