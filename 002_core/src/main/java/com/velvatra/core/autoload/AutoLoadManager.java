/*
 * Keeps one auto-load controller per placement id for the whole process and routes calls to it by
 * id. A controller is created on the first getOrCreate for its id, which also starts its polling.
 * It leaves only through removePlacement, which releases it first. Lookups for an unknown id
 * return neutral defaults: ready true, cross time 0 and load type 1.
 */
package com.velvatra.core.autoload;

import com.velvatra.core.api.MCAdFormat;
import com.velvatra.core.util.AdLoader;
import com.velvatra.core.util.SdkCore;
import com.velvatra.core.config.AbConfig;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AutoLoadManager {

    /**
     * Double-checked locking; volatile makes the fully built instance visible to threads that skip
     * the lock.
     */
    public static volatile AutoLoadManager instance;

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

    public ConcurrentHashMap<String, AutoLoadController> placements = new ConcurrentHashMap<>();

    /**
     * 检查指定 loadType 是否可用：位于 AB 配置的禁用列表中时返回 false
     */
    public boolean isTypeEnabled(int loadType) {
        // Any throwable while reading the config is swallowed and the type counted as enabled, so
        // a config error never disables a load type.
        try {
            AbConfig config = SdkCore.getInstance().getAbConfig();
            if (config == null) return true; // 无 AB 配置，默认可用

            // 检查该 loadType 是否在禁用列表中
            List<Integer> disabledList = config.getDisabledLoadTypes();
            if (disabledList == null || disabledList.size() == 0) return true;

            for (int i = 0; i < disabledList.size(); i++) {
                // The list element is unboxed, so values are compared.
                if (loadType == disabledList.get(i)) {
                    return false;
                }
            }
        } catch (Throwable t) {
            // 安全降级
        }
        return true;
    }

    /**
     * Synchronized so that concurrent first calls create only one controller and one poll job.
     * Later calls return the existing controller and ignore the loader and format they pass.
     */
    public synchronized AutoLoadController getOrCreate(String placementId, AdLoader loader, MCAdFormat format) {
        AutoLoadController controller = placements.get(placementId);

        if (controller == null) {
            AutoLoadController c = new AutoLoadController(placementId, loader, format);
            placements.put(placementId, c);
            return c;
        }
        return controller;
    }

    public AutoLoadController get(String placementId) {
        return placements.get(placementId);
    }

    /**
     * A throwable from one controller is swallowed so that the remaining controllers still
     * refresh.
     */
    public void refreshAll() {
        for (Map.Entry<String, AutoLoadController> entry : placements.entrySet()) {
            try {
                AutoLoadController controller = entry.getValue();
                if (controller != null) controller.refreshConfig();
            } catch (Throwable t) {
                // 安全降级
            }
        }
    }

    /**
     * The value reaches requestLoad as its loading argument, so true suppresses the load and false
     * allows it.
     */
    public void setLoadAllowed(String placementId, boolean value) {
        AutoLoadController controller = placements.get(placementId);
        if (controller != null) controller.requestLoad(value);
    }

    public void removePlacement(String placementId) {
        AutoLoadController controller = placements.get(placementId);
        if (controller != null) {
            controller.release();
            placements.remove(placementId);
        }
    }

    /**
     * A true loading argument answers ready without any lookup.
     */
    public boolean isReady(String placementId, boolean loading) {
        if (loading) return true;
        AutoLoadController controller = placements.get(placementId);
        if (controller != null) return controller.isReady();

        return true;
    }

    /**
     * Only style type 0 resets the flags; every other value is ignored.
     */
    public void resetPlacement(String placementId, int styleType) {
        if (styleType != 0) return;
        AutoLoadController controller = placements.get(placementId);
        if (controller != null) controller.resetFlags();
    }

    public long getCrossTime(String placementId) {
        AutoLoadController controller = placements.get(placementId);
        return controller != null ? controller.getCrossTime() : 0;
    }

    public int getLoadType(String placementId) {
        AutoLoadController controller = placements.get(placementId);
        return controller != null ? controller.getLoadType() : 1;
    }
}
