/*
 * When the loader has an ad listener, run builds an AD_DISPLAY_FAILED SdkError. It then records a
 * "show_failed" main-thread event whose ShowFailedDispatch delivers that error.
 */
package com.velvatra.core.util;

import android.text.TextUtils;

import com.velvatra.core.api.MCAdInfo;
import com.velvatra.core.api.MCAdapterError;
import com.velvatra.core.load.SdkError;
import com.velvatra.core.metrics.EventManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Runnable that reports show failure.
 */
public class ShowFailedTask implements Runnable {

    public final MCAdInfo info;
    public final MCAdapterError adapterError;
    public final AdLoader loader;

    public ShowFailedTask(AdLoader loader, MCAdInfo info, MCAdapterError error) {
        this.loader = loader;
        this.info = info;
        this.adapterError = error;
    }

    @Override
    public void run() {
        if (null != loader.adListener) {
            // The map links the mediation placement id to the adapter error. It stays empty when
            // info is null or that id is empty, as with the null info sent by RemoveCacheShowTask.
            Map<String, MCAdapterError> mcAdapterErrorMap = new HashMap<>();
            String placementId = null;
            if (info != null) {
                placementId = info.getMediationPlacementId();
            }
            if (!TextUtils.isEmpty(placementId)) {
                mcAdapterErrorMap.put(placementId, adapterError);
            }
            // The outer code and message are always AD_DISPLAY_FAILED, so the specific
            // adapterError reaches the listener only through the map; e.g. AD_NOT_READY for id
            // "p1" becomes {"p1": AD_NOT_READY}.
            SdkError error = new SdkError(MCAdapterError.AD_DISPLAY_FAILED.getErrorCode(),
                    MCAdapterError.AD_DISPLAY_FAILED.getErrorMessage(), mcAdapterErrorMap);
            EventManager.getInstance().eventRecorder.recordMainThreadEvent("show_failed", new ShowFailedDispatch(this, error));
        }
    }
}
