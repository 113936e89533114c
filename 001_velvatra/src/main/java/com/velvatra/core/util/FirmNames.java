package com.velvatra.core.util;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Ad network firm names and their ids. The table of known networks is empty in this build: no
 * network is built in, so every name maps to 0 (no id) and every id to "" (callers then keep the
 * name the ad info reports itself).
 */
public class FirmNames {

    /** Lower-case firm name -> firm id. */
    public static final Map<String, Integer> FIRM_IDS = Collections.unmodifiableMap(new HashMap<String, Integer>());

    public static int getFirmId(String firmName) {
        if (firmName == null) {
            return 0;
        }
        Integer id = FIRM_IDS.get(firmName.trim().toLowerCase(Locale.ROOT));
        return id == null ? 0 : id;
    }

    /** Same table as getFirmId: a network is known by its firm id. */
    public static int getNetworkId(String networkName) {
        return getFirmId(networkName);
    }

    public static String getFirmName(int firmId) {
        for (Map.Entry<String, Integer> entry : FIRM_IDS.entrySet()) {
            if (entry.getValue() == firmId) {
                return entry.getKey();
            }
        }
        return "";
    }
}
