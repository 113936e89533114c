package com.velvatra.core.report;

import android.text.TextUtils;

import com.velvatra.core.load.SdkManager;
import com.velvatra.core.protocol.Frame;
import com.velvatra.core.strategy.AppStrategyManager;
import com.velvatra.core.strategy.RemoteConfig;
import com.velvatra.core.strategy.TcpConfig;
import com.velvatra.core.tcp.TcpConnection;
import com.velvatra.core.thread.ThreadManager;
import com.velvatra.core.util.Logger;

import java.io.IOException;
import java.nio.charset.Charset;

import org.json.JSONObject;

/**
 * Sends payloads over TCP to the strategy's tcp_domain:tcp_port (or the tcp_addr of its tcp_cfg).
 * Used for the TK and DA batches when tcp_tk_da_type is 1 or 2. Each payload goes out as one frame
 * of its type and the reply frame decides the outcome: a body without a "code", or with code 0,
 * is success. Without a TCP setting a send fails at once, on the caller's thread.
 */
public class RequestDispatcher {
    public static final String TAG = "RequestDispatcher";

    public static volatile RequestDispatcher instance;

    public static RequestDispatcher getInstance() {
        if (instance == null) {
            synchronized (RequestDispatcher.class) {
                if (instance == null) {
                    instance = new RequestDispatcher();
                }
            }
        }
        return instance;
    }

    /**
     * One connection, kept open between sends and replaced when the address changes. Guarded by
     * this dispatcher, so frames of two sends never interleave.
     */
    public TcpConnection connection;

    /**
     * The callback may be null; the result is then only logged.
     */
    public void send(final Payload payload, final Payload.Callback callback) {
        final String address = resolveAddress();
        if (payload == null || TextUtils.isEmpty(address)) {
            notifyError(callback, new IOException("no tcp setting"));
            return;
        }
        ThreadManager.getInstance().executeNetwork(new Runnable() {
            @Override
            public void run() {
                JSONObject reply;
                try {
                    reply = exchange(address, payload);
                } catch (Throwable t) {
                    Logger.logInfo(TAG, "send failed: " + t.getMessage());
                    notifyError(callback, t);
                    return;
                }
                if (callback != null) {
                    callback.onSuccess(reply);
                }
            }
        });
    }

    public final synchronized JSONObject exchange(String address, Payload payload) throws IOException {
        if (connection == null || !address.equals(connection.getHost() + ":" + connection.port)) {
            if (connection != null) {
                connection.close();
            }
            connection = new TcpConnection(address);
        }
        try {
            connection.connect();
            connection.writeFrame(new Frame((byte) payload.getType(), payload.getBody()));
            Frame reply = connection.readFrame();
            // One heartbeat may come before the reply.
            if (reply.isHeartbeat()) {
                reply = connection.readFrame();
            }
            byte[] body = reply.getBody();
            if (body == null || body.length == 0) {
                throw new IOException("empty reply");
            }
            JSONObject json = new JSONObject(new String(body, Charset.forName("UTF-8")));
            int code = json.optInt("code", 0);
            if (code != 0) {
                throw new IOException("reply code " + code);
            }
            return json;
        } catch (IOException e) {
            connection.close();
            throw e;
        } catch (Throwable t) {
            connection.close();
            throw new IOException(t);
        }
    }

    /**
     * host:port from tcp_domain and tcp_port, else tcp_cfg's tcp_addr; null when neither is set.
     */
    public final String resolveAddress() {
        try {
            RemoteConfig config = AppStrategyManager.getInstance(SdkManager.getInstance().getContext())
                    .getAppStrategyByAppId(SdkManager.getInstance().getAppId());
            if (config == null) {
                return null;
            }
            if (!TextUtils.isEmpty(config.getTcpDomain()) && config.getTcpPort() > 0) {
                return config.getTcpDomain() + ":" + config.getTcpPort();
            }
            TcpConfig tcpConfig = config.getTcpCfg();
            if (tcpConfig != null && !TextUtils.isEmpty(tcpConfig.getTcpAddr())
                    && tcpConfig.getTcpAddr().contains(":")) {
                return tcpConfig.getTcpAddr();
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    public static void notifyError(Payload.Callback callback, Throwable error) {
        if (callback != null) {
            callback.onError(error);
        }
    }
}
