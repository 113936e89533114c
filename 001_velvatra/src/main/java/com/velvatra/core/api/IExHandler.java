/*
 * Methods that read device data or start the plugin take the caller's Context. startRefreshes
 * takes a long interval, and the Pl state listener takes a DoneCallback.
 */
package com.velvatra.core.api;

import android.content.Context;

import com.velvatra.core.callback.DoneCallback;

/**
 * Extension handler: ids, plugin start and refreshes.
 */
public interface IExHandler {

    void initDeviceInfo(Context context);

    String getUniqueId(Context context);

    String getAid(Context context);

    void startPlugin(Context context);

    void startRefreshes(long interval);

    void addPlLoadStateListener(DoneCallback doneCallback);

    boolean isContainsPlStr(String tag);

    String getCustomData();
}
