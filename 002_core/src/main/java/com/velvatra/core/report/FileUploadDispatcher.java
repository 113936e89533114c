/*
 * Sends buffered EventReport batches as JSON strings and picks the transport from the app's
 * RemoteConfig strategy. Each report is serialized to one string, and the strategy is looked up by
 * the SDK's app id. The list then goes to a socket task queued on RequestDispatcher or to an
 * AgentHttpRequest, both flagged as agent events. With no strategy, the HTTP path with type 0 is
 * used.
 */
package com.velvatra.core.report;

import android.content.Context;

import com.velvatra.core.cache2.BatchBuffer;
import com.velvatra.core.http.AgentHttpRequest;
import com.velvatra.core.http.ResultListener;
import com.velvatra.core.strategy.RemoteConfig;
import com.velvatra.core.strategy.AppStrategyManager;
import com.velvatra.core.tracking.EventReport;
import com.velvatra.core.load.SdkManager;

import java.util.ArrayList;
import java.util.List;

public class FileUploadDispatcher extends BatchBuffer<EventReport> {

    public static volatile FileUploadDispatcher instance;

    public FileUploadDispatcher(Context context) {
        super(context);
    }

    /**
     * Same lazy singleton pattern: the context from the first call is kept.
     */
    public static FileUploadDispatcher getInstance(Context context) {
        if (instance == null) {
            synchronized (FileUploadDispatcher.class) {
                if (instance == null) {
                    instance = new FileUploadDispatcher(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void sendBatch(List<EventReport> data) {
        List<String> strings = new ArrayList<>();
        // The string list keeps the batch order, and an empty batch still goes on to a send.
        for (EventReport reportEvent :data) {
            strings.add(reportEvent.toJson().toString());
        }
        RemoteConfig abConfig = AppStrategyManager.getInstance(SdkManager.getInstance().getContext())
                .getAppStrategyByAppId(SdkManager.getInstance().getAppId());
        if (abConfig != null) {
            // Send mode 1 goes over the socket, every other mode over HTTP.
            if (abConfig.getTcpTkDaType() != 1) {
                // The strategy's send type goes into the request unchanged; for example, type 2
                // builds an HTTP request with 2.
                AgentHttpRequest sender = new AgentHttpRequest(context, abConfig.getTcpTkDaType(), strings);
                sender.isAgentEvent = true;
                // With no result listener, the outcome of the send is not reported back here.
                sender.request(0, (ResultListener) null);
            } else {
                // The dispatcher sends to the strategy's TCP address.
                AgentSocketTask socketSender = new AgentSocketTask(strings);
                socketSender.rpid = 1;
                socketSender.isAgentEvent = true;
                RequestDispatcher.getInstance().send(socketSender, null);
            }
        } else {
            // Without a strategy the type defaults to 0, which takes the HTTP path, as any value
            // other than 1 would.
            AgentHttpRequest sender = new AgentHttpRequest(context, 0, strings);
            sender.isAgentEvent = true;
            sender.request(0, (ResultListener) null);
        }
    }
}
