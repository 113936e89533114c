/*
 * Applies one adapter's init result to its MediationManager. run() first records the adapter's
 * init finish, then reports the outcome through reportInitResult and settles every queued init
 * with succeedPendingInits or failPendingInits. runTagged takes the failure path, using its tag as
 * the report message.
 */
package com.velvatra.core.load;

import com.velvatra.core.api.InitializationStatus;
import com.velvatra.core.thread.TaggedRunnable;
import com.velvatra.core.util.AdUtils;
import com.velvatra.core.util.LogUtils;

public class InitResultTask extends TaggedRunnable {
    private final AdapterInitListener listener;
    private final InitializationStatus status;
    private final String message;

    public InitResultTask(AdapterInitListener listener, InitializationStatus status, String message) {
        this.listener = listener;
        this.status = status;
        this.message = message;
    }

    @Override
    public void runTagged(String tag) {
        this.listener.manager.reportInitResult(false, this.listener.info, tag, this.listener.trackingInfo);
        this.listener.manager.failPendingInits("unexpected runnable error: " + tag);
    }

    @Override
    public void run() {
        try {
            AdUtils.onAdapterInitFinish(this.listener.adapter, this.listener.trackingInfo);
            // Any status other than these two only records the finish, leaving queued inits
            // waiting for a later result.
            if (status == InitializationStatus.INITIALIZED_SUCCESS) {
                this.listener.manager.reportInitResult(true, this.listener.info, "", this.listener.trackingInfo);
                this.listener.manager.succeedPendingInits();
            } else if (status == InitializationStatus.INITIALIZED_FAILURE) {
                String message = this.message;
                // A null message is replaced so the report and each failed callback receive
                // readable text.
                if (message == null) {
                    message = "adapter init failed, unknown error msg";
                }
                this.listener.manager.reportInitResult(false, this.listener.info, message, this.listener.trackingInfo);
                this.listener.manager.failPendingInits(message);
            }
        } catch (Throwable e) {
            // A throw from the finish notice, the report or a callback ends up here; since success
            // and failure latch separately, a failure can still be tracked after a success was
            // reported.
            this.listener.manager.reportInitResult(false, this.listener.info, e.getMessage(), this.listener.trackingInfo);
            LogUtils.logModuleDetail("mediation_manager", "unexpected error: " + e);
            this.listener.manager.failPendingInits("unexpected error: " + e.getMessage());
        }
    }
}
