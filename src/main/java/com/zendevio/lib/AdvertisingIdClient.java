/*
 * Reads the advertising ID by binding directly to the Play services ID service and making one raw
 * binder call. The caller's thread blocks on a latch. The connection callback, which Android
 * delivers on the main thread, stores the binder and then releases the latch. getId then writes
 * the interface token, sends TRANSACTION_GET_ID and reads back an exception slot followed by a
 * string. The binding is made and released within each call, so nothing is kept between calls.
 */
package com.zendevio.lib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Reads the Google advertising ID from the Google Play services advertising-ID service. It blocks
 * while it waits for the service, so it must not run on the main thread.
 */
class AdvertisingIdClient {
    private static final String ACTION = "com.google.android.gms.ads.identifier.service.START";
    private static final String PACKAGE = "com.google.android.gms";
    private static final String DESCRIPTOR =
            "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    private static final int TRANSACTION_GET_ID = 1;

    /** How long to wait for the service to connect, in seconds */
    private static final int TIMEOUT = 10;

    static class AdInfo {
        private String mId;

        AdInfo(String id) {
            mId = id;
        }

        String getId() {
            return mId;
        }
    }

    /**
     * Throws when Play services can't be bound or doesn't answer in time. The service is always
     * unbound afterwards.
     */
    static AdInfo getAdvertisingIdInfo(Context context)
            throws IOException, InterruptedException, RemoteException {
        // A one-slot array lets the anonymous callback hand the binder back, because captured
        // locals must be final.
        final IBinder[] binder = new IBinder[1];
        final CountDownLatch connected = new CountDownLatch(1);
        ServiceConnection connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                binder[0] = service;
                connected.countDown();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        };

        Intent intent = new Intent(ACTION);
        intent.setPackage(PACKAGE);
        // A false result means nothing was bound, so the throw comes before the try and no unbind
        // is attempted.
        if (!context.bindService(intent, connection, Context.BIND_AUTO_CREATE)) {
            throw new IOException("Google Play services is not available");
        }
        try {
            // On the main thread this wait would hold the very thread that delivers
            // onServiceConnected, so the latch could only time out after 10 s.
            if (!connected.await(TIMEOUT, TimeUnit.SECONDS) || binder[0] == null) {
                throw new IOException("Google Play services did not answer");
            }
            return new AdInfo(getId(binder[0]));
        } finally {
            context.unbindService(connection);
        }
    }

    private static String getId(IBinder binder) throws RemoteException {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The service checks this token against its descriptor before it answers the call.
            data.writeInterfaceToken(DESCRIPTOR);
            binder.transact(TRANSACTION_GET_ID, data, reply, 0);
            // readException rethrows any exception the service wrote into the reply, so the string
            // is read only on success.
            reply.readException();
            return reply.readString();
        } finally {
            // Both parcels come from a pool and are returned even when transact or readException
            // throws.
            reply.recycle();
            data.recycle();
        }
    }
}
