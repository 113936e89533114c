package com.velvatra.core.config2;

import com.velvatra.core.cache2.AnrUrlHelper;

/**
 * Supplies the address for NoopRequest: the SDK's base address, taken fresh on each call so a
 * newer strategy applies at once.
 */
public class IdProvider {

    private static volatile IdProvider instance;

    public static IdProvider getInstance() {
        if (instance == null) {
            synchronized (IdProvider.class) {
                if (instance == null) {
                    instance = new IdProvider();
                }
            }
        }
        return instance;
    }

    public String getRequestUrl() {
        return AnrUrlHelper.getInstance().getBaseUrl();
    }
}
