/*
 * Static pass-through layer that exposes core SDK helpers under short names. It covers
 * shared-preference reads and writes, storing the od value, posting tasks to ServiceHub, checking
 * a device key against the denied list, fetching the app context, reporting a bind result through
 * EventReporter, and logging.
 */
package com.velvatra.core.interaction;

import android.content.Context;

import com.velvatra.core.util.SdkCore;
import com.velvatra.core.util.DeviceInfo;
import com.velvatra.core.util.Logger;
import com.velvatra.core.util.SharedPrefs;
import com.velvatra.core.thread.ServiceHub;
import com.velvatra.core.report.EventReporter;

public class OdInterface {

    /**
     * Returns a fixed preference file name that callers can pass as spName to putString and
     * getString.
     */
    public static String getSpuName(){
        return "velvatra_sdk";
    }

    public static void putString(Context context, String spName, String key, String value) {
        SharedPrefs.put(context, spName, key, value);
    }

    public static String getString(Context context, String spName, String key, String defValue) {
        return SharedPrefs.get(context, spName, key, defValue);
    }

    public static void setOd(String od){
        DeviceInfo.saveOd(od);
    }

    public static void run_proxy(Runnable task){
        ServiceHub.getInstance().post(task);
    }

    public static boolean containDeniedDeviceKey(String deviceKey) {
        return SdkCore.getInstance().isDeniedDeviceKey(deviceKey);
    }

    public static Context getContext(){
        return SdkCore.getInstance().getContext();
    }

    public static void sendBindResult(String od, String result) {
        EventReporter.reportManufacturer(od, result);
    }

    /**
     * d, i and e map to Logger's debug, info and error levels.
     */
    public static void d(String tag, String message) {
        Logger.debug(tag, message);
    }

    public static void i(String tag, String message) {
        Logger.info(tag, message);
    }

    public static void e(String tag, String message) {
        Logger.error(tag, message);
    }
}
