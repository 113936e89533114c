package com.velvatra.core.util;

import com.velvatra.core.api.MCLoadInfo;
import com.velvatra.core.api.MCMediationInfo;

/**
 * Holds the config, mediation info and load info that AdLoadTask.startLoad reads.
 */
public class LoadRequest {
    public LoadConfig config;
    public MCMediationInfo mediationInfo;
    public MCLoadInfo loadInfo;
}
