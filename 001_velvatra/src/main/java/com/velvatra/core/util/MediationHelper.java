package com.velvatra.core.util;

import com.velvatra.core.api.MCMediationAdapter;
import com.velvatra.core.api.MCMediationInfo;
import com.velvatra.core.tracking.ErrorInfo2;

public class MediationHelper {

    /**
     * Creates a new adapter of the info's adapter class through its public no-arg constructor, a
     * new instance on every call. Never returns null: any failure (no such class, no usable
     * constructor, not an MCMediationAdapter) comes back as the throwable in the result. The
     * adapter's SDK version is noted for DeviceInfo.getNetworkVersion.
     */
    public static ErrorInfo2 findAdapter(MCMediationInfo info) {
        MCMediationAdapter adapter;
        try {
            Class<?> clazz = Class.forName(info.getMediationAdapterClass());
            adapter = (MCMediationAdapter) clazz.getDeclaredConstructor().newInstance();
        } catch (Throwable t) {
            return new ErrorInfo2(t);
        }
        try {
            DeviceInfo.putNetworkVersion(info.getMediationId(), adapter.getSdkVersion());
        } catch (Throwable ignored) {
        }
        return new ErrorInfo2(adapter);
    }
}
