package com.velvatra.ctv;

import java.util.Map;

/**
 * Set on MHandler by an outside plugin. Event codes: 0 init, 1 ad filled, 2 server compare.
 */
public interface PluginListener {

    void onEvent(int eventType, Map<String, Object> params);
}
