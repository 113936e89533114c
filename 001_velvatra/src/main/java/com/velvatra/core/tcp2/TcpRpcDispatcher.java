/*
 * Sends queued JSON requests over one TCP connection on a single background thread and reports
 * each outcome through the request's callback. Callers hand requests to submit, which puts them in
 * a bounded queue; the loop started by start drains that queue one request at a time, between idle
 * and heartbeat checks. Each request is written as a frame, and the thread then blocks for the
 * next non-heartbeat frame, so requests never overlap on the wire. The queue and the running flag
 * are shared between caller threads and the IO thread; stop clears the flag, interrupts the thread
 * and fails whatever is still queued.
 */
package com.velvatra.core.tcp2;

import com.velvatra.core.load.SdkManager;
import com.velvatra.core.util.Logger;
import com.velvatra.core.strategy.AppStrategyManager;
import com.velvatra.core.strategy.TcpConfig;
import com.velvatra.core.thread.PriorityThreadFactory;
import com.velvatra.core.tcp.TcpConnection;
import com.velvatra.core.protocol.Frame;
import com.velvatra.core.frame.JsonFrameCodec;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class TcpRpcDispatcher {

    public static final String TAG = "TcpRpcDispatcher";

    public static final long DEFAULT_TIMEOUT_MS = 5000L;
    public static final long OFFER_TIMEOUT_MS = 3000L;
    /**
     * Bounded queue; when it holds 10 requests, submit blocks up to OFFER_TIMEOUT_MS before
     * rejecting.
     */
    public static final int MAX_QUEUE_SIZE = 10;
    public static final Charset UTF_8 = Charset.forName("UTF-8");

    /**
     * Hot-read from AppStrategy config. Fallback to 5000ms.
     */
    public static long getTimeoutMs() {
        // Any throwable from these lookups yields the default instead of propagating; a configured
        // 0 or negative value also maps to 5000, while a positive value such as 8000 is returned
        // as it is.
        try {
            AppStrategyManager mgr = AppStrategyManager.getInstance(SdkManager.getInstance().getContext());
            TcpConfig cfg = mgr.getTcpConfig();
            if (cfg == null) {
                return DEFAULT_TIMEOUT_MS;
            }
            long t = cfg.getTimeoutMs();
            if (t <= 0) {
                return DEFAULT_TIMEOUT_MS;
            }
            return t;
        } catch (Throwable t) {
            return DEFAULT_TIMEOUT_MS;
        }
    }

    public final TcpConnection connection;
    /**
     * Written by submit on caller threads and drained by processLoop and failPending.
     */
    public final LinkedBlockingQueue<RpcRequest> queue;
    public final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Created by start and nulled by stop, so each start after a stop builds a fresh single-thread
     * executor.
     */
    public ExecutorService ioExecutor;

    public TcpRpcDispatcher(TcpConnection connection) {
        this.connection = connection;
        this.queue = new LinkedBlockingQueue<RpcRequest>(MAX_QUEUE_SIZE);
    }

    public void start() {
        // getAndSet lets only the first of repeated or concurrent calls build the executor; a
        // later start works again only after stop has reset the flag.
        if (running.getAndSet(true)) {
            return;
        }
        ioExecutor = Executors.newSingleThreadExecutor(
                new PriorityThreadFactory("tcp-io", Thread.NORM_PRIORITY)
        );
        ioExecutor.submit(new Runnable() {
            @Override
            public void run() {
                processLoop();
            }
        });
        Logger.logInfo(TAG, "start: IO thread started");
    }

    public void stop() {
        // Clearing the flag first makes the loop exit at its next check; shutdownNow also
        // interrupts a thread waiting in poll, which the loop handles by breaking out.
        running.set(false);
        if (ioExecutor != null) {
            ioExecutor.shutdownNow();
            ioExecutor = null;
        }
        // Fail all pending requests
        failPending("dispatcher stopped");
        Logger.logInfo(TAG, "stop: IO thread stopped");
    }

    /**
     * Submit a request to be sent over TCP.
     * Blocks up to 3 seconds if the queue is full.
     * On failure, calls callback.onError before returning.
     *
     * @param request the request to queue
     * @return true if enqueued, false if queue full or interrupted (callback already notified)
     */
    public boolean submit(RpcRequest request) {
        try {
            Logger.logInfo(TAG, "[v4210] submit: traceId=" + request.getTraceId() + ", queueSize=" + queue.size());
            
            boolean accepted = queue.offer(request, OFFER_TIMEOUT_MS, TimeUnit.MILLISECONDS);
            // With no callback, a rejection is signalled only through the false return value.
            if (!accepted) {
                if (request.getCallback() != null) {
                    Logger.logInfo(TAG, "[v4210] submit: rejected, queue full");
                    request.getCallback().onError("Queue full, request rejected");
                }
            }
            return accepted;
        } catch (InterruptedException e) {
            if (request.getCallback() != null) {
                request.getCallback().onError("Interrupted while queuing");
            }
            return false;
        }
    }

    /**
     * Returns true if the dispatcher is running.
     */
    public boolean isRunning() {
        return running.get();
    }

    public final void processLoop() {
        // Each pass runs the idle and heartbeat checks before waiting, and the poll waits at most
        // one second, so those checks still run about once a second when no requests arrive.
        while (running.get()) {
            try {
                // Idle timeout check
                if (connection.isIdleTooLong()) {
                    connection.close();
                    Logger.logInfo(TAG, "processLoop: idle timeout, connection closed");
                }

                // Send heartbeat keep-alive when due
                if (connection.isHeartbeatDue()) {
                    try {
                        connection.sendHeartbeat();
                    } catch (IOException e) {
                        Logger.logInfo(TAG, "processLoop: heartbeat failed: " + e.getMessage());
                    }
                }

                RpcRequest request = queue.poll(1, TimeUnit.SECONDS);
                if (request == null) {
                    continue;
                }

                // Check if expired in queue (hot-read timeout)
                if (request.isExpired(getTimeoutMs())) {
                    if (request.getCallback() != null) {
                        request.getCallback().onError("Request expired in queue");
                    }
                    continue;
                }

                processRequest(request, true);

            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            } catch (Throwable t) {
                // Ignore and keep looping
            }
        }
    }

    /**
     * @param request  the request to process
     * @param canRetry true if this is the first attempt and can retry
     */
    public final void processRequest(RpcRequest request, boolean canRetry) {
        Logger.logInfo(TAG, "[v4210] processRequest: traceId=" + request.getTraceId() + ", canRetry=" + canRetry);
        
        // A success calls onSuccess once, and a socket timeout fails at once. Any other
        // IOException closes the connection and, when canRetry is true, repeats the whole send
        // with canRetry false, so a request is sent at most twice.
        try {
            // Ensure connected
            ensureConnected();

            // Send request frame -- use rawBody if available
            byte[] bodyBytes = request.getRawBody() != null
                    ? request.getRawBody()
                    : request.getPayload().toString().getBytes(UTF_8);
            Frame requestFrame = new Frame(
                (byte) 2,
                bodyBytes
            );
            // No other request is written until this one's response or failure is handled, because
            // processLoop calls this method inline.
            connection.writeFrame(requestFrame);

            // Read response frame, skipping any heartbeat frames
            Frame responseFrame = connection.readFrame();
            // Every heartbeat reply ahead of the response is skipped.
            while (responseFrame.isHeartbeat()) {
                // Got heartbeat response; try reading again for the actual response
                responseFrame = connection.readFrame();
            }
            
            // A missing or zero-length body is reported through onError and never passed to
            // onSuccess.
            if (responseFrame.getBody() != null && responseFrame.getBody().length > 0) {
                String responseStr = new String(responseFrame.getBody(), UTF_8);
                JSONObject responseJson = JsonFrameCodec.decode(responseStr);

                // Check response traceid against request traceId
                JSONObject h = responseJson.optJSONObject("h");
                // The trace id comes from the "traceid" field of the "h" object; a mismatch is
                // only logged, and the response still goes to this request's callback.
                String respTraceId = "";
                if (h != null) {
                    respTraceId = h.optString("traceid", "");
                }
                if (!request.getTraceId().equals(respTraceId)) {
                    Logger.logInfo(TAG, "processRequest: traceid mismatch, expected="
                            + request.getTraceId() + ", got=" + respTraceId);
                    // Proceed anyway but log
                }

                if (request.getCallback() != null) {
                    // Exceptions from onSuccess are logged and swallowed, so a throwing callback
                    // is not also reported through onError or handled as an IO failure.
                    try {
                        request.getCallback().onSuccess(responseJson);
                    } catch (Throwable cb) {
                        Logger.logInfo(TAG, "processRequest: onSuccess threw: " + cb.getMessage());
                    }
                }
            } else {
                if (request.getCallback() != null) {
                    request.getCallback().onError("Empty response body");
                }
            }

        } catch (SocketTimeoutException e) {
            // Timeout: no retry
            Logger.logInfo(TAG, "processRequest: TCP timeout, NO retry, fallback HTTPS: " + e.getMessage());
            // This catch must stay ahead of the IOException one: SocketTimeoutException is a
            // subclass, so reordering them would make timeouts retry. Closing means the next
            // request starts from a closed connection.
            connection.close();
            if (request.getCallback() != null) {
                request.getCallback().onError("TCP timeout (no retry): " + e.getMessage());
            }

        } catch (IOException e) {
            // IO error: retry once
            Logger.logInfo(TAG, "processRequest: IO error: " + e.getMessage());
            // Closing here means the retry reaches ensureConnected with the failed socket already
            // closed.
            connection.close();

            if (canRetry) {
                Logger.logInfo(TAG, "processRequest: retrying once...");
                // Recursive retry (will not retry again since canRetry=false)
                processRequest(request, false);
            } else {
                if (request.getCallback() != null) {
                    request.getCallback().onError("TCP IO error after retry: " + e.getMessage());
                }
            }

        } catch (Throwable t) {
            // Covers runtime failures such as a null payload with no raw body, or a null trace id
            // making equals throw; these are never retried.
            if (request.getCallback() != null) {
                request.getCallback().onError("Unexpected error: " + t.getMessage());
            }
        }
    }

    public final void ensureConnected() throws IOException {
        // A connect failure propagates as an IOException into processRequest's retry handling.
        if (!connection.isSocketOpen()) {
            connection.connect();
        }
    }

    /**
     * Notify all pending queue entries with error callback.
     */
    public final void failPending(String reason) {
        RpcRequest req;
        // poll without a timeout returns null as soon as the queue is empty, so this never blocks;
        // a submit that races with it may add a request after the loop ends.
        while ((req = queue.poll()) != null) {
            if (req.getCallback() != null) {
                req.getCallback().onError(reason);
            }
        }
    }
}
