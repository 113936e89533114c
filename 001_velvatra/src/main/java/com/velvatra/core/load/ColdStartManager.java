/*
 * A lazily created singleton that tracks cold-start state per placement in two concurrent maps.
 * isColdStart answers true only on the first check for a placement whose resolver mode is 1.
 * claimColdStart hands out "1" to the first claim of an id and "2" to every later claim.
 */
package com.velvatra.core.load;

import com.velvatra.core.config.AnrDynaResolver;
import com.velvatra.core.util.Logger;

import java.util.concurrent.ConcurrentHashMap;

public class ColdStartManager {
    public static volatile ColdStartManager instance;

    /**
     * Double-checked locking on a volatile field, so only one instance is ever published.
     */
    public static ColdStartManager getInstance() {
        if (instance == null) {
            synchronized (ColdStartManager.class) {
                if (instance == null) {
                    instance = new ColdStartManager();
                }
            }
        }
        return instance;
    }

    public boolean isColdStart(String placementId) {
        // 2 is passed to the resolver as the default mode; any mode other than 1 returns false
        // without touching the map.
        int coldStartStatus = AnrDynaResolver.getCsLoadMode(placementId, 2);
        Logger.logInfo("coldstart","coldStartStatus = "+coldStartStatus);
        if(coldStartStatus != 1){
            return false;
        }
        // putIfAbsent stores false atomically: the first caller gets null back and answers true,
        // and later callers read the stored false.
        Boolean isCold = statusMap.putIfAbsent(placementId, false);
        if (isCold == null) {
            return true;
        }
        return isCold;
    }

    public String claimColdStart(String pid) {
        // A null id gets "2" and is not recorded, since ConcurrentHashMap does not accept null
        // keys.
        if (pid == null) return "2";
        return reportedKeys.putIfAbsent(pid, true) == null ? "1" : "2";
    }

    public ConcurrentHashMap<String, Boolean> statusMap = new ConcurrentHashMap<>();

    public final ConcurrentHashMap<String, Boolean> reportedKeys = new ConcurrentHashMap<>();
}
