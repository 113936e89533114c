/*
 * Receives one adapter's initialization result and turns it into an InitResultTask bound to the
 * manager, mediation info, tracking info and adapter held here. A result delivered on the main
 * thread is handed to SdkManager.runAsync; on any other thread the task runs at once on the
 * caller.
 */
package com.velvatra.core.load;

import android.os.Looper;

import com.velvatra.core.api.InitializationStatus;
import com.velvatra.core.api.MCAdapterInitListener;
import com.velvatra.core.api.MCMediationAdapter;
import com.velvatra.core.api.MCMediationInfo;
import com.velvatra.core.tracking.AdTrackingInfo;

public class AdapterInitListener implements MCAdapterInitListener {
    public final MediationManager manager;
    public final MCMediationInfo info;
    public final AdTrackingInfo trackingInfo;
    public final MCMediationAdapter adapter;

    public AdapterInitListener(MediationManager manager, MCMediationInfo info, AdTrackingInfo trackingInfo, MCMediationAdapter adapter) {
        this.manager = manager;
        this.info = info;
        this.trackingInfo = trackingInfo;
        this.adapter = adapter;
    }

    @Override
    public void onCompletion(InitializationStatus status, String message) {
        InitResultTask task = new InitResultTask(this, status, message);
        // Off the main thread the result is handled right away
        if (Looper.getMainLooper() == Looper.myLooper()) {
            // Deferring keeps the reporting and every pending-init callback off the main thread.
            SdkManager.getInstance().runAsync(task);
        } else {
            task.run();
        }
    }
}
