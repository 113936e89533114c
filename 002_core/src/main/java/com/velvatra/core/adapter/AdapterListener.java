package com.velvatra.core.adapter;

import com.velvatra.core.api.MCAdapterError;
import com.velvatra.core.api.MCMediationAdapter;
import com.velvatra.core.util.AdItem;

/**
 * Callbacks through which an adapter reports readiness, events, errors and closing.
 */
public interface AdapterListener {

    void onAdapterReady(MCMediationAdapter adapter);

    void onAdapterEvent(AdItem item);

    void onAdapterError(MCAdapterError error);

    void onAdapterClosed();

}
