/*
 * Keeps one process-wide wrapper around LocalBroadcastManager bound to the application context, so
 * SDK parts that register and send share one in-process broadcast bus. getInstance creates it
 * lazily under a class lock, and each register, unregister or send call fetches the manager for
 * that context.
 */
package com.velvatra.core.agent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/**
 * 用于本地进程的广播注册与监听
 */
public class LocalBroadcastHelper {

    public Context appContext;
    /**
     * volatile for the double-checked lock. getApplicationContext avoids holding an Activity, and
     * the first caller's context, which must be non-null, is the one used.
     */
    public static volatile LocalBroadcastHelper INSTANCE;

    public static LocalBroadcastHelper getInstance(Context appCt) {
        if (INSTANCE == null) {
            synchronized (LocalBroadcastHelper.class) {
                if (INSTANCE == null) {
                    INSTANCE = new LocalBroadcastHelper(appCt.getApplicationContext());
                }
            }
        }
        return INSTANCE;
    }

    public LocalBroadcastHelper(Context appContext) {
        this.appContext = appContext;
    }

    /**
     * Broadcasts stay inside this process. Registration errors are swallowed, while sendBroadcast
     * at least prints its stack trace.
     */
    public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        try {
            LocalBroadcastManager.getInstance(appContext)
                    .registerReceiver(receiver, filter);
        } catch (Throwable ignored) {
        }
    }

    public void unregisterReceiver(BroadcastReceiver receiver) {
        try {
            LocalBroadcastManager.getInstance(appContext)
                    .unregisterReceiver(receiver);
        } catch (Throwable ignored) {
        }
    }

    public void sendBroadcast(Intent intent){
        try {
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        } catch (Throwable throwable) {
            throwable.printStackTrace();
        }
    }
}
