package com.velvatra.core.report;

import android.content.Context;

import com.velvatra.core.adconfig.ReportEvent;
import com.velvatra.core.batch.BatchProcessor;
import com.velvatra.core.http.AgentEventHttpSender;
import com.velvatra.core.http.SendCallback;
import com.velvatra.core.report2.AgentEventSocketSender;
import com.velvatra.core.report2.SocketSenderPool;
import com.velvatra.core.strategy.AbConfig;
import com.velvatra.core.strategy.StrategyClient;
import com.velvatra.core.util.SdkCore;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns a batch of report events into strings and sends them as one batch. The strategy config for
 * the current app id decides whether it goes over HTTP or a socket.
 */
public class FileUploadDispatcher extends BatchProcessor<ReportEvent> {

    public static volatile FileUploadDispatcher instance;

    public FileUploadDispatcher(Context context) {
        super(context);
    }

    /**
     * Double-checked lazy singleton. The context passed on later calls is ignored.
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
    public void processBatch(List<ReportEvent> data) {
        List<String> strings = new ArrayList<>();
        for (ReportEvent reportEvent :data) {
            // Each event is sent as the string form of its content. An empty batch still reaches a
            // sender with an empty list.
            strings.add(reportEvent.getContent().toString());
        }
        // The config is looked up for every batch, so a change of send mode takes effect from the
        // next batch.
        AbConfig abConfig = StrategyClient.getInstance(SdkCore.getInstance().getContext())
                .getConfig(SdkCore.getInstance().getAppId());
        if (abConfig != null) {
            // Send mode 1 goes over the socket, every other mode over HTTP.
            if (abConfig.getSendMode() != 1) {
                AgentEventHttpSender sender = new AgentEventHttpSender(context, abConfig.getSendMode(), strings);
                sender.batchMode = true;
                // No callback is given, so the outcome of the send is not seen here.
                sender.send(0, (SendCallback) null);
            } else {
                AgentEventSocketSender socketSender = new AgentEventSocketSender(strings);
                socketSender.sendMode = 1;
                socketSender.address = abConfig.getSocketAddress();
                socketSender.batchMode = true;
                SocketSenderPool.getInstance().send(socketSender, null);
            }
        } else {
            // With no config, the batch goes over HTTP with mode 0.
            AgentEventHttpSender sender = new AgentEventHttpSender(context, 0, strings);
            sender.batchMode = true;
            sender.send(0, (SendCallback) null);
        }
    }
}
