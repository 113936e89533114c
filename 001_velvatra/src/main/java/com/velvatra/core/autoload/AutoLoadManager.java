/*
 * Keeps one auto-load strategy per placement id in a concurrent map and routes placement-level
 * queries and events to it. Callers create a strategy with createStrategy, feed it readiness and
 * reset events through notifyReady and resetAutoLoad, and ask isLoadAllowed before loading.
 * removeStrategy releases the strategy's timers before dropping it. When no strategy exists for an
 * id, the queries fall back to permissive defaults. isMediationAllowed is separate and checks a
 * network type against the remote filter list.
 */
package com.velvatra.core.autoload;

import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.load.PlacementAdController;
import com.velvatra.core.load.SdkManager;
import com.velvatra.core.strategy.RemoteConfig;
import com.velvatra.core.util.Logger;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class AutoLoadManager {
    
    /**
     * Volatile so the double-checked lazy initialisation in getInstance publishes a fully built
     * manager to other threads.
     */
    private static volatile AutoLoadManager instance;

    private ConcurrentHashMap<String, AutoLoadStrategy> strategies;

    public static AutoLoadManager getInstance() {
        if (instance == null) {
            synchronized (AutoLoadManager.class) {
                if (instance == null) {
                    instance = new AutoLoadManager();
                }
            }
        }
        return instance;
    }

    public AutoLoadManager() {
        strategies = new ConcurrentHashMap<>();
    }

    /**
     * Synchronized so two concurrent callers for the same id cannot both miss and create two
     * strategies. A second call for an existing id returns the first strategy and ignores the new
     * controller and format.
     */
    public synchronized AutoLoadStrategy createStrategy(String placementId, PlacementAdController adLoader, MCAdFormat adFormat) {
        AutoLoadStrategy strategy = strategies.get(placementId);
        if (strategy == null) {
            strategy = new AutoLoadStrategy(placementId, adLoader, adFormat);
            strategies.put(placementId, strategy);
        }
        return strategy;
    }

    public AutoLoadStrategy getStrategy(String placementId) {
        return strategies.get(placementId);
    }

    public void notifyReady(String placementId, boolean ready) {
        AutoLoadStrategy strategy = strategies.get(placementId);
        if (strategy != null) {
            strategy.onIsReady(ready);
        }
    }

    /**
     * forceCheck skips the strategy entirely, and an unknown placement is allowed too. Only a
     * known strategy that has auto-load on and an outstanding triggered request can refuse.
     */
    public boolean isLoadAllowed(String placementId, boolean forceCheck) {
        if (forceCheck) return true;
        AutoLoadStrategy strategy = strategies.get(placementId);
        if (strategy != null) {
            return strategy.isLoadIdle();
        }
        return true;
    }

    /**
     * Only ad type 0 clears the strategy's load state; every other type returns without touching
     * it.
     */
    public void resetAutoLoad(String placementId, int adType) {
        if (adType != 0) {
            return;
        }
        AutoLoadStrategy strategy = strategies.get(placementId);
        if (strategy != null) {
            strategy.resetLoadState();
        }
    }

    /**
     * Returns false only when networkType appears in the remote filter list. A missing config, a
     * null or empty list, or any throw allows it, including unboxing a null list element. Example:
     * with the list [2, 5], type 5 is rejected and type 3 is allowed.
     */
    public boolean isMediationAllowed(int networkType) {
        try {
            RemoteConfig config = SdkManager.getInstance().getRemoteConfig();
            if (config == null) return true;
            
            List<Integer> filterModes = config.getSsFilterModes();
            Logger.logInfo("AutoLoad", "[v4210-ssfilter] canShowStartLoad: mediationId=" + networkType + ", ssFilter=" + filterModes + ", strategyHash=" + System.identityHashCode(config) + ", isLocal=" + config.isEnabled());
            if ((filterModes == null)) {
                return true;
            } else if (filterModes.size() == 0) {
                return true;
            } else {
                for (int i = 0; i < filterModes.size(); i++) {
                    if (networkType == filterModes.get(i)) {
                        return false;
                    }
                }
                return true;
            }
        } catch (Throwable th) {
            return true;
        }
    }

    /**
     * When no strategy exists, this returns 0 and getLoadType returns 1.
     */
    public long getLoadCrossTime(String placementId) {
        AutoLoadStrategy strategy = strategies.get(placementId);
        if (strategy != null) {
            return strategy.getLoadCrossTime();
        }
        return 0L;
    }

    public int getLoadType(String placementId) {
        AutoLoadStrategy strategy = strategies.get(placementId);
        if (strategy != null) {
            return strategy.getLoadType();
        }
        return 1;
    }

    /**
     * Releases first so the retry timer and the scheduled poll for this id are cancelled before
     * the strategy leaves the map.
     */
    public void removeStrategy(String placementId) {
        AutoLoadStrategy strategy = strategies.get(placementId);
        if (strategy != null) {
            strategy.release();
            strategies.remove(placementId);
        }
    }

}
