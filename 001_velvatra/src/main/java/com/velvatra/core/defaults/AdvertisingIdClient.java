/*
 * Reads the device advertising ID and the limit-tracking flag by binding to the Google Play
 * services advertising-ID service and calling it over raw Binder transactions.
 * fetchAdvertisingIdInfo binds with an AdServiceConnection and blocks until the binder arrives. It
 * then wraps the binder in AdvertisingIdInterface for the two calls, packs the answers into an
 * AdvertisingIdInfo and unbinds. It must run off the main thread, and each connection object hands
 * out its binder only once.
 */
package com.velvatra.core.defaults;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

public class AdvertisingIdClient {

    public AdvertisingIdClient.AdvertisingIdInfo fetchAdvertisingIdInfo(final Context context) throws Exception {
        // Service connection callbacks arrive on the main thread, so blocking there in takeBinder
        // would wait for a callback that could never run.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException("Cannot be called from the main thread");
        } else {
            PackageManager pm = context.getPackageManager();
            Intent adIntent = new Intent("com.google.android.gms.ads.identifier.service.START");
            adIntent.setPackage("com.google.android.gms");
            List list = pm.queryIntentServices(adIntent, 0);

            // A null or empty query result means no matching service is installed; that is
            // reported with the same IOException as a failed bind.
            if (list != null && list.size() >= 1) {
                AdvertisingIdClient.AdServiceConnection serviceConnection = new AdvertisingIdClient.AdServiceConnection();
                if (context.bindService(adIntent, serviceConnection, 1)) {
                    AdvertisingIdInfo adInfo;
                    try {
                        // takeBinder blocks until onServiceConnected puts the binder in the queue;
                        // the ID is fetched first, then the flag.
                        AdvertisingIdInterface service = new AdvertisingIdInterface(serviceConnection.takeBinder());
                        adInfo = new AdvertisingIdInfo(service.getAdvertisingId(), service.requestTrackingLimited(true));
                    } finally {
                        // Unbinding sits in finally so the connection is released even when a
                        // transaction throws. Unbind errors are swallowed so they cannot replace
                        // the result or the original exception.
                        try {
                            context.unbindService(serviceConnection);
                        } catch (Throwable ignored) {
                        }

                    }
                    return adInfo;
                } else {
                    throw new IOException("Google Play connection failed");
                }
            } else {
                throw new IOException("Google Play connection failed");
            }
        }
    }

    public final class AdServiceConnection implements  ServiceConnection{
        public boolean connected = false;
        /**
         * Capacity one: the single binder handed from the callback thread to the waiting caller.
         */
        public final LinkedBlockingQueue<IBinder> binderQueue= new LinkedBlockingQueue(1);

        public AdServiceConnection() {
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            try {
                // put blocks if the queue already holds a binder, and an interrupt drops the
                // binder silently.
                this.binderQueue.put(service);
            } catch (InterruptedException e) {
            }

        }

        public void onServiceDisconnected(ComponentName componentName) {
        }

        /**
         * The connected flag makes a second call throw IllegalStateException instead of blocking
         * on the already emptied queue.
         */
        public IBinder takeBinder() throws InterruptedException {
            if (this.connected) {
                throw new IllegalStateException();
            } else {
                this.connected = true;
                return this.binderQueue.take();
            }
        }
    }

    public final class AdvertisingIdInterface implements IInterface{
        public IBinder remote;

        public AdvertisingIdInterface(IBinder remote) {
            this.remote = remote;
        }
        @Override
        public IBinder asBinder() {
            return remote;
        }

        public String getAdvertisingId() throws RemoteException {
            Parcel parcel = Parcel.obtain();
            Parcel reply =Parcel.obtain();

            String advertisingId;
            try {
                // The interface token goes first so the remote side accepts the call, and
                // readException rethrows any remote exception before the reply string is read.
                parcel.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                this.remote.transact(1, parcel, reply,0);
                reply.readException();
                advertisingId = reply.readString();
            } finally {
               reply.recycle();
               parcel.recycle();
            }

            return advertisingId;
        }

        public boolean requestTrackingLimited(boolean isLimitTracking) throws RemoteException {
            Parcel parcel = Parcel.obtain();
            Parcel  reply = Parcel.obtain();

            boolean limited;
            try {
                parcel.writeInterfaceToken("com.google.android.gms.ads.identifier.internal.IAdvertisingIdService");
                // Booleans travel as ints: true is written as 1, and any nonzero reply int reads
                // back as true.
                parcel.writeInt(isLimitTracking?1:0);
                this.remote.transact(2, parcel, reply,0);
                reply.readException();
                limited = 0 != reply.readInt();
            } finally {
                reply.recycle();
                parcel.recycle();
            }
            return limited;
        }
    }
    /**
     * Immutable result pair; the getters return the final fields unchanged.
     */
    public final class AdvertisingIdInfo {
        public final String advertisingId;
        public final boolean limitAdTracking;
        public AdvertisingIdInfo(String advertisingId, boolean isTrackingLimited) {
            this.advertisingId = advertisingId;
            this.limitAdTracking = isTrackingLimited;
        }
        public String getAdvertisingId() {
            return this.advertisingId;
        }
        public boolean isLimitAdTrackingEnabled() {
            return this.limitAdTracking;
        }
    }
}
