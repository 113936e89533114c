package com.velvatra.core.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Tells whether traffic currently goes through a VPN: the active network has the VPN transport,
 * or (when that cannot be asked) an interface of a tunnel kind (tun, ppp, ipsec) is up.
 */
public class VpnDetector {

    private static volatile VpnDetector instance;

    public static VpnDetector getInstance() {
        if (instance == null) {
            synchronized (VpnDetector.class) {
                if (instance == null) {
                    instance = new VpnDetector();
                }
            }
        }
        return instance;
    }

    public boolean isVpnActive(Context context) {
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkCapabilities caps = cm.getNetworkCapabilities(cm.getActiveNetwork());
            return caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
        } catch (Throwable t) {
            return hasTunnelInterface();
        }
    }

    public boolean hasTunnelInterface() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String name = ni.getName();
                if (ni.isUp() && name != null
                        && (name.startsWith("tun") || name.startsWith("ppp") || name.startsWith("ipsec"))) {
                    return true;
                }
            }
        } catch (Throwable ignored) {
        }
        return false;
    }
}
