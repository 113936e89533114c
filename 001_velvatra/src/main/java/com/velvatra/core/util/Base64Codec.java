package com.velvatra.core.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

/**
 * Standard Base64 (RFC 4648 alphabet, padded, no line breaks) over UTF-8 text. A null input
 * gives "", as does text that does not decode.
 */
public class Base64Codec {

    public static String encodeBase64String(String str) {
        if (str == null) {
            return "";
        }
        return Base64.encodeToString(str.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
    }

    public static String decodeBase64String(String str) {
        if (str == null) {
            return "";
        }
        try {
            return new String(Base64.decode(str, Base64.NO_WRAP), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }
}
