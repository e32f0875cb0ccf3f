/*
 * Sends install-service requests across an IBinder. Each method writes its arguments into a Parcel
 * in a fixed order and passes it, with its own numeric code, to the inherited c method.
 */
package com.google.ar.core.dependencies;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * Proxy that forwards install service calls over a binder.
 */
public final class g_2 extends d_2 implements i {
    public g_2(IBinder iBinder) {
        super(iBinder, "com.google.android.play.core.install.protocol.IInstallService");
    }

    @Override
    public final void e(String str, List<Bundle> list, Bundle bundle, k installServiceCallback) throws RemoteException {
        Parcel parcel = a();
        parcel.writeString(str);
        parcel.writeTypedList(list);
        f_2.b(parcel, bundle);
        f_2.c(parcel, installServiceCallback);
        // The service side reads by code and field order, so changing code 1 or reordering the
        // writes breaks the call.
        c(1, parcel);
    }

    @Override
    public final void d(String str, Bundle bundle, k installServiceCallback) throws RemoteException {
        Parcel parcel = a();
        parcel.writeString(str);
        f_2.b(parcel, bundle);
        f_2.c(parcel, installServiceCallback);
        c(2, parcel);
    }
}
