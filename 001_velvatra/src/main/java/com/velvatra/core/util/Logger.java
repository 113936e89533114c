/*
 * Sends each message to android.util.Log through String.valueOf, so a null message is logged as
 * the text "null". The short aliases all lead to logDebug, logError or logErrorWithThrowable, and
 * the *Format forms build their text with the private format helper first.
 */
package com.velvatra.core.util;

import android.util.Log;

/**
 * The SDK's one logger over android.util.Log. The log/info/debug/d forms write at debug level,
 * logInfo at info, warn/logWarn at warn and error/e/logError at error; the *Format forms take
 * String.format arguments.
 */
public class Logger {

    public static void logInfo(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void logDebug(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void logWarn(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static void logErrorWithThrowable(String tag, String msg, Throwable t) {
        Log.e(tag, String.valueOf(msg), t);
    }

    public static void logInfoFormat(String tag, String format, Object... args) {
        logInfo(tag, format(format, args));
    }

    public static void logDebugFormat(String tag, String format, Object... args) {
        logDebug(tag, format(format, args));
    }

    public static void logErrorFormat(String tag, String format, Object... args) {
        logError(tag, format(format, args));
    }

    public static void log(String tag, String msg) {
        logDebug(tag, msg);
    }

    public static void info(String tag, String msg) {
        logDebug(tag, msg);
    }

    public static void debug(String tag, String msg) {
        logDebug(tag, msg);
    }

    public static void d(String tag, String msg) {
        logDebug(tag, msg);
    }

    /**
     * Unlike logWarn, this form passes the throwable, so Log also prints its stack trace.
     */
    public static void warn(String tag, String msg, Throwable t) {
        Log.w(tag, String.valueOf(msg), t);
    }

    public static void error(String tag, String msg) {
        logError(tag, msg);
    }

    public static void error(String tag, String msg, Throwable t) {
        logErrorWithThrowable(tag, msg, t);
    }

    public static void e(String tag, String msg, Throwable t) {
        logErrorWithThrowable(tag, msg, t);
    }

    /**
     * If String.format throws, the raw format string is logged instead, so a bad format never
     * stops the log call. For example, format "%d items" with argument "x" logs "%d items". A null
     * format returns null, which logInfo then prints as "null".
     */
    private static String format(String format, Object... args) {
        try {
            return String.format(format, args);
        } catch (Throwable t) {
            return format;
        }
    }
}
