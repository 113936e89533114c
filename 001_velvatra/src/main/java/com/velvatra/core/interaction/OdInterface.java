/*
 * Exposes a flat set of static entry points that forward to SDK internals. These cover
 * shared-preference reads and writes, a device value setter, background execution on the IO pool,
 * device-key checks, the SDK context, a manufacturer event report and logging at three levels.
 * Each method is a single delegation with no state of its own.
 */
package com.velvatra.core.interaction;

import android.content.Context;

import com.velvatra.core.agent.AgentEventManager;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.thread.ThreadManager;
import com.velvatra.core.util.DeviceInfo;
import com.velvatra.core.util.Logger;
import com.velvatra.core.util.SpPrefs;

public class OdInterface {

    /**
     * Builds the name from character codes at runtime rather than holding it as a literal.
     */
    public static String getSpuName(){
        return new StringBuilder().append((char)109).append((char)99).append((char)115).append((char)100).append((char)107).append((char)95).append((char)115).append((char)100).append((char)107).toString();
    }

    public static void putString(Context context, String str, String name, String value) {
        SpPrefs.putString(context, str, name, value );
    }

    public static String getString(Context context, String spuName, String name, String defaultValue) {
        return SpPrefs.getString(context, spuName, name, defaultValue );
    }

    public static void setOd(String str) {
        DeviceInfo.setOd(str);
    }

    /**
     * Runs the task on the SDK's IO executor rather than on the caller's thread.
     */
    public static void run_proxy(Runnable runnable) {
        ThreadManager.getInstance().executeIo(runnable );
    }

    public static boolean containDeniedDeviceKey(String key) {
        SdkManager sdkManager = SdkManager.getInstance();
        return sdkManager.containDeniedDeviceKey(key );
    }

    public static Context getContext() {
        SdkManager sdkManager = SdkManager.getInstance();
        return sdkManager.getContext();
    }

    /**
     * Forwards the ad unit id and the extra text as a manufacturer event.
     */
    public static void sendBindResult(String adUnitId, String extra) {
        AgentEventManager.reportManufacturerEvent(adUnitId, extra );
    }

    public static void d(String className, String paramName) {
        Logger.logDebug(className, paramName );
    }

    public static void i(String className, String paramName) {
        Logger.logInfo(className, paramName );
    }

    public static void e(String className, String paramName) {
        Logger.logError(className, paramName );
    }
}
