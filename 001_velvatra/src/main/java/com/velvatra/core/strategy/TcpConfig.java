package com.velvatra.core.strategy;

import android.text.TextUtils;

import org.json.JSONObject;

/**
 * TCP/RT 配置数据模型
 *
 * <p>从 JSON 解析而来，存储 RT 实时策略和 TCP 长连接的控制参数。</p>
 *
 * <h3>字段说明</h3>
 * <ul>
 *   <li>rtEnabled  — 是否启用 RT 实时策略获取</li>
 *   <li>tcpEnabled — 是否启用 TCP 长连接</li>
 *   <li>intervalMs — RT 轮询间隔（毫秒），更新时最小钳位 30 秒</li>
 *   <li>timeoutMs  — 单次请求超时（毫秒）</li>
 *   <li>tcpAddr    — TCP 地址</li>
 * </ul>
 */
public class TcpConfig {

    /** 最小轮询间隔（毫秒）—— 30 秒 */
    private static final long MIN_INTERVAL_MS = 30_000;

    /** 默认轮询间隔（毫秒）—— 60 秒 */
    private static final long DEFAULT_INTERVAL_MS = 60_000;

    /** 默认请求超时（毫秒）—— 5 秒 */
    private static final long DEFAULT_TIMEOUT_MS = 5_000;

    private boolean rtEnabled;
    private boolean tcpEnabled;
    private long intervalMs;
    private long timeoutMs;
    private String tcpAddr;

    /**
     * 从 JSON 对象解析配置。
     *
     * <p>字段缺失时使用默认值。</p>
     *
     * @param json 配置 JSON 对象
     * @return 解析后的 TcpConfig 实例，json 为 null 时返回 null
     */
    public static TcpConfig fromJson(JSONObject json) {
        if (json == null) {
            return null;
        }

        TcpConfig config = new TcpConfig();

        // rt_enable: 仅 1 表示启用，缺失默认为 2
        config.rtEnabled = json.optInt("rt_enable", 2) == 1;
        // tcp_enable: 仅 1 表示启用，缺失默认为 2
        config.tcpEnabled = json.optInt("tcp_enable", 2) == 1;
        // interval_ms: 轮询间隔
        config.intervalMs = json.optLong("interval_ms", DEFAULT_INTERVAL_MS);
        // timeout_ms: 请求超时
        config.timeoutMs = json.optLong("timeout_ms", DEFAULT_TIMEOUT_MS);
        // tcp_addr: TCP 服务端地址
        config.tcpAddr = json.optString("tcp_addr", "");

        return config;
    }

    /**
     * 用 JSON 中的字段选择性更新配置。
     *
     * <p>仅覆盖 JSON 中存在的字段，其余字段保持不变。</p>
     *
     * @param json 配置 JSON 对象
     */
    public void updateFromJson(JSONObject json) {
        if (json == null) {
            return;
        }

        // rt_enable: 只在 JSON 中存在时覆盖
        if (json.has("rt_enable")) {
            // A present but non-numeric value reads as 0 and so disables.
            this.rtEnabled = json.optInt("rt_enable") == 1;
        }
        // tcp_enable: 只在 JSON 中存在时覆盖
        if (json.has("tcp_enable")) {
            this.tcpEnabled = json.optInt("tcp_enable") == 1;
        }
        // interval_ms: 只在 JSON 中存在时覆盖，且带最小值钳位
        if (json.has("interval_ms")) {
            long interval = json.optLong("interval_ms");
            // Example: 10_000, 0 or a negative value all become 30_000.
            this.intervalMs = Math.max(interval, MIN_INTERVAL_MS);
        }
        // timeout_ms: 只在 JSON 中存在时覆盖，仅接受正值
        if (json.has("timeout_ms")) {
            long timeout = json.optLong("timeout_ms");
            // Zero or negative keeps the previous timeout.
            if (timeout > 0) {
                this.timeoutMs = timeout;
            }
        }
        // tcp_addr: 只在 JSON 中存在且非空时覆盖
        if (json.has("tcp_addr")) {
            String addr = json.optString("tcp_addr");
            // An empty string cannot clear a stored address.
            if (addr != null && !addr.isEmpty()) {
                this.tcpAddr = addr;
            }
        }
    }

    // ========== Getter / Setter ==========

    /** 是否启用 RT 实时策略获取 */
    public boolean isRtEnabled() {
        return rtEnabled;
    }

    public void setRtEnabled(boolean rtEnabled) {
        this.rtEnabled = rtEnabled;
    }

    /** 是否启用 TCP 长连接 */
    public boolean isTcpEnabled() {
        return tcpEnabled;
    }

    public void setTcpEnabled(boolean tcpEnabled) {
        this.tcpEnabled = tcpEnabled;
    }

    /** RT 轮询间隔（毫秒） */
    public long getIntervalMs() {
        return intervalMs;
    }

    public void setIntervalMs(long intervalMs) {
        // 最小值钳位
        this.intervalMs = Math.max(intervalMs, MIN_INTERVAL_MS);
    }

    /** 单次请求超时（毫秒） */
    public long getTimeoutMs() {
        return timeoutMs;
    }

    public void setTimeoutMs(long timeoutMs) {
        // No check here, unlike updateFromJson, which only accepts positive values.
        this.timeoutMs = timeoutMs;
    }

    /** TCP 地址 */
    public String getTcpAddr() {
        return tcpAddr;
    }

    public void setTcpAddr(String tcpAddr) {
        this.tcpAddr = tcpAddr;
    }

    /**
     * RT 总开关。
     * @return 是否启用（等同于 isRtEnabled）
     */
    public boolean isEnabled() {
        return rtEnabled;
    }

    /**
     * RT+TCP 双路开启判断。
     *
     * @return rt_enable==true AND tcp_enable==true
     */
    public boolean isFullyEnabled() {
        return rtEnabled && tcpEnabled;
    }

    @Override
    public String toString() {
        return "TcpConfig{" +
                "rtEnable=" + rtEnabled +
                ", tcpEnable=" + tcpEnabled +
                ", intervalMs=" + intervalMs +
                ", timeoutMs=" + timeoutMs +
                ", tcpAddr='" + tcpAddr + '\'' +
                '}';
    }

    /**
     * 比较两个 TcpConfig 是否语义相同（不比较 intervalMs / timeoutMs）。
     *
     * @param other 另一个 TcpConfig（可为 null）
     * @return true 表示 rtEnabled、tcpEnabled 与 tcpAddr 均相同
     */
    public boolean isSameAs(TcpConfig other) {
        if (other == null) {
            return false;
        }
        // A change to interval or timeout alone still reports the same config; TextUtils.equals
        // treats two null addresses as equal.
        return this.rtEnabled == other.rtEnabled
                && this.tcpEnabled == other.tcpEnabled
                && TextUtils.equals(this.tcpAddr, other.tcpAddr);
    }
}
