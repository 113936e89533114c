package com.velvatra.test;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.velvatra.core.defaults.DefaultConfig;
import com.velvatra.stubs.server.StandInServer;

import java.util.function.BooleanSupplier;

/** Test host: the stand-in server, and a wait that runs the main looper meanwhile. */
public final class Host {

    private Host() {
    }

    /** Starts the stand-in server with stubs/strategy.json and points the SDK's defaults at it. */
    public static StandInServer startServer() throws Exception {
        StandInServer server = new StandInServer("stubs/strategy.json").start();
        DefaultConfig.Defaults.setServer(server.baseUrl());
        return server;
    }

    /** Runs the main looper until the condition holds; fails after the timeout. */
    public static void await(String what, BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
