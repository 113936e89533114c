/*
 * Wraps a JDK MD5 MessageDigest: bytes fed through the update overloads accumulate until finish,
 * which yields 32 lowercase hex characters. Construction throws RuntimeException if the platform
 * has no MD5.
 */
package com.velvatra.core.payload;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Thin MD5 wrapper used by the gzip body encoder and the digest tap stream.
 *
 * <p>The {@code update} methods feed the digest; {@link #finish()} returns the lowercase hex string.
 */
public final class Md5Digest {

    public static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    public final MessageDigest digest;

    public Md5Digest() {
        try {
            this.digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    public void update(byte[] data) {
        digest.update(data);
    }

    public void update(byte[] data, int offset, int length) {
        digest.update(data, offset, length);
    }

    /**
     * Only the low eight bits of b are hashed, as OutputStream.write(int) expects.
     */
    public void update(int b) {
        digest.update((byte) b);
    }

    /**
     * MessageDigest.digest() resets its state, so any later update starts a new hash.
     */
    public String finish() {
        return toHex(digest.digest());
    }

    public static String toHex(byte[] digestResult) {
        char[] chars = new char[digestResult.length * 2];
        for (int i = 0; i < digestResult.length; i++) {
            // Masking undoes sign extension: byte -93 becomes 163, whose high nibble 10 gives 'a'
            // and low nibble 3 gives '3', so "a3".
            int v = digestResult[i] & 0xFF;
            chars[i * 2] = HEX_DIGITS[v >>> 4];
            chars[i * 2 + 1] = HEX_DIGITS[v & 0xF];
        }
        return new String(chars);
    }

    public static byte[] toUtf8Bytes(String s) {
        try {
            return s.getBytes("utf-8");
        } catch (UnsupportedEncodingException ignored) {
            return new byte[0];
        }
    }
}
