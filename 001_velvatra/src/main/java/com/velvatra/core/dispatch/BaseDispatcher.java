package com.velvatra.core.dispatch;

import android.content.Context;

import com.velvatra.core.load.SdkManager;
import com.velvatra.core.strategy.RemoteConfig;

/**
 * The abstract dispatcher class which stores the sdk tracking events
 * and triggers their upload.
 */
public abstract class BaseDispatcher<T> {
    /**
     * Captured once when the dispatcher is constructed, so a context set on SdkManager later is
     * not picked up here.
     */
    public Context context = SdkManager.getInstance().getContext();

    public RemoteConfig callback;

    /**
     * Filter, save and, if required, send an event record
     */
    public abstract void dispatch(T eventRecord);

    /**
     * Upload the stored events.
     */
    public abstract void flush();

    /**
     * Whether the service is disabled
     */
    public abstract boolean isDisabled();

    /**
     * Whether the eventRecord need to be sent to server immediately
     */
    public abstract boolean needSendImmediately(T eventRecord);

    /**
     * Whether the eventRecord's sending need to be filter
     */
    public abstract boolean isFilterNoSend(T eventRecord);

    /**
     * Save the request to database
     */
    public abstract void saveRequest(T eventRecord);

    /**
     * Returns per-instance state to its initial values so the next event batch starts with no
     * send-immediately flag.
     */
    public abstract void reset();

}
