/*
 * Sends an error message, with its throwable's text appended, to Logger under a tag.
 */
package com.velvatra.core.util;

import com.velvatra.core.util.Logger;

public final class ErrorLogger {
    public static void logError(String message, Throwable throwable, String tag) {
        // The throwable's text follows the message directly, with no separator.
        Logger.error(tag, new StringBuilder(message).append(throwable).toString());
    }
}
