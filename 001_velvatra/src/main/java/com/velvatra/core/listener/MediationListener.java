/*
 * Reports the progress of a mediation load: an adapter or cached item loading, an adapter failing
 * with an MCAdapterError, and the load finishing.
 */
package com.velvatra.core.listener;

import com.velvatra.core.api.MCAdapterError;
import com.velvatra.core.api.MCMediationAdapter;
import com.velvatra.core.load.CacheInfo;

public interface MediationListener {

    void onAdapterLoaded(MCMediationAdapter mediationAdapter);

    void onItemLoaded(CacheInfo info);

    void onAdapterFailed(MCAdapterError error);

    void onFinished();
}
