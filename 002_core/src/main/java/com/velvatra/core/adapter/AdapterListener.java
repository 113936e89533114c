/*
 * Callback set for an adapter's lifecycle: ready with its adapter, cache item events, errors, and
 * close.
 */
package com.velvatra.core.adapter;

import com.velvatra.core.api.MCAdapterError;
import com.velvatra.core.api.MCMediationAdapter;
import com.velvatra.core.load.CacheInfo;

public interface AdapterListener {

    void onAdapterReady(MCMediationAdapter adapter);

    void onAdapterEvent(CacheInfo item);

    void onAdapterError(MCAdapterError error);

    void onAdapterClosed();

}
