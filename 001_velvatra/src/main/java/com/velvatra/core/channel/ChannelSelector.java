/*
 * Chooses, for each request, between a persistent TCP RPC channel and an HTTPS fallback for
 * realtime-strategy and app-strategy requests. initTcp builds a TcpConnection, a TcpRpcDispatcher
 * and an optional HmacSigner under lock, and shutdownTcp tears them down. Both send methods check
 * the app strategy's TcpConfig and isTcpAvailable. On the TCP path, sendTcpFrame builds an h/q/b
 * frame with an optional mac and submits it, and handleTcpResponse validates the reply and routes
 * it. TCP failures call disableTcpForSession, except server error codes on the RT path; it sets
 * the shared sessionDisabled flag, so later requests use HTTPS until initTcp or
 * resetSessionDisabled clears it.
 */
package com.velvatra.core.channel;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import com.velvatra.core.agent.AgentEventManager;
import com.velvatra.core.crypto.HmacSigner;
import com.velvatra.core.http.RealtimeRequest;
import com.velvatra.core.http.ResultListener;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.strategy.AppStrategyManager;
import com.velvatra.core.strategy.RealTimeStrategyManager;
import com.velvatra.core.strategy.TcpConfig;
import com.velvatra.core.tcp.TcpConnection;
import com.velvatra.core.tcp2.ResponseCallback;
import com.velvatra.core.tcp2.RpcRequest;
import com.velvatra.core.tcp2.TcpRpcDispatcher;
import com.velvatra.core.tracking.ErrorInfo;
import com.velvatra.core.util.Logger;

import org.json.JSONObject;

/**
 * ChannelSelector — 通道选择器。
 *
 * <p>根据 tcp_config 状态，二选一发送链条：
 * <ul>
 *   <li>通道条件满足（TCP 配置启用 + tcpSession 活着 + 未被 sessionDisabled 锁住）→ TCP 发</li>
 *   <li>否则 → HTTPS fallback（沿用现有 RealtimeRequest）</li>
 * </ul>
 *
 * <p>TCP 帧为 composeB 格式 {"h":{...},"q":{...},"b":{...},"mac":"..."}；
 * TCP 发送失败时锁住 session 并降级到 HTTPS。
 */
public class ChannelSelector {

    public static final String TAG = "ChannelSelector";

    // path 常量
    public static final String RT_PATH = "/v2/open/mmed_rt";
    public static final String APP_STRATEGY_PATH = "/v2/open/mmed_app";

    /**
     * Sent as api_ver in every h segment built by sendTcpFrame.
     */
    public static final String API_VERSION = "1.0";

    /**
     * Biz tags label error and timing reports; only BIZ_RT lets handleErrorCode stop polling on
     * codes 3 and 4.
     */
    public static final String BIZ_RT = "rt";
    public static final String BIZ_APP_STRATEGY = "app_strategy";

    // 响应回调接口（向外上抛结果；TCP/HTTPS 共用）
    public interface ResultCallback {
        /**
         * Receives the response's data object, or the whole response when it has no data, together
         * with the request type the caller passed.
         */
        void onResponse(JSONObject info, String type);
        /**
         * Server-side failures arrive as "server code=N"; other strings describe transport, build
         * or context failures.
         */
        void onError(String msg);
    }

    /**
     * Only initTcp and shutdownTcp hold this lock; the send and response paths read the volatile
     * fields without it.
     */
    public final Object lock = new Object();

    // TCP 通道懒建（config 变化才重建）
    public volatile TcpConnection tcpClient;
    /**
     * Null until initTcp succeeds with a usable config, and reset to null by shutdownTcp;
     * isTcpAvailable also requires it to be running.
     */
    public volatile TcpRpcDispatcher tcpSession;
    // HMAC 签名器（签名请求帧 + 校验响应 mac）；null 表示关签名
    public volatile HmacSigner hmacSigner;
    /**
     * Last config accepted by initTcp, used only by its reuse check; cleared on shutdown so the
     * next initTcp always rebuilds.
     */
    public volatile TcpConfig config;
    // TCP 故障锁（置 true 后走 HTTPS，直到下次 initTcp 或 resetSessionDisabled）
    public volatile boolean sessionDisabled;

    /**
     * 初始化 / 更新 TCP 通道。
     *
     * @param cfg TcpConfig；为 null、未启用或 tcp_addr 为空时关闭现有连接并返回
     * @param masterKey HMAC 签名用密钥；null 或空表示关签名
     * @param salt 签名用 salt；null 或空表示关签名
     */
    public void initTcp(TcpConfig cfg, byte[] masterKey, byte[] salt) {
        // tcp_enable=false / config=null / tcp_addr 空 都视为「禁 TCP，走 HTTPS」
        if (cfg == null || !cfg.isTcpEnabled() || TextUtils.isEmpty(cfg.getTcpAddr())) {
            // An existing session is shut down here. Sending is
            // still gated by the per-request config checks.
            Logger.logInfo(TAG, "initTcp: TCP not configured, skip");
            // shutdownTcp leaves sessionDisabled as it was, so a fault lock survives an
            // unconfigured call.
            shutdownTcp();
            return;
        }
        // Reuse needs all of these: a stored config equal per isSameAs, a running session and no
        // fault lock. For example, a locked session with an identical config is still rebuilt, and
        // the rebuild clears the lock.
        synchronized (lock) {
            // 幂等：配置未变且连接可用时复用现有连接
            if (this.config != null && this.config.isSameAs(cfg) && tcpSession != null && tcpSession.isRunning() && !sessionDisabled) {
                Logger.logInfo(TAG, "initTcp: skip (cfg unchanged + tcp ready, addr=" + cfg.getTcpAddr() + ")");
                return;
            }
            // 老连接清理（tcp_addr 等变更时重建）
            shutdownTcp();
            // TCP 重新激活：清 sessionDisabled，允许再次尝试
            sessionDisabled = false;

            // 新连接 + 新 session（HMAC 与 session 生命周期绑定）
            tcpClient = new TcpConnection(cfg.getTcpAddr());
            tcpSession = new TcpRpcDispatcher(tcpClient);

            // Key and salt must both be non-empty; if either is missing, outgoing frames carry no
            // mac and responses are not verified.
            if (masterKey != null && masterKey.length > 0 && salt != null && salt.length > 0) {
                hmacSigner = new HmacSigner(masterKey, salt);
                Logger.logInfo(TAG, "initTcp: HMAC enabled");
            } else {
                hmacSigner = null;
                Logger.logInfo(TAG, "initTcp: HMAC disabled (masterKey or salt missing)");
            }
            // The session is started only after hmacSigner holds the value for this config.
            tcpSession.start();

            // Stored last, so if the constructors or start throw, config stays null from
            // shutdownTcp and the next initTcp rebuilds.
            this.config = cfg;
            Logger.logInfo(TAG, "initTcp: TCP initialized, addr=" + cfg.getTcpAddr());
        }
    }

    /** 关闭 TCP 资源 */
    public void shutdownTcp() {
        synchronized (lock) {
            // The dispatcher is stopped before the connection it wraps is closed.
            if (tcpSession != null) {
                tcpSession.stop();
                tcpSession = null;
            }
            if (tcpClient != null) {
                tcpClient.close();
                tcpClient = null;
            }
            hmacSigner = null;
            this.config = null;
            // sessionDisabled 不清 —— 故障锁语义；由 initTcp / resetSessionDisabled 解除
            Logger.logInfo(TAG, "shutdownTcp: TCP resources released");
        }
    }

    /** 查询 TCP 是否启用且 session 活着 */
    public boolean isTcpAvailable() {
        // Reading tcpSession once into a local means a concurrent shutdownTcp nulling the field
        // cannot cause a null dereference between the check and isRunning.
        TcpRpcDispatcher session = tcpSession;
        return !sessionDisabled && session != null && session.isRunning();
    }

    /** 发送 RealTimeStrategy 请求
     *
     * <p>TCP 路径：内部构造 b 段（RealtimeRequest.getSignedParams）+ 业务 q 段（type + placement_ids/formats）。
     * HTTPS 路径：沿用 RealtimeRequest.request() 流程。
     *
     * @param type 请求类型（如 placement / smart_cache）
     * @param placementIds type="placement" 才用
     * @param formats type="smart_cache" 才用
     * @param currentState 当前状态（随请求及上报一并带出）
     * @param callback 结果回调
     */
    public void sendRtRequest(String type, String placementIds, String formats,
                              int currentState,
                              ResultCallback callback) {
        // One traceId follows the request through h.traceid, the RpcRequest and, on fallback, the
        // HTTPS RealtimeRequest.
        String traceId = UuidGenerator.generateUuid();
        final long startTime = System.currentTimeMillis();
        // elapsedRealtime measures the callback duration independently of wall-clock changes;
        // startTime is the wall-clock stamp that goes into the report.
        long startElapsecRealtime = SystemClock.elapsedRealtime();
        // 通道判定：sessionDisabled / TCP 不可用 / config 未就绪 → 走 HTTPS
        TcpConfig appTcpConfig = AppStrategyManager.getInstance(SdkManager.getInstance().getContext()).getTcpConfig();
        // RT needs isFullyEnabled from the app strategy, while the app strategy request only
        // needs isTcpEnabled. The config last passed to initTcp is not consulted.
        boolean useTcp = appTcpConfig != null
                && appTcpConfig.isFullyEnabled()
                && isTcpAvailable();
        Logger.logInfo(TAG, "[v4210] sendRtRequest: type=" + type + ", traceId=" + traceId
                + ", channel=" + (useTcp ? "TCP" : "HTTPS")
                + ", tcpAvail=" + isTcpAvailable() + ", sessionDisabled=" + sessionDisabled);

        if (!useTcp) {
            sendRtViaHttps(type, placementIds, formats, traceId, currentState, callback);
            return;
        }

        Context ctx = SdkManager.getInstance().getContext();
        // A missing context counts as a TCP failure and locks the session; sendRtViaHttps then
        // also finds no context and reports "context is null" to the callback.
        if (ctx == null) {
            disableTcpForSession("context is null");
            sendRtViaHttps(type, placementIds, formats, traceId, currentState, callback);
            return;
        }
        // TCP 路径：构造 composeB 格式帧，bSeg 与 HTTPS 同一份
        try {
            // The b segment is the same signed parameter set that the HTTPS request would carry.
            JSONObject bSeg = new RealtimeRequest(ctx, type, placementIds, formats, traceId, currentState)
                    .getSignedParams();
            if (bSeg == null) {
                Logger.logInfo(TAG, "sendRtRequest: build b segment failed, fallback HTTPS");
                disableTcpForSession("build b segment failed");
                sendRtViaHttps(type, placementIds, formats, traceId, currentState, callback);
                return;
            }
            // q 段业务参数（type 必带 + placement/smart_cache 对应字段）
            JSONObject qSeg = new JSONObject();
            qSeg.put("type", type);
            // A field is added only when it matches the type, e.g. type "smart_cache" with
            // placementIds "a,b" and formats "x" sends only formats.
            if ("placement".equals(type) && !TextUtils.isEmpty(placementIds)) {
                qSeg.put("placement_ids", placementIds);
            }
            if ("smart_cache".equals(type) && !TextUtils.isEmpty(formats)) {
                qSeg.put("formats", formats);
            }
            sendTcpFrame(RT_PATH, qSeg, bSeg, BIZ_RT, traceId, new ResponseCallback() {
                @Override public void onSuccess(JSONObject response) {
                    long t1 = System.currentTimeMillis();
                    long tCons = SystemClock.elapsedRealtime() - startElapsecRealtime;
                    // Timing is reported only for TCP successes; tCons is the elapsed-realtime
                    // duration from request start to reply.
                    AgentEventManager.reportHostCallbackTime(
                            BIZ_RT, null, startTime, t1, tCons, "2", "2", String.valueOf(currentState));
                    if (callback != null) callback.onResponse(response, type);
                }
                @Override public void onError(String msg) {
                    // "server code=" comes from handleTcpResponse after the server answered, so it
                    // goes to the caller without locking TCP or retrying over HTTPS; queue-full,
                    // HMAC, protocol and transport errors go to onRtTcpError instead.
                    if (msg != null && msg.startsWith("server code=")) {
                        if (callback != null) callback.onError(msg);
                        return;
                    }
                    onRtTcpError(msg, type, placementIds, formats, traceId, currentState, callback);
                }
            });
        } catch (Exception e) {
            // A failure while building the segments, such as a JSONException from put, locks TCP
            // and falls back like a transport error.
            Logger.logInfo(TAG, "sendRtRequest: build error: " + e.getMessage());
            disableTcpForSession("build error: " + e.getMessage());
            sendRtViaHttps(type, placementIds, formats, traceId, currentState, callback);
        }
    }

    /**
     * composeB 策略接口。
     *
     * <p>TCP 通道就绪 → 走 TCP（b 段=调用方传入的 body）；
     * 否则执行调用方传入的 fallbackHttpAction。
     *
     * @param body05         b 段
     * @param tcpCallback    TCP 路径回调
     * @param fallbackHttpAction HTTPS 路径执行
     */
    public void sendAppStrategyRequest(JSONObject body05,
                                       ResponseCallback tcpCallback,
                                       Runnable fallbackHttpAction) {
        String traceId = UuidGenerator.generateUuid();

        TcpConfig cfg = AppStrategyManager.getInstance(SdkManager.getInstance().getContext()).getTcpConfig();
        boolean useTcp = cfg != null && cfg.isTcpEnabled() && isTcpAvailable();
        Logger.logInfo(TAG, "[v4210] sendAppStrategyRequest: traceId=" + traceId
                + ", channel=" + (useTcp ? "TCP" : "HTTPS")
                + ", tcpAvail=" + isTcpAvailable() + ", sessionDisabled=" + sessionDisabled);

        if (!useTcp) {
            if (fallbackHttpAction != null) fallbackHttpAction.run();
            return;
        }

        // A null body falls back without locking the session, unlike a failed RT b segment.
        if (body05 == null) {
            Logger.logInfo(TAG, "sendAppStrategyRequest: b seg null, fallback HTTPS");
            if (fallbackHttpAction != null) fallbackHttpAction.run();
            return;
        }

        // q 段为空 {}，b 段为调用方传入的 body
        JSONObject qSeg = new JSONObject();
        // The app-strategy frame carries an empty q object, so only h and the caller's body
        // identify the request.
        sendTcpFrame(APP_STRATEGY_PATH, qSeg, body05, BIZ_APP_STRATEGY, traceId, new ResponseCallback() {
            @Override public void onSuccess(JSONObject response) {
                // 直接回调调用方
                if (tcpCallback != null) tcpCallback.onSuccess(response);
            }
            // Every TCP error here, server codes included, locks the session and reruns the HTTPS
            // action; tcpCallback.onError is never called from this path.
            @Override public void onError(String msg) {
                // TCP 失败：锁 session 后 fallback HTTPS
                disableTcpForSession(msg);
                Logger.logInfo(TAG, "sendAppStrategyRequest: TCP error, fallback HTTPS: " + msg);
                if (fallbackHttpAction != null) fallbackHttpAction.run();
            }
        });
    }

    /**
     * 清除 sessionDisabled 标志，允许再次尝试 TCP 通道。
     */
    public void resetSessionDisabled() {
        // Only the flag is cleared; a stopped or absent session stays unavailable until initTcp
        // rebuilds it.
        this.sessionDisabled = false;
    }

    // === 错误处理 ===

    /** RT TCP 失败：锁 session + ErrorAgent 上报 + fallback HTTPS（直接走 HTTPS，不递归重试） */
    public final void onRtTcpError(String msg, String type, String placementIds, String formats,
                              String traceId, int source, ResultCallback callback) {
        // Locking first means concurrent RT requests stop choosing TCP while this one is retried
        // over HTTPS.
        disableTcpForSession(msg);
        // TCP failures are reported with code -1 so they are distinct from server codes; source
        // carries the caller's currentState.
        AgentEventManager.reportErrorAgent(BIZ_RT, "-1", msg, "", "", "", "", "2", "2", String.valueOf(source));
        Logger.logInfo(TAG, "sendRtRequest: TCP error, fallback HTTPS: " + msg);
        // 直接走 HTTPS，不递归 sendRtRequest（避免二次 context 检查 / 二次锁检查）
        sendRtViaHttps(type, placementIds, formats, traceId, source, callback);
    }

    // === HTTPS fallback ===

    public final void sendRtViaHttps(String type, String placementIds, String formats,
                                String traceId, int source, ResultCallback callback) {
        Logger.logInfo(TAG, "[v4210] sendRtViaHttps: type=" + type
                + ", traceId=" + traceId);
        Context ctx = SdkManager.getInstance().getContext();
        if (ctx == null) {
            if (callback != null) callback.onError("context is null");
            return;
        }
        new RealtimeRequest(ctx, type, placementIds, formats, traceId, source).request(0, new ResultListener() {
            // State and cancel events are ignored, so a cancelled request never reaches the
            // callback.
            @Override public void onState(int i) {}
            @Override public void onData(int i, Object o) {
                // Only a JSONObject payload is parsed; anything else ends as "invalid response
                // type".
                if (o instanceof JSONObject) {
                    handleRtResponse((JSONObject) o, type, source, callback);
                } else {
                    if (callback != null) callback.onError("invalid response type");
                }
            }
            @Override public void onError(int i, String msg, ErrorInfo errorInfo) {
                if (callback != null) callback.onError(msg);
            }
            @Override public void onCancel(int i) {}
        });
    }

    /** 处理 HTTPS RT 响应（含 server code 错误处理） */
    public final void handleRtResponse(JSONObject response, String type, int source, ResultCallback callback) {
        // A missing code defaults to 0 and counts as success on HTTPS, whereas the TCP path
        // defaults it to -1.
        int code = response.optInt("code", 0);
        if (code != 0) {
            String msg = response.optString("msg", "");
            // Passes the real currentState as source, so HTTPS error reports can be told apart
            // from TCP ones, which send 0.
            handleErrorCode(code, msg, BIZ_RT, source, true);
            if (callback != null) callback.onError("server code=" + code);
            return;
        }
        JSONObject data = response.optJSONObject("data");
        if (callback != null) callback.onResponse(data != null ? data : response, type);
    }

    // === composeB 帧构造与发送 ===

    /**
     * 构造 composeB 帧 + 提交 RpcRequest 到 TcpRpcDispatcher。
     * 流程：h seg → q seg → b seg → HMAC mac → 拼装 composeB 格式帧 → submit
     */
    public final void sendTcpFrame(String path, JSONObject qSeg, JSONObject bSeg, String biz, String traceId,
                              ResponseCallback bizCallback) {
        try {
            // h 段（path/traceid/api_ver + domain/app_id）
            JSONObject h = new JSONObject();
            h.put("path", path);
            h.put("traceid", traceId);
            h.put("api_ver", API_VERSION);
            // domain：TcpConnection 提供
            if (tcpClient != null) {
                h.put("domain", tcpClient.getHost());
            }
            // app_id：从 SdkManager 拿
            String appId = SdkManager.getInstance().getAppId();
            if (!TextUtils.isEmpty(appId)) h.put("app_id", appId);

            // q 段；b 段
            if (qSeg == null) qSeg = new JSONObject();
            if (bSeg == null) bSeg = new JSONObject();

            // 规范化 JSON + HMAC 签名
            String hCanon = com.velvatra.core.crypto.CanonicalJson.toCanonicalString(h);
            String qCanon = com.velvatra.core.crypto.CanonicalJson.toCanonicalString(qSeg);
            String bCanon = com.velvatra.core.crypto.CanonicalJson.toCanonicalString(bSeg);
            // The mac is computed from the JSON objects rather than the canonical strings; it is
            // null when signing is off, and the mac key is then left out.
            String mac = (hmacSigner != null) ? hmacSigner.sign(h, qSeg, bSeg) : null;

            // 拼 composeB 帧
            StringBuilder sb = new StringBuilder(hCanon.length() + qCanon.length() + bCanon.length() + 80);
            // The frame is concatenated by hand so the bytes sent are exactly the canonical
            // strings, e.g. {"h":{...},"q":{},"b":{...},"mac":"..."}.
            sb.append("{\"h\":").append(hCanon);
            sb.append(",\"q\":").append(qCanon);
            sb.append(",\"b\":").append(bCanon);
            if (mac != null) {
                sb.append(",\"mac\":\"").append(mac).append("\"");
            }
            sb.append("}");
            byte[] frameBytes = sb.toString().getBytes(java.nio.charset.Charset.forName("UTF-8"));

            // 结构化 envelope，与 frameBytes 一并交给 RpcRequest
            JSONObject envelope = new JSONObject();
            envelope.put("h", h);
            envelope.put("q", qSeg);
            envelope.put("b", bSeg);
            if (mac != null) envelope.put("mac", mac);

            // Replies pass through handleTcpResponse before reaching bizCallback; transport errors
            // from the dispatcher go straight to bizCallback.
            RpcRequest req = new RpcRequest(traceId, envelope, frameBytes, new ResponseCallback() {
                @Override public void onSuccess(JSONObject response) {
                    handleTcpResponse(response, biz, bizCallback);
                }
                @Override public void onError(String msg) {
                    if (bizCallback != null) bizCallback.onError(msg);
                }
            });

            // A rejected submit is reported once as "queue full" and not retried here; the RT and
            // app-strategy callers then fall back to HTTPS.
            if (!tcpSession.submit(req)) {
                Logger.logInfo(TAG, "sendTcpFrame: queue full, biz=" + biz);
                if (bizCallback != null) bizCallback.onError("queue full");
            }
        } catch (Throwable t) {
            // Any Throwable while building or submitting becomes a "build error:" message, which
            // callers treat as a TCP failure.
            Logger.logInfo(TAG, "sendTcpFrame: build error: " + t.getMessage());
            if (bizCallback != null) bizCallback.onError("build error: " + t.getMessage());
        }
    }

    /**
     * composeB 响应处理：
     * 1. 帧有效性：无 data、无 mac 且 code≠0 → 帧级 protocol error
     * 2. HMAC 校验（若开启）—— 破损帧不能污染业务层
     * 3. 帧级 code≠0 → ErrorAgent 上报 + 错误回调
     * 4. 否则抛 data（无 data 时抛整个响应）
     */
    public final void handleTcpResponse(JSONObject response, String biz, ResponseCallback bizCallback) {
        try {
            // === 0. 帧级校验 ===
            boolean hasData = response.has("data");
            boolean hasMac = response.has("mac");            // HMAC 签名
            // Unlike HTTPS, a reply with no code is not success: -1 fails the later code check.
            int frameCode = response.optInt("code", -1);     // -1 = 服务端未给错误码

            // For example, {"code":5,"msg":"x"} with neither data nor mac yields "protocol error
            // frame: x"; {"code":0} alone passes through to the data step.
            if (!hasData && !hasMac && frameCode != 0) {
                String unionMsg = response.optString("msg", "protocol error frame");
                Logger.logInfo(TAG, "handleTcpResponse: protocol error frame"
                        + ", code=" + frameCode
                        + ", msg=" + unionMsg
                        + ", biz=" + biz);
                if (bizCallback != null) {
                    bizCallback.onError("protocol error frame: " + unionMsg);
                }
                return;
            }

            // === 1. HMAC 校验（若开启）— 破损帧不进业务层 ===
            if (hmacSigner != null) {
                // An absent mac is passed to verify as an empty string.
                String macB64 = response.optString("mac", "");
                JSONObject h = response.optJSONObject("h");
                // The reply's data object is verified in the b position, with missing h or data
                // replaced by {}.
                JSONObject b = response.optJSONObject("data");
                if (h == null) h = new JSONObject();
                if (b == null) b = new JSONObject();
                // HMAC 签名覆盖帧级 code；code 缺失时按 -1 参与校验
                boolean verifyOk = hmacSigner.verify(h, frameCode, b, macB64);
                if (!verifyOk) {
                    Logger.logInfo(TAG, "handleTcpResponse: HMAC verify failed, biz=" + biz);
                    if (bizCallback != null) bizCallback.onError("HMAC verify failed");
                    return;
                }
            }
            // === 2. 服务端错误帧：帧级 code≠0 ===
            int serverCode = frameCode;
            // Reached only after verification passed or signing is off, e.g. {"code":4,"data":{}}
            // for rt stops polling and returns "server code=4".
            if (serverCode != 0) {
                String msg = response.optString("msg", "");
                // TCP error reports always pass source 0, not the request's currentState.
                handleErrorCode(serverCode, msg, biz, 0, false);
                if (bizCallback != null) bizCallback.onError("server code=" + serverCode);
                return;
            }

            // === 3. 数据帧 ===
            JSONObject data = response.optJSONObject("data");
            if (bizCallback != null) {
                // With code 0, a reply lacking a data object hands the whole response to the
                // caller.
                bizCallback.onSuccess(data != null ? data : response);
            }
        } catch (Throwable t) {
            // Parse or callback exceptions become errors, which RT and app-strategy callers treat
            // as TCP failures.
            if (bizCallback != null) bizCallback.onError("response parse error: " + t.getMessage());
        }
    }

    /** 错误码处理：ErrorAgent 上报 + RT 的 code=3/4 触发 stopPolling。不锁 session。
     *  @param fromHttps 是否来自 HTTPS 路径（当前未参与处理） */
    public final void handleErrorCode(int code, String msg, String biz, int source, boolean fromHttps) {
        Logger.logInfo(TAG, "handleErrorCode: code=" + code + ", msg=" + msg + ", biz=" + biz);
        // Every non-zero code is reported, whichever biz or channel it came from.
        AgentEventManager.reportErrorAgent(biz, String.valueOf(code), msg, "", "", "", "", "2", "2", String.valueOf(source));
        // code=3/4 专属：RT 链接关闭，停止轮询
        if (BIZ_RT.equals(biz) && (code == 3 || code == 4)) {
            RealTimeStrategyManager.getInstance().stopPolling();
            Logger.logInfo(TAG, "handleErrorCode: RT link closed until next init (code=" + code + ")");
        }
    }

    /** session 级降级：锁住 sessionDisabled，之后请求走 HTTPS（仅首次记录原因）。 */
    public final void disableTcpForSession(String reason) {
        // Only the first reason is logged; later calls keep the flag set and log nothing.
        if (!sessionDisabled) {
            sessionDisabled = true;
            Logger.logInfo(TAG, "disableTcpForSession: " + reason);
        }
    }
}
