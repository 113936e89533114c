/*
 * Holds one process-wide PluginListener in a static field; getPluginListener returns null until
 * set.
 */
package com.velvatra.ctv;

public class MHandler{

    private static PluginListener pluginListener;

    public static void setPluginListener(PluginListener listener) {
        pluginListener = listener;
    }

    public static PluginListener getPluginListener() {
        return pluginListener;
    }

}
