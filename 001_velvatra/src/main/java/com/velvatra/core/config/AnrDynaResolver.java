/*
 * Gives callers one checked value per dynamic ANR setting. Each static getter asks
 * getStrategyConfig for the st block of the range matching dynaRange, tests the field against its
 * allowed values, and otherwise returns the caller's defaultValue. When dynamic mode is off, no
 * range matches, or the range has no st block, the getters return the default, and
 * getDisabledReqFirms returns null. Missing JSON keys arrive here as the
 * AnrStrategyConfig.fromJson defaults, so some settings override the caller even when their key is
 * absent.
 */
package com.velvatra.core.config;

/**
 * ANR参数解析器
 * dynaRange -> AnrRangeConfig.st
 * 动态策略未开启或无配置时返回默认值
 */
public class AnrDynaResolver {

    public static final String NAME = "d";

    // =========================================================================
    // getParallelReqNum: 配置值大于0时使用配置值
    // =========================================================================

    public static int getParallelReqNum(String dynaRange, int defaultValue) {
        AnrStrategyConfig cfg = getStrategyConfig(dynaRange);
        if (cfg != null) {
            int v = cfg.getParallelReqNum();
            // A missing key parses as 0, so it falls back to the caller's default, as does a
            // negative value.
            return v > 0 ? v : defaultValue;
        }
        return defaultValue;
    }

    // =========================================================================
    // getAutoloadSw: 配置值为2时返回2，否则默认值
    // =========================================================================
    public static int getAutoloadSw(String dynaRange, int defaultValue) {
        AnrStrategyConfig cfg = getStrategyConfig(dynaRange);
        if (cfg != null) {
            int v = cfg.getAutoloadSw();
            // Only 2 overrides, and fromJson defaults autoload_sw to 2, so an st block without the
            // key also gives 2 whatever defaultValue is.
            return v == 2 ? v : defaultValue;
        }
        return defaultValue;
    }

    // =========================================================================
    // getCsWriteMode: 仅支持1和2
    // =========================================================================
    public static int getCsWriteMode(String dynaRange, int defaultValue) {
        AnrStrategyConfig cfg = getStrategyConfig(dynaRange);
        if (cfg != null) {
            int v = cfg.getCsWriteMode();
            // Example: 3 or 0 gives defaultValue, while a missing key parses as 2 and gives 2.
            return (v == 1 || v == 2) ? v : defaultValue;
        }
        return defaultValue;
    }

    // =========================================================================
    // getCsWriteTimeout: 范围(0, 60000]
    // =========================================================================
    public static long getCsWriteTimeout(String dynaRange, long defaultValue) {
        AnrStrategyConfig cfg = getStrategyConfig(dynaRange);
        if (cfg != null) {
            long v = cfg.getCsWriteTimeout();
            // Example: 5000 is returned as it is, while 0, -1 or 60001 give defaultValue. The
            // parsed default of 5000 lies inside the range.
            return (v > 0 && v <= 60000) ? v : defaultValue;
        }
        return defaultValue;
    }

    // =========================================================================
    // getCsLoadMode: 仅支持1和2
    // =========================================================================
    public static int getCsLoadMode(String dynaRange, int defaultValue) {
        AnrStrategyConfig cfg = getStrategyConfig(dynaRange);
        if (cfg != null) {
            int v = cfg.getCsLoadMode();
            return (v == 1 || v == 2) ? v : defaultValue;
        }
        return defaultValue;
    }

    // =========================================================================
    // getBannerRefreshTime: Banner刷新时间
    // return 0=不刷新，defaultValue=默认，其他=新值
    // =========================================================================
    public static long getBannerRefreshTime(String dynaRange, long defaultValue) {
        // A caller default of 0 or less means refresh is off, and the config cannot turn it on.
        if (defaultValue <= 0) {
            return defaultValue;
        }
        AnrStrategyConfig cfg = getStrategyConfig(dynaRange);
        if (cfg != null) {
            long v = cfg.getBannerRefreshTime();
            // Example with defaultValue 30000: -1 gives 0, a value of 0 or a missing key gives
            // 30000, and 15000 gives 15000.
            if (v <= -1) {
                return 0;  // 不刷新
            } else if (v == 0) {
                return defaultValue;  // 默认值
            } else {
                return v;  // 其他
            }
        }
        return defaultValue;
    }

    // =========================================================================
    // getAutoReqSw: 仅在defaultValue=1时生效，配置值为1或2时使用配置值
    // =========================================================================
    public static int getAutoReqSw(String dynaRange, int defaultValue) {
        // Any other caller default comes back unchanged, so the config can only change a switch
        // that starts at 1.
        if (defaultValue != 1) {
            return defaultValue;
        }
        AnrStrategyConfig cfg = getStrategyConfig(dynaRange);
        if (cfg != null) {
            int v = cfg.getAutoReqSw();
            if (v == 0) return defaultValue;
            // Values such as 3 or -1 fall through to the default below, as does a missing key,
            // which parses as 0.
            if (v == 1 || v == 2) return v;
        }
        return defaultValue;
    }

    // =========================================================================
    // getMaxCrfSw: 1或2=配置值，其他=默认
    // =========================================================================
    public static int getMaxCrfSw(String dynaRange, int defaultValue) {
        AnrStrategyConfig cfg = getStrategyConfig(dynaRange);
        if (cfg != null) {
            int v = cfg.getMaxCrfSw();
            // A missing key parses as 2, so the config value wins even without the key.
            return (v == 1 || v == 2) ? v : defaultValue;
        }
        return defaultValue;
    }

    // =========================================================================
    // getMaxBannerArSw: 1或2=配置值，其他=默认
    // =========================================================================
    public static int getMaxBannerArSw(String dynaRange, int defaultValue) {
        AnrStrategyConfig cfg = getStrategyConfig(dynaRange);
        if (cfg != null) {
            int v = cfg.getMaxBannerArSw();
            // As with max_crf_sw, an absent max_banner_ar_sw parses as 2 and overrides the caller.
            return (v == 1 || v == 2) ? v : defaultValue;
        }
        return defaultValue;
    }

    // =========================================================================
    // getCsLoadTimeout: 范围(0, 60000]
    // =========================================================================
    public static int getCsLoadTimeout(String dynaRange, int defaultValue) {
        AnrStrategyConfig cfg = getStrategyConfig(dynaRange);
        if (cfg != null) {
            int v = cfg.getCsLoadTimeout();
            // Same bounds as getCsWriteTimeout but as an int; the parsed default of 5000 passes.
            return (v > 0 && v <= 60000) ? v : defaultValue;
        }
        return defaultValue;
    }

    // =========================================================================
    // getDisabledReqFirms: 禁止请求的广告商ID列表
    // =========================================================================
    public static int[] getDisabledReqFirms(String dynaRange) {
        AnrStrategyConfig cfg = getStrategyConfig(dynaRange);
        if (cfg != null && cfg.getDisabledReqFirms() != null) {
            // Returns the stored array itself, so changes made by the caller reach the config. An
            // empty JSON array is stored as null and so also gives null here.
            return cfg.getDisabledReqFirms();
        }
        return null;
    }

    // =========================================================================
    // Helper: 获取策略配置
    // =========================================================================
    public static AnrStrategyConfig getStrategyConfig(String dynaRange) {
        AnrDynamicManager dm = AnrDynamicManager.getInstance();
        // Checked first, so resolveStrategy is not consulted while dynamic mode is off.
        if (!dm.isDynamicEnabled()) {
            return null;
        }
        AnrRangeConfig rc = dm.resolveStrategy(dynaRange);
        return rc != null ? rc.getStrategy() : null;
    }
}
