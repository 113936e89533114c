/*
 * Holds config, mediation info and load info for one AdLoadTask; config and its loadConfig must be
 * set before setLoadRequest.
 */
package com.velvatra.core.util;

import com.velvatra.core.api.MCLoadInfo;
import com.velvatra.core.api.MCMediationInfo;
import com.velvatra.core.load.LoaderConfig;

public class LoadRequest {
    public LoaderConfig config;
    public MCMediationInfo mediationInfo;
    public MCLoadInfo loadInfo;
}
