package com.velvatra.stubs.plugin;

import java.util.Map;

/**
 * Stands in for the outside price plugin's callback interface (outside code). The SDK registers a
 * proxy of it through PricePlugin.register; the plugin answers through onResult: code 0 a fill
 * price, code 1 a server compare result.
 */
public interface PriceCallback {

    void onResult(int code, Map<String, Object> result);
}
