package com.velvatra.core.util;

import com.velvatra.core.strategy.RemoteConfig;

import java.util.Map;

public class AdapterTasks {

    /**
     * Run when a strategy is applied: logs, for each adapter the strategy names (mediation id ->
     * adapter class), whether that class is present in the app. Nothing is sent.
     */
    public static class AdapterFieldReporter implements Runnable {
        public final RemoteConfig strategyConfig;

        public AdapterFieldReporter(RemoteConfig strategyConfig) {
            this.strategyConfig = strategyConfig;
        }

        @Override
        public void run() {
            if (strategyConfig == null) {
                return;
            }
            Map<String, String> adapters = strategyConfig.getCustomFtKeys();
            if (adapters == null) {
                return;
            }
            for (Map.Entry<String, String> entry : adapters.entrySet()) {
                boolean present;
                try {
                    Class.forName(entry.getValue());
                    present = true;
                } catch (Throwable t) {
                    present = false;
                }
                LogUtils.logIfEnabled("velvatra", "adapter, mediation id: " + entry.getKey()
                        + ", class: " + entry.getValue() + (present ? ", present" : ", missing"));
            }
        }
    }
}
