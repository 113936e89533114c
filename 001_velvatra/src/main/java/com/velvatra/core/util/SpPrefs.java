/*
 * Every helper opens the file through prefs, which returns null for a null context. Getters then
 * fall back to defValue, and putters skip the write. Each put opens its own editor for one key and
 * commits it with apply().
 */
package com.velvatra.core.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads and writes single values in a named private SharedPreferences file. Writes are applied
 * asynchronously. A null context reads as the default value and writes nothing.
 */
public class SpPrefs {

    /**
     * The file name selects the store, and MODE_PRIVATE keeps the file private to this app.
     */
    private static SharedPreferences prefs(Context context, String spName) {
        if (context == null) {
            return null;
        }
        return context.getSharedPreferences(spName, Context.MODE_PRIVATE);
    }

    public static String getString(Context context, String spName, String key, String defValue) {
        SharedPreferences sp = prefs(context, spName);
        return sp == null ? defValue : sp.getString(key, defValue);
    }

    public static void putString(Context context, String spName, String key, String value) {
        SharedPreferences sp = prefs(context, spName);
        if (sp != null) {
            sp.edit().putString(key, value).apply();
        }
    }

    /**
     * If the key holds a value of another type, SharedPreferences throws ClassCastException, and
     * this method lets it through.
     */
    public static long getLong(Context context, String spName, String key, long defValue) {
        SharedPreferences sp = prefs(context, spName);
        return sp == null ? defValue : sp.getLong(key, defValue);
    }

    public static void putLong(Context context, String spName, String key, long value) {
        SharedPreferences sp = prefs(context, spName);
        if (sp != null) {
            sp.edit().putLong(key, value).apply();
        }
    }
}
