package com.velvatra.core.api;

import java.util.ArrayList;
import java.util.List;

/**
 * Utility class for collections.
 */
public class CollectionUtils {

    /**
     * Splits a comma-separated string into its trimmed, non-empty parts. Null gives an empty list.
     */
    public static List<String> explode(final String str) {
        List<String> list = new ArrayList<>();
        if (str == null) {
            return list;
        }
        for (String part : str.split(",")) {
            String item = part.trim();
            if (!item.isEmpty()) {
                list.add(item);
            }
        }
        return list;
    }
}
