/*
 * Fetches real-time strategy updates for a process-wide singleton, either on a repeating timer or
 * on demand, and passes each response to AppStrategyManager.onRtResponse. startPolling schedules a
 * PollingTask that runs onPollingTick and then reschedules itself under the lock while polling
 * stays true. stopPolling clears that flag and cancels the pending future. Both requestOnDemand
 * and the delayed custom task go through sendRequest, which stamps the anti-spam time for the
 * request key and updates the consecutive-failure count that the polling tick uses for back-off.
 * Requests go through the injected ChannelSelector when one is set, otherwise through a direct
 * RealtimeRequest.
 */
package com.velvatra.core.strategy;

import android.content.Context;

import com.velvatra.core.channel.ChannelSelector;
import com.velvatra.core.channel.UuidGenerator;
import com.velvatra.core.http.RealtimeRequest;
import com.velvatra.core.http.ResultListener;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.thread.ThreadManager;
import com.velvatra.core.tracking.ErrorInfo;
import com.velvatra.core.util.Logger;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * RealTime 策略轮询与按需请求管理器
 *
 * <p>双模式：</p>
 * <ul>
 *   <li>已设置通道：经通道发送 RT 请求（TCP/HTTPS）</li>
 *   <li>未设置通道：仅 HTTPS 发送 RT 请求</li>
 * </ul>
 *
 * <p>职责：</p>
 * <ol>
 *   <li>轮询调度（startPolling / stopPolling）</li>
 *   <li>一次性按需请求（requestOnDemand）</li>
 *   <li>失败退避（连续 3 次失败后暂停若干轮询周期）</li>
 *   <li>防抖（requestOnDemand 间隔 < 轮询间隔 跳过）</li>
 * </ol>
 *
 * <p>通道通过 setChannel() 注入。</p>
 */
public class RealTimeStrategyManager {

    private static final String TAG = "RealTimeStrategyManager";

    /**
     * Volatile so that the double-checked locking in getInstance never hands out a reference to a
     * partly built instance.
     */
    private static volatile RealTimeStrategyManager instance;

    /** 连续失败多少次后暂停轮询 */
    private static final int MAX_FAILURES = 3;

    /** 暂停多少个轮询周期后恢复 */
    private static final int MAX_PAUSED_CYCLES = 5;

    /** 轮询状态标志 */
    private volatile boolean polling;

    /** 轮询间隔（毫秒） */
    private volatile long intervalMs = 60000L;

    /** 连续失败计数 */
    private final AtomicInteger consecutiveFailures = new AtomicInteger(0);

    /** 暂停轮回计数 */
    private volatile int pausedCycles = 0;

    /** 轮询同步锁 */
    private final Object lock = new Object();

    /** 轮询 Runnable */
    private Runnable pollingTask;

    /** 轮询 ScheduledFuture */
    private volatile ScheduledFuture<?> pollingFuture;

    /**
     * 各 Key 上次请求时间戳，用于防抖。
     * Key 格式：
     *   - placement:   "placement:" + 排序后的 placement ID
     *   - smart_cache: "smart_cache:" + format
     *   - 其他类型：   类型本身（空类型为 "_unknown"）
     */
    private final ConcurrentHashMap<String, Long> lastRequestTimes = new ConcurrentHashMap<>();

    /**
     * 绕过防抖一次。在 onCustomMapChanged 时设为 true，
     * 下次 requestOnDemand 通过防抖检查时消费并重置。
     */
    private volatile boolean bypassAntiSpam;

    /**
     * 自定义 RT 请求待发送标志。延迟任务执行时 RT 未就绪则设为 true，
     * RT 就绪后由 flushPendingCustomRt() 发送。
     */
    private volatile boolean pendingCustomRt;

    /** 自定义 RT 请求延迟任务（300ms 延迟） */
    private Runnable customRunnable;

    /** 自定义 RT 请求延迟 Future */
    private volatile ScheduledFuture<?> customFuture;

    /** 自定义 RT 请求延迟（ms） */
    private static final long CUSTOM_RT_DELAY_MS = 300;

    /** 通道选择器，用于发送实时请求 */
    private volatile ChannelSelector channel;

    private RealTimeStrategyManager() {
    }

    /**
     * 获取单例实例。
     *
     * @return 单例实例
     */
    public static RealTimeStrategyManager getInstance() {
        // The unlocked check skips synchronization once the instance exists; the second check
        // inside the lock stops two racing threads from each creating one.
        if (instance == null) {
            synchronized (RealTimeStrategyManager.class) {
                if (instance == null) {
                    instance = new RealTimeStrategyManager();
                }
            }
        }
        return instance;
    }

    // ========== 公开方法 ==========

    /**
     * 开始轮询。
     *
     * <p>仅在 RT 启用且尚未轮询时生效。<br>
     * 采用单次重调度模式：完成后在 PollingTask 中重新调度自己。</p>
     *
     * @param config TcpConfig 配置
     */
    public void startPolling(TcpConfig config) {
        // A null config or disabled RT makes this a no-op, and a call while already polling is
        // also ignored, so a new config interval only takes effect after stopPolling and a fresh
        // start.
        if (config == null || !config.isRtEnabled()) {
            return;
        }
        synchronized (lock) {
            if (polling) {
                return;
            }
            // The back-off counters are reset, and the first tick runs after one full interval,
            // not immediately.
            polling = true;
            intervalMs = config.getIntervalMs();
            consecutiveFailures.set(0);
            pausedCycles = 0;
            Logger.logInfo(TAG, "startPolling: intervalMs=" + intervalMs);
            // Each start creates a new task object; PollingTask compares itself with pollingTask
            // before rescheduling, so a task left over from an earlier start stops its chain.
            pollingTask = new PollingTask(this);
            pollingFuture = ThreadManager.getInstance().scheduleScheduler(pollingTask, intervalMs);
        }
    }

    /**
     * 停止轮询。
     */
    public void stopPolling() {
        synchronized (lock) {
            // Clearing the flag under the lock means a tick that is already running sees polling
            // false when it reaches its own locked reschedule, and does not schedule again;
            // cancel(false) lets such a running tick finish.
            polling = false;
            if (pollingFuture != null) {
                pollingFuture.cancel(false);
                pollingFuture = null;
            }
            Logger.logInfo(TAG, "stopPolling");
        }
    }

    /**
     * 设置轮询间隔（带最小钳位）。
     *
     * @param intervalMs 间隔（毫秒）
     */
    public void setIntervalMs(long intervalMs) {
        // A value below the floor is raised, e.g. 10_000 becomes 30_000. The new value is the
        // anti-spam window and the delay of the next reschedule, but a tick already scheduled
        // keeps its old delay.
        this.intervalMs = Math.max(intervalMs, 30_000);
    }

    /**
     * 按需请求。
     *
     * <p>防抖规则：<br>
     * - placement:   key = "placement:" + 排序后的 placementIds<br>
     * - smart_cache: key = "smart_cache:" + format<br>
     * - 其他类型：   key = 类型本身<br>
     * 当前时间 - 上次时间 >= 轮询间隔，或处于绕过状态时才真正发送</p>
     *
     * @param type        请求类型（如 app/placement/smart_cache/none）
     * @param placementIds Placement ID 列表（逗号分隔）
     * @param format       广告格式
     * @param listener     结果监听器，可为 null（不关注结果时传 null）
     */
    public void requestOnDemand(String type, String placementIds, String format, RequestCallback listener) {
        long now = System.currentTimeMillis();
        String key = buildKey(type, placementIds, format);
        // With no stored time, lastTime stays 0, so elapsed is roughly the epoch time and the
        // first request for a key always passes the window check.
        long lastTime = 0;
        Long cached = lastRequestTimes.get(key);
        if (cached != null) {
            lastTime = cached;
        }
        long elapsed = now - lastTime;
        // The bypass flag and window are read once, so the log line and the decision below use the
        // same values.
        boolean bypass = bypassAntiSpam;
        long window = intervalMs;

        Logger.logInfo(TAG, "[v4210] requestOnDemand: type=" + type + ", plIds=" + placementIds
                + ", format=" + format + ", key=" + key
                + ", sinceLastReq=" + elapsed + "ms"
                + ", window=" + window + "ms"
                + ", failures=" + consecutiveFailures.get()
                + ", bypass=" + bypass);

        // 防抖：间隔不足且非绕过状态 → 跳过
        if (elapsed < window && !bypass) {
            // Example: window 60000 ms and the same key last sent 20000 ms ago, so elapsed is
            // 20000 < 60000 and the listener gets onSkipped.
            Logger.logInfo(TAG, "[v4210] requestOnDemand: anti-spam skip key=" + key
                    + " (" + elapsed + "ms < " + window + "ms)");
            if (listener != null) {
                listener.onSkipped();
            }
            return;
        }

        // 绕过状态已消费 → 重置
        if (bypass) {
            // The token is shared by every key and is consumed by the first request that gets past
            // the check, even one whose window had already elapsed, and even if the RT check below
            // then skips it.
            bypassAntiSpam = false;
            Logger.logInfo(TAG, "[v4210] requestOnDemand: bypass token consumed, anti-spam window restarted");
        }

        // 发送前检查 RT 通道是否可用
        if (!AppStrategyManager.getInstance(SdkManager.getInstance().getContext()).shouldUseRtChannel()) {
            // This skip stores no timestamp, because timestamps are written only in sendRequest,
            // so the next call for this key is not held back by the window.
            Logger.logInfo(TAG, "[v4210] requestOnDemand: RT not enabled, skip");
            if (listener != null) {
                listener.onSkipped();
            }
            return;
        }

        // 主动重置失败计数
        consecutiveFailures.set(0);
        // A manual request ends any back-off pause, so the next polling tick sends normally.
        pausedCycles = 0;

        Logger.logInfo(TAG, "[v4210] requestOnDemand: executing RT request, channel="
                + (channel != null ? "TCP/HTTPS" : "HTTPS-only"));

        // srcType is 4 for smart_cache and 1 for other on-demand types; polling sends 0 and the
        // custom-map request sends 2.
        sendRequest(type, placementIds, format, "smart_cache".equals(type) ? 4 : 1, listener);
    }

    /**
     * 自定义映射变更通知。
     *
     * <p>行为：</p>
     * <ol>
     *   <li>取消前一个尚未执行的延迟 custom RT 请求</li>
     *   <li>设置 bypassAntiSpam=true，让下一次 requestOnDemand 绕过防抖</li>
     *   <li>延迟 300ms 检查 shouldUseRtChannel() 后发送 type='app' RT</li>
     * </ol>
     */
    public void onCustomMapChanged() {
        // 取消前一个尚未执行的延迟 custom RT
        if (customFuture != null) {
            // Only a request that has not started is dropped, so several changes within 300 ms
            // collapse into one app request.
            customFuture.cancel(false);
        }

        // 设置绕过令牌，让后续 requestOnDemand 在防抖窗口内不被拦截
        bypassAntiSpam = true;
        Logger.logInfo(TAG, "[v4210] onCustomMapChanged: bypassAntiSpamOnce=true"
                + ", scheduling type=app RT");

        // 延迟 300ms 发送 type='app' 请求，RT 未就绪则标记待补发
        customRunnable = new Runnable() {
            @Override
            public void run() {
                // The RT check runs when the delay expires, not when the change is reported. If RT
                // is usable it sends at once; otherwise it leaves pendingCustomRt set for
                // flushPendingCustomRt.
                if (AppStrategyManager.getInstance(SdkManager.getInstance().getContext()).shouldUseRtChannel()) {
                    pendingCustomRt = false;
                    sendRequest("app", null, null, 2, null);
                } else {
                    pendingCustomRt = true;
                    Logger.logInfo(TAG, "[v4210] onCustomMapChanged: RT not ready"
                            + " (shouldUseRtChannel=false), mark pendingCustomRt");
                }
            }
        };
        customFuture = ThreadManager.getInstance().scheduleScheduler(customRunnable, CUSTOM_RT_DELAY_MS);
    }

    /**
     * 补发延迟的自定义 RT 请求（RT 已就绪时）。
     */
    public void flushPendingCustomRt() {
        // Does nothing unless a delayed custom request could not be sent; if RT is still unusable
        // the flag stays set for a later call.
        if (!pendingCustomRt) {
            return;
        }
        if (AppStrategyManager.getInstance(SdkManager.getInstance().getContext()).shouldUseRtChannel()) {
            pendingCustomRt = false;
            Logger.logInfo(TAG, "[v4210] flushPendingCustomRt: RT ready, flush pending custom RT (type=app)");
            sendRequest("app", null, null, 2, null);
        }
    }

    /**
     * 设置通道。
     */
    public void setChannel(ChannelSelector channel) {
        this.channel = channel;
    }

    /**
     * 获取当前通道。
     */
    public ChannelSelector getChannel() {
        return channel;
    }

    /**
     * 获取当前轮询状态。
     */
    public boolean isPolling() {
        return polling;
    }

    // ========== 内部方法 ==========

    /**
     * 轮询 Tick —— 由 PollingTask.run() 调用。
     */
    private void onPollingTick() {
        // An unusable RT channel skips the tick without touching the back-off counters;
        // PollingTask still reschedules.
        if (!AppStrategyManager.getInstance(SdkManager.getInstance().getContext()).shouldUseRtChannel()) {
            Logger.logInfo(TAG, "onPollingTick: RT not enabled or strategy expired, skip");
            return;
        }

        // 失败退避检查
        if (consecutiveFailures.get() >= MAX_FAILURES) {
            // Trace with MAX_FAILURES 3 and MAX_PAUSED_CYCLES 5: after three failures, ticks with
            // pausedCycles 1 to 4 return early, and the fifth resets both counters and sends, so
            // four intervals are skipped.
            pausedCycles++;
            if (pausedCycles < MAX_PAUSED_CYCLES) {
                Logger.logInfo(TAG, "onPollingTick: paused (cycle " + pausedCycles + "/" + MAX_PAUSED_CYCLES + ")");
                return;
            }
            // 暂停结束，重置
            Logger.logInfo(TAG, "onPollingTick: resuming after " + pausedCycles + " paused cycles");
            consecutiveFailures.set(0);
            pausedCycles = 0;
        }

        // A polling request has type "none", so its anti-spam key is "none", and it has no
        // listener.
        sendRequest("none", null, null, 0, null);
    }

    /**
     * 发送 RT 请求（已设置通道时经通道发送，否则直接 HTTPS 请求）。
     */
    private void sendRequest(String type, String placementIds, String format, int srcType,
                              final RequestCallback listener) {
        String key = buildKey(type, placementIds, format);
        // The timestamp is stored before sending, so an attempt that fails or finds no context
        // still opens the anti-spam window for its key.
        lastRequestTimes.put(key, System.currentTimeMillis());

        final Context context = SdkManager.getInstance().getContext();
        // A missing context is reported only to the listener and leaves the failure count
        // unchanged.
        if (context == null) {
            if (listener != null) {
                listener.onFailure("context is null");
            }
            return;
        }

        if (channel != null) {
            // 模式1：经通道发送（TCP/HTTPS）
            channel.sendRtRequest(type, placementIds, format, srcType, new ChannelSelector.ResultCallback() {
                @Override
                public void onResponse(JSONObject response, String type) {
                    // Success resets both back-off counters; an exception from onRtResponse is
                    // swallowed so the listener still gets onSuccess.
                    consecutiveFailures.set(0);
                    pausedCycles = 0;
                    try {
                        AppStrategyManager.getInstance(context).onRtResponse(response, type);
                    } catch (Throwable ignore) {
                    }
                    Logger.logInfo(TAG, "RT request success: type=" + type);
                    if (listener != null) {
                        listener.onSuccess();
                    }
                }

                @Override
                public void onError(String errorMessage) {
                    // Each error adds one to the count that onPollingTick compares with
                    // MAX_FAILURES.
                    int failures = consecutiveFailures.incrementAndGet();
                    Logger.logInfo(TAG, "RT request failed: type=" + type + ", failures=" + failures
                            + ", msg=" + errorMessage);
                    if (listener != null) {
                        listener.onFailure(errorMessage);
                    }
                }
            });
        } else {
            // 模式2：仅HTTPS → 直接发送
            String uuid = UuidGenerator.generateUuid();
            // A fresh UUID per request goes into the request and is logged as the trace id on
            // success.
            RealtimeRequest request = new RealtimeRequest(context, type, placementIds, format, uuid, srcType);
            request.request(0, new ResultListener() {
                @Override
                public void onState(int state) {
                }

                @Override
                public void onData(int code, Object data) {
                    // Any data counts as success and resets the failure count; only a JSONObject
                    // is passed on to AppStrategyManager.
                    consecutiveFailures.set(0);
                    try {
                        if (data instanceof JSONObject) {
                            JSONObject json = (JSONObject) data;
                            AppStrategyManager.getInstance(context).onRtResponse(json, type);
                        }
                    } catch (Throwable ignore) {
                    }
                    Logger.logInfo(TAG, "RT request success: type=" + type + ", traceId=" + uuid);
                    if (listener != null) {
                        listener.onSuccess();
                    }
                }

                @Override
                public void onError(int code, String msg, ErrorInfo errorInfo) {
                    int failures = consecutiveFailures.incrementAndGet();
                    Logger.logInfo(TAG, "RT request failed: type=" + type + ", failures=" + failures
                            + ", msg=" + msg);
                    if (listener != null) {
                        listener.onFailure(msg);
                    }
                }

                @Override
                public void onCancel(int code) {
                    // A cancel reaches the listener as a failure but does not add to
                    // consecutiveFailures.
                    if (listener != null) {
                        listener.onFailure("request canceled");
                    }
                }
            });
        }
    }

    /**
     * 构建防抖 key。
     * placement 类型按排序后的 ID 生成 key，smart_cache 类型按 format 生成 key。
     */
    private static String buildKey(String type, String placementIds, String format) {
        // Examples: null or empty type gives "_unknown"; placement "b,a" gives "placement:a,b";
        // smart_cache with a null format gives "smart_cache:"; "app" gives "app".
        if (type == null || type.isEmpty()) {
            return "_unknown";
        }
        if ("placement".equals(type)) {
            // 规范化 placement IDs：排序以确保 key 一致性
            String normalized = (placementIds != null && !placementIds.isEmpty())
                    ? sortPlacementIds(placementIds) : "";
            return "placement:" + normalized;
        }
        if ("smart_cache".equals(type)) {
            return "smart_cache:" + (format != null && !format.isEmpty() ? format : "");
        }
        return type;
    }

    /**
     * 排序逗号分隔的 placement ID 字符串以规范化 key。
     * 例如 "id55,id12,id9" 变为 "id12,id55,id9"（字典序升序）。
     */
    private static String sortPlacementIds(String ids) {
        try {
            // String.split drops trailing empty parts and nothing is trimmed, so "a,b," sorts as
            // "a,b" and " b,a" keeps its leading space; input without a comma is returned
            // unchanged.
            String[] parts = ids.split(",");
            if (parts.length <= 1) {
                return ids;
            }
            // Sorting is lexicographic on whole strings, e.g. "c,a,b" becomes "a,b,c".
            java.util.Arrays.sort(parts);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < parts.length; i++) {
                if (i > 0) {
                    sb.append(",");
                }
                sb.append(parts[i]);
            }
            return sb.toString();
        } catch (Throwable ignored) {
            return ids;
        }
    }

    /**
     * 请求结果回调。
     */
    public interface RequestCallback {

        /** 请求成功 */
        void onSuccess();

        /** 请求失败 */
        void onFailure(String errorMessage);

        /**
         * 请求被跳过（防抖拦截 / RT 未启用）。
         */
        void onSkipped();
    }

    /**
     * 轮询 Runnable —— 执行一次后自动重调度。
     */
    private static class PollingTask implements Runnable {
        private final RealTimeStrategyManager owner;

        PollingTask(RealTimeStrategyManager owner) {
            this.owner = owner;
        }

        @Override
        public void run() {
            // A task that runs after stopPolling returns without doing anything, which ends its
            // chain.
            if (!owner.polling) {
                return;
            }

            try {
                // If the tick throws, the catch still reschedules, so one exception does not end
                // polling.
                owner.onPollingTick();
            } catch (Throwable t) {
                // 轮询异常不阻塞重调度
                synchronized (owner.lock) {
                    if (owner.polling && owner.pollingTask == this) {
                        owner.pollingFuture = ThreadManager.getInstance()
                                .scheduleScheduler(this, owner.intervalMs);
                    }
                }
                return;
            }

            // 重调度下次执行
            synchronized (owner.lock) {
                // The identity check keeps exactly one chain alive after stop and start.
                // intervalMs is read here, so a value from setIntervalMs applies to the next
                // cycle.
                if (owner.polling && owner.pollingTask == this) {
                    owner.pollingFuture = ThreadManager.getInstance()
                            .scheduleScheduler(this, owner.intervalMs);
                }
            }
        }
    }
}
