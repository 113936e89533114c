/*
 * Wraps LocalBroadcastManager in a lazily created shared instance, so in-process broadcasts can be
 * registered, removed and sent from any Context.
 */
package com.velvatra.core.report;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class LocalBroadcaster {
    public static volatile LocalBroadcaster instance;
    public Context context;


    public LocalBroadcaster(Context context) {
        this.context = context;
    }

    public static LocalBroadcaster getInstance(Context context) {
        if (instance == null) {
            synchronized (LocalBroadcaster.class) {
                if (instance == null) {
                    // Keeps the application context, not the caller's, so an Activity passed in is
                    // not held by the singleton.
                    instance = new LocalBroadcaster(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    public void register(BroadcastReceiver receiver, IntentFilter filter) {
        // Errors from registering are swallowed and the caller gets no sign of failure; unregister
        // behaves the same way.
        try {
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
        } catch (Throwable e) {
        }
    }

    public void unregister(BroadcastReceiver receiver) {
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
        } catch (Throwable e) {
        }
    }

    public void broadcast(Intent intent) {
        // Unlike the other two calls, a send failure is printed instead of being dropped silently.
        try {
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }
}
