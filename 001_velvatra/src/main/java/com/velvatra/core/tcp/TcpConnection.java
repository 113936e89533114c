/*
 * Manages one long-lived TCP socket to a host:port parsed from a string, and reads and writes
 * whole frames through FrameIo. connect and close share the instance monitor, while writeFrame and
 * readFrame use their own locks, so one reader and one writer can work at the same time. Each
 * successful frame read or write updates lastActivityMillis. The heartbeat and idle checks compare
 * elapsed time against that value. The socket read timeout comes from TcpConfig, with a default of
 * 5000 ms.
 */
package com.velvatra.core.tcp;

import android.text.TextUtils;

import com.velvatra.core.load.SdkManager;
import com.velvatra.core.protocol.Frame;
import com.velvatra.core.protocol.FrameIo;
import com.velvatra.core.strategy.AppStrategyManager;
import com.velvatra.core.strategy.TcpConfig;
import com.velvatra.core.util.Logger;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * TcpConnection — 单个 TCP 长连接管理
 *
 * 负责：
 *   - 连接/断开
 *   - 帧读写（委托 FrameIo）
 *   - 心跳检测
 *   - 空闲超时检测
 *   - 连接状态管理
 */
public class TcpConnection {

    public static final String TAG = "TcpConnection";

    // ==================== 连接参数 ====================
    public static final int CONNECT_TIMEOUT_MS = 5000;

    /**
     * Socket 默认 SO_TIMEOUT（connect/read）。
     *
     * 实际值优先从 TcpConfig 读取，
     * 此处仅作为兜底默认值，防止配置缺失时出现 0 超时。
     */
    public static final long DEFAULT_SO_TIMEOUT_MS = 5000;

    /** 心跳间隔 */
    public static final long HEARTBEAT_INTERVAL_MS = 30000;

    // ==================== 空闲超时配置 ====================

    /** 短时间无收发触发 heartbeat 探测 */
    public static final long IDLE_TIMEOUT_MS = 30000;

    /** 空闲过久触发断开释放 socket */
    public static final long MAX_IDLE_MS = 30000 * 10;

    // ==================== 连接状态 ====================
    public final String host;
    public final int port;

    public Socket socket;
    public OutputStream outputStream;
    public InputStream inputStream;

    /**
     * Volatile because readFrame, writeFrame and the status checks read it without holding the
     * instance monitor.
     */
    public volatile boolean connected;
    /**
     * Updated after each completed frame read or write. A read that times out leaves it unchanged.
     */
    public volatile long lastActivityMillis;

    /** 解决多线程下写入TCP时产生的冲突 */
    public final Object writeLock = new Object();
    /** 防止并发读导致的流错位 */
    public final Object readLock = new Object();

    // ==================== 构造 ====================

    public TcpConnection(String url) {
        if (!TextUtils.isEmpty(url)) {
            // For example, "host:9000" gives host "host" and port 9000. With no colon, host is
            // empty and port is 443. A non-numeric port makes parseInt throw
            // NumberFormatException.
            String[] parts = url.split(":");
            if (parts.length > 1) {
                this.host = parts[0];
                this.port = Integer.parseInt(parts[1]);
            } else {
                this.host = "";
                this.port = 443;
            }
        } else {
            this.host = "";
            this.port = 443;
        }
    }

    // ================= 获取Host =================
    public String getHost() {
        return host;
    }

    // ==================== 连接管理 ====================

    /**
     * 建立 TCP 长连接
     *
     * @throws IOException 连接失败
     */
    public synchronized void connect() throws IOException {
        // Calling connect while already connected does nothing.
        if (connected) return;

        try {
            socket = new Socket();
            // 打开 TCP keepalive，由系统层面探测连接活性
            socket.setKeepAlive(true);
            // 关闭 Nagle 算法
            socket.setTcpNoDelay(true);
            // 读取超时从配置获取
            int soTimeoutMs = (int) resolveSoTimeout();
            // The value is cast from long to int. A blocking read waits this long before throwing
            // SocketTimeoutException.
            socket.setSoTimeout(soTimeoutMs);
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT_MS);

            outputStream = socket.getOutputStream();
            inputStream = socket.getInputStream();

            // The flag is set only after both streams exist, so a reader or writer that sees it
            // true also finds non-null streams.
            connected = true;
            lastActivityMillis = System.currentTimeMillis();

            Logger.logInfo(TAG, "connect: connected to " + host + ":" + port + " (connectTimeout=" + CONNECT_TIMEOUT_MS + "ms, soTimeout=" + soTimeoutMs + "ms)");
        } catch (IOException e) {
            // Releases the partly opened socket and resets state before rethrowing to the caller.
            close();
            throw e;
        }
    }

    /**
     * 断开连接
     */
    public synchronized void close() {
        // Cleared first, so concurrent frame calls fail their "Not connected" check. A call
        // already running on its captured stream gets an IOException from the closed socket.
        connected = false;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }

        socket = null;
        outputStream = null;
        inputStream = null;

        Logger.logInfo(TAG, "close: connection closed");
    }

    /**
     * 关闭后重新连接
     *
     * @throws IOException 连接失败
     */
    public synchronized void reconnect() throws IOException {
        // Synchronized on the same monitor as connect and close, so the two steps are not
        // interleaved with another connect or close.
        close();
        connect();
    }

    // ==================== 帧收发 ====================

    /**
     * 发送一帧数据
     *
     * @param frame 帧对象
     * @throws IOException 写入失败
     */
    public void writeFrame(Frame frame) throws IOException {
        synchronized (writeLock) {
            // The stream is captured in a local variable so that close nulling the field partway
            // through cannot cause a NullPointerException.
            OutputStream out = outputStream;
            if (!connected || out == null) {
                throw new IOException("Not connected");
            }
            // The logical body length is taken before writing, and the wire length is read after
            // FrameIo.write. For example, an original length of 1000 and a wire length of 250 logs
            // ratio=25%, using integer division.
            int origLen = frame.getBody() != null ? frame.getBody().length : 0;
            FrameIo.write(out, frame);
            lastActivityMillis = System.currentTimeMillis();

            // 压缩状态日志（线路类型 3 为 gzip）
            byte wireType = frame.getWireType();
            int wireLen = frame.getWireBodyLength();
            boolean isGzip = (wireType == 3);
            Logger.logInfo(TAG, "[v4210] writeFrame: logicalType=" + frame.getLogicalType()
                    + ", wireType=" + wireType + (isGzip ? " (gzip)" : "")
                    + ", origBodyLen=" + origLen + ", wireBodyLen=" + wireLen
                    + (isGzip ? " (ratio=" + (origLen > 0 ? wireLen * 100 / origLen : 0) + "%)" : ""));
        }
    }

    /**
     * 阻塞读取一帧数据
     *
     * @return Frame 对象
     * @throws IOException 读取失败
     */
    public Frame readFrame() throws IOException {
        synchronized (readLock) {
            InputStream in = inputStream;
            if (!connected || in == null) {
                throw new IOException("Not connected");
            }
            // Blocks until a full frame arrives or the SO_TIMEOUT expires.
            Frame frame = FrameIo.read(in);
            lastActivityMillis = System.currentTimeMillis();

            // 解压状态日志（线路类型 3 为 gzip）
            byte wireType = frame.getWireType();
            int wireLen = frame.getWireBodyLength();
            int bodyLen = frame.getBody() != null ? frame.getBody().length : 0;
            boolean isGzip = (wireType == 3);
            Logger.logInfo(TAG, "[v4210] readFrame: logicalType=" + frame.getLogicalType()
                    + ", wireType=" + wireType + (isGzip ? " (gzip)" : "")
                    + ", wireBodyLen=" + wireLen + ", decompressedLen=" + bodyLen
                    + (isGzip ? " (ratio=" + (bodyLen > 0 ? wireLen * 100 / bodyLen : 0) + "%)" : ""));

            return frame;
        }
    }

    /**
     * 发送心跳帧
     *
     * @throws IOException 写入失败
     */
    public void sendHeartbeat() throws IOException {
        // Because writeFrame updates lastActivityMillis, sending a heartbeat resets isHeartbeatDue
        // for another 30000 ms.
        writeFrame(Frame.heartbeat());
        Logger.logInfo(TAG, "sendHeartbeat: sent");
    }

    // ==================== 状态查询 ====================

    /**
     * 是否需要发送心跳（超过 30s 无收发活动）
     */
    public boolean isHeartbeatDue() {
        // Returns false while disconnected, whatever the elapsed time.
        return connected && (System.currentTimeMillis() - lastActivityMillis >= HEARTBEAT_INTERVAL_MS);
    }

    /**
     * 是否空闲时间超过阈值（超过 5 分钟无任何收发活动）
     */
    public boolean isIdleTooLong() {
        return connected && (System.currentTimeMillis() - lastActivityMillis >= MAX_IDLE_MS);
    }

    /**
     * Socket 底层连接是否仍然打开（不读流，直接查端点状态）
     */
    public boolean isSocketOpen() {
        // Reflects local socket state only. A peer that closed its end is not detected until a
        // read or write fails.
        return this.connected && this.socket != null && this.socket.isConnected() && !this.socket.isClosed();
    }


    /**
     * 获取最后活动时间戳
     */
    public long getLastActivityMillis() {
        return lastActivityMillis;
    }

    // ==================== SOTIMEOUT 读取 ====================

    /**
     * 读取当前 Socket SO_TIMEOUT（connect/read）。
     *
     * 配置缺失、非正数或读取异常时返回默认值。
     */
    public final long resolveSoTimeout() {
        try {
            // Any missing config, non-positive timeout or exception falls back to
            // DEFAULT_SO_TIMEOUT_MS.
            TcpConfig tcp = AppStrategyManager.getInstance(SdkManager.getInstance().getContext()).getTcpConfig();
            if (tcp != null && tcp.getTimeoutMs() > 0) {
                return tcp.getTimeoutMs();
            }
        } catch (Throwable ignored) {
        }
        return DEFAULT_SO_TIMEOUT_MS;
    }
}
