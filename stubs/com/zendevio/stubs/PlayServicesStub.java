/*
 * Stand-in for Google Play services' advertising-ID service, which can't be had here. A Binder
 * that answers the getId transaction with an ID it makes once, registered with Robolectric for
 * the bind intent that the SDK's AdvertisingIdClient uses.
 */
package com.zendevio.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.UUID;

public class PlayServicesStub extends Binder {
    private static final String DESCRIPTOR =
            "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";
    private static final int TRANSACTION_GET_ID = 1;

    private final String mAdvertisingId = UUID.randomUUID().toString();

    /** Registers a new service for the advertising-ID bind intent and returns its ID */
    public static String install(Application application) {
        PlayServicesStub service = new PlayServicesStub();
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START")
                .setPackage("com.google.android.gms");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), service);
        return service.mAdvertisingId;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        // Only getId is answered. Play services' service also answers a limit-ad-tracking query,
        // which here falls to Binder's default handling and fails.
        if (code != TRANSACTION_GET_ID) {
            return super.onTransact(code, data, reply, flags);
        }
        data.enforceInterface(DESCRIPTOR);
        reply.writeNoException();
        reply.writeString(mAdvertisingId);
        return true;
    }
}
