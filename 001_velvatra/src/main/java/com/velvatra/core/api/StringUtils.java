package com.velvatra.core.api;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.List;

/**
 * Utility class for String checks.
 */
public class StringUtils {

    /**
     * Validates string.
     *
     * @param expr to validate
     * @return true if the String expression is defined (not null and not empty), false otherwise
     */
    public static boolean isValidString(final String expr) {
        // Only null and zero-length strings fail, so a whitespace-only string counts as valid.
        return !TextUtils.isEmpty(expr);
    }

    /**
     * Determine if the string starts with a prefix in the list.
     *
     * @param expr     string
     * @param prefixes prefix list
     * @return true - if string expression starts with any prefix, false - otherwise
     */
    public static boolean startsWithAtLeastOnePrefix(final String expr, final List<String> prefixes) {
        // Case-sensitive, stops at the first match, and returns false for an empty list. A null
        // expr throws once the list has an entry.
        Iterator<String> iterator = prefixes.iterator();
        while (iterator.hasNext()) {
            if (expr.startsWith(iterator.next())) {
                return true;
            }
        }
        return false;
    }

}
