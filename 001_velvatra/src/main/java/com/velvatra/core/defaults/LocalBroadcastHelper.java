/*
 * Lazily creates one process-wide instance bound to the application context and routes register,
 * unregister and send calls through LocalBroadcastManager, discarding any Throwable so broadcast
 * failures never reach the caller.
 */
package com.velvatra.core.defaults;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class LocalBroadcastHelper {
    /**
     * volatile lets the double-checked lock in getInstance publish a fully constructed object to
     * other threads.
     */
    public static volatile LocalBroadcastHelper instance;
    public Context context;

    public LocalBroadcastHelper(Context context) {
        this.context = context;
    }

    public static LocalBroadcastHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (LocalBroadcastHelper.class) {
                if (instance == null) {
                    // Only the first caller's context is used, reduced to the application context
                    // so no Activity is held; later arguments are ignored.
                    instance = new LocalBroadcastHelper(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        try {
            LocalBroadcastManager.getInstance(context)
                    .registerReceiver(receiver, intentFilter);
        } catch (Throwable ignored) {
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        try {
            LocalBroadcastManager.getInstance(context)
                    .unregisterReceiver(receiver);
        } catch (Throwable ignored) {
        }
    }

    public void sendBroadcast(Intent intent) {
        try {
            LocalBroadcastManager.getInstance(context)
                    .sendBroadcast(intent);
        } catch (Throwable ignored) {
        }
    }
}
