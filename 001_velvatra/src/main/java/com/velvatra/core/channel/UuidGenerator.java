package com.velvatra.core.channel;

import java.security.SecureRandom;

/**
 * UuidGenerator — UUID 生成工具类。
 *
 * <p>使用本地算法生成 UUID v7 格式（时间有序）。
 * 每个请求生成唯一 traceid。
 *
 * <p>算法：
 * - 前 48 位：毫秒级 Unix 时间戳（大端序）
 * - 后 80 位：随机字节（SecureRandom）
 * - Version 位固定 0111xxxx（第 6 字节高 4 位 = 0x7）
 * - Variant 位固定 10xxxxxx（第 8 字节高 2 位 = 0x2）
 *
 * <p>例：01923abc-4f5c-7def-8b2c-f3a4b5c6d7e8
 */
public class UuidGenerator {

    // 共享 SecureRandom（避免每次构造）
    public static final SecureRandom RANDOM = new SecureRandom();

    /**
     * 生成本地 UUID v7 字符串（时间有序）。
     * @return 标准 UUID 格式字符串（带 `-` 分隔符，36 字符）
     */
    public static String generateUuid() {
        long now = System.currentTimeMillis();
        byte[] bytes = new byte[16];

        // 前 6 字节：48 位 Unix 时间戳（大端序）
        bytes[0] = (byte) (now >>> 40);
        bytes[1] = (byte) (now >>> 32);
        bytes[2] = (byte) (now >>> 24);
        bytes[3] = (byte) (now >>> 16);
        bytes[4] = (byte) (now >>> 8);
        bytes[5] = (byte) now;

        // 后 10 字节：随机
        byte[] rand = new byte[10];
        RANDOM.nextBytes(rand);
        System.arraycopy(rand, 0, bytes, 6, 10);

        // 设置 version 和 variant
        // 第 6 字节高 4 位：版本号（0x7 = UUID v7）
        bytes[6] = (byte) ((bytes[6] & 0x0F) | 0x70);
        // 第 8 字节高 2 位：变体位（0x2 = RFC 4122）
        bytes[8] = (byte) ((bytes[8] & 0x3F) | 0x80);

        // 做 UUID 字符串格式化（标准 8-4-4-4-12 格式）
        return formatUuid(bytes);
    }

    /**
     * 16 字节格式化为 UUID 字符串（8-4-4-4-12 + `-` 分隔符）。
     */
    public static String formatUuid(byte[] bytes) {
        StringBuilder sb = new StringBuilder(36);
        for (int i = 0; i < 16; i++) {
            // 在特定位置插入 `-`：4, 6, 8, 10（字节索引）
            if (i == 4 || i == 6 || i == 8 || i == 10) {
                sb.append('-');
            }
            // 每字节转成 2 个十六进制字符
            int high = (bytes[i] >>> 4) & 0x0F;
            int low = bytes[i] & 0x0F;
            sb.append(toHexDigit(high));
            sb.append(toHexDigit(low));
        }
        return sb.toString();
    }

    /**
     * 转换 4 位半字节为十六进制字符
     */
    public static char toHexDigit(int digit) {
        // For example, 11 becomes 'b'.
        return (char) (digit < 10 ? ('0' + digit) : ('a' + (digit - 10)));
    }
}
